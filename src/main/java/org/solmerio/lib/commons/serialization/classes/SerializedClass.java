package org.solmerio.lib.commons.serialization.classes;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedEntityBase;

/**
 * A class descriptor of a Java serialization stream: the class name, its serialVersionUID, its
 * flags, its serialized fields, the data written by annotateClass and its superclass descriptor.
 * Proxy class descriptors have interface names instead of name, UID, flags and fields.
 */
public class SerializedClass extends SerializedEntityBase {

	/** The class name (binary name, e.g. "a.B$C"); null for proxy classes. */
	private String name;

	/** The serialVersionUID. */
	private long serialVersionUID;

	/** The flags (SC_* constants of the serialization protocol). */
	private byte flags;

	/** The serialized fields, in stream order. */
	private final List<SerializedClassField> fields = new ArrayList<>();

	/** The data written by annotateClass (Integer handles, null, or byte arrays). */
	private final List<Object> annotations = new ArrayList<>();

	/** The interface names of a proxy class, or null for other classes. */
	private final List<String> proxyInterfaceNames;

	/** The handle of the superclass descriptor, or null. */
	private Integer superClassHandle;

	/** Creates the descriptor of a regular class. */
	public SerializedClass(SerializedEntityPool pool, int handle, String name, long serialVersionUID) {
		super(pool, handle);
		this.name = name;
		this.serialVersionUID = serialVersionUID;
		this.proxyInterfaceNames = null;
	}

	/** Creates the descriptor of a proxy class. */
	public SerializedClass(SerializedEntityPool pool, int handle, List<String> proxyInterfaceNames) {
		super(pool, handle);
		this.proxyInterfaceNames = new ArrayList<>(proxyInterfaceNames);
	}

	/** Returns the class name, or null for proxy classes. */
	public String getName() {
		return name;
	}

	/** Sets the class name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the serialVersionUID. */
	public long getSerialVersionUID() {
		return serialVersionUID;
	}

	/** Sets the serialVersionUID. */
	public void setSerialVersionUID(long serialVersionUID) {
		this.serialVersionUID = serialVersionUID;
	}

	/** Returns the flags. */
	public byte getFlags() {
		return flags;
	}

	/** Sets the flags. */
	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/** Returns whether this is a proxy class descriptor. */
	public boolean isProxy() {
		return proxyInterfaceNames != null;
	}

	/** Returns the interface names of a proxy class. */
	public List<String> getProxyInterfaceNames() {
		return proxyInterfaceNames;
	}

	/** Returns the serialized fields, in stream order (modifiable). */
	public List<SerializedClassField> getFields() {
		return fields;
	}

	/** Returns the field with the name, or null if there is none. */
	public SerializedClassField getField(String fieldName) {
		for (SerializedClassField field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/** Returns the data written by annotateClass (modifiable). */
	public List<Object> getAnnotations() {
		return annotations;
	}

	/** Returns the handle of the superclass descriptor, or null. */
	public Integer getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the superclass descriptor. */
	public void setSuperClassHandle(Integer superClassHandle) {
		this.superClassHandle = superClassHandle;
	}
}
