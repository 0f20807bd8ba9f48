package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * Reads the moved ABAP objects from the <code>object</code> elements of <code>moved.xml</code>: type, name and the
 * package paths <code>from</code> and <code>to</code>.
 */
public class MovedElementsReader {

	/** The moves. */
	private final List<ElementMove> moves = new ArrayList<>();

	/** Constructor. */
	public MovedElementsReader(String movedXml) throws GitBridgeException {
		for (Map<String, String> record : AbapGitImporterUtils.readXmlRecords(movedXml, "object")) {
			moves.add(new ElementMove(
					new UniqueAbapElementName(record.get("name"), EAbapObjectType.valueOf(record.get("type"))),
					record.get("from"), record.get("to")));
		}
	}

	/** Returns the moves. */
	public List<ElementMove> getMoves() {
		return moves;
	}

	/** Returns whether there are moves. */
	public boolean hasMoves() {
		return !moves.isEmpty();
	}
}
