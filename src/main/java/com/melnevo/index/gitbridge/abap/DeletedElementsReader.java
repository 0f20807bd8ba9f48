package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;

/** Reads the deleted ABAP objects from the <code>object</code> elements (type, name) of <code>deleted.xml</code>. */
public class DeletedElementsReader {

	/** The deleted objects. */
	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	/** Constructor. */
	public DeletedElementsReader(String deletedXml) throws GitBridgeException {
		for (Map<String, String> record : AbapGitImporterUtils.readXmlRecords(deletedXml, "object")) {
			deletedObjects.add(new UniqueAbapElementName(record.get("name"), EAbapObjectType.valueOf(record.get("type"))));
		}
	}

	/** Returns the deleted objects. */
	public List<UniqueAbapElementName> getDeletedObjects() {
		return deletedObjects;
	}
}
