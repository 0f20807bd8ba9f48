package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedClassField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Parses the bytes of a Java serialization stream (as written by an ObjectOutputStream) into a
 * {@link SerializedEntityPool}, without loading any of the classes. Streams with resets,
 * exceptions or externalizable data of the old protocol version 1 are not supported.
 */
public class SerializedEntityParser implements ObjectStreamConstants {

	/** The stream. */
	private final DataInputStream in;

	/** The pool being filled. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	/** The next handle to assign. */
	private int nextHandle = 0;

	/** Constructor. */
	private SerializedEntityParser(byte[] bytes) {
		this.in = new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** Parses the bytes of a serialization stream. */
	public static SerializedEntityPool parse(byte[] bytes) throws IOException {
		SerializedEntityParser parser = new SerializedEntityParser(bytes);
		parser.parseStream();
		return parser.pool;
	}

	/** Parses the header and the top-level contents. */
	private void parseStream() throws IOException {
		if (in.readShort() != STREAM_MAGIC || in.readShort() != STREAM_VERSION) {
			throw new IOException("Not a Java serialization stream of version " + STREAM_VERSION);
		}
		while (true) {
			in.mark(1);
			int typeCode = in.read();
			if (typeCode < 0) {
				return;
			}
			in.reset();
			pool.getRootEntities().add(readContentAsRoot());
		}
	}

	/** Reads a top-level content: block data as byte array, other contents as entity or null. */
	private Object readContentAsRoot() throws IOException {
		Object content = readContent();
		if (content instanceof Integer) {
			return pool.getEntity((Integer) content);
		}
		return content;
	}

	/**
	 * Reads a content: block data (returned as byte array) or an object (returned as its Integer
	 * handle, or null).
	 */
	private Object readContent() throws IOException {
		byte typeCode = peekTypeCode();
		if (typeCode == TC_BLOCKDATA) {
			in.readByte();
			return readBytes(in.readUnsignedByte());
		}
		if (typeCode == TC_BLOCKDATALONG) {
			in.readByte();
			return readBytes(in.readInt());
		}
		return readObject();
	}

	/** Reads the given number of bytes. */
	private byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/** Returns the next type code without consuming it. */
	private byte peekTypeCode() throws IOException {
		in.mark(1);
		int typeCode = in.read();
		if (typeCode < 0) {
			throw new EOFException("Unexpected end of serialization stream");
		}
		in.reset();
		return (byte) typeCode;
	}

	/** Reads an object and returns its handle, or null for a null reference. */
	private Integer readObject() throws IOException {
		byte typeCode = in.readByte();
		switch (typeCode) {
		case TC_NULL:
			return null;
		case TC_REFERENCE:
			return in.readInt() - baseWireHandle;
		case TC_STRING:
			return new SerializedStringObject(pool, nextHandle++, in.readUTF()).getHandle();
		case TC_LONGSTRING:
			return new SerializedStringObject(pool, nextHandle++, readLongUtf()).getHandle();
		case TC_CLASSDESC:
			return readClassDescriptorAfterTypeCode();
		case TC_PROXYCLASSDESC:
			return readProxyClassDescriptorAfterTypeCode();
		case TC_CLASS:
			int classObjectDescHandle = requireClass(readObject());
			return new SerializedClassObject(pool, nextHandle++, classObjectDescHandle).getHandle();
		case TC_ENUM:
			return readEnumAfterTypeCode();
		case TC_ARRAY:
			return readArrayAfterTypeCode();
		case TC_OBJECT:
			return readOrdinaryObjectAfterTypeCode();
		default:
			throw new IOException("Unsupported type code in serialization stream: " + typeCode);
		}
	}

	/** Returns the handle of a class descriptor, which must not be null. */
	private int requireClass(Integer handle) throws IOException {
		if (handle == null || !(pool.getEntity(handle) instanceof SerializedClass)) {
			throw new IOException("Expected a class descriptor but found " + handle);
		}
		return handle;
	}

	/** Reads a class descriptor after its type code. */
	private int readClassDescriptorAfterTypeCode() throws IOException {
		String name = in.readUTF();
		long serialVersionUID = in.readLong();
		SerializedClass serializedClass = new SerializedClass(pool, nextHandle++, name, serialVersionUID);
		serializedClass.setFlags(in.readByte());
		int fieldCount = in.readShort();
		for (int i = 0; i < fieldCount; i++) {
			char fieldTypeCode = (char) in.readByte();
			String fieldName = in.readUTF();
			Integer signatureHandle = null;
			if (fieldTypeCode == 'L' || fieldTypeCode == '[') {
				signatureHandle = readObject();
			}
			serializedClass.getFields().add(new SerializedClassField(fieldTypeCode, fieldName, signatureHandle));
		}
		readAnnotations(serializedClass.getAnnotations());
		serializedClass.setSuperClassHandle(readObject());
		return serializedClass.getHandle();
	}

	/** Reads a proxy class descriptor after its type code. */
	private int readProxyClassDescriptorAfterTypeCode() throws IOException {
		int handle = nextHandle++;
		int interfaceCount = in.readInt();
		List<String> interfaceNames = new ArrayList<>();
		for (int i = 0; i < interfaceCount; i++) {
			interfaceNames.add(in.readUTF());
		}
		SerializedClass serializedClass = new SerializedClass(pool, handle, interfaceNames);
		readAnnotations(serializedClass.getAnnotations());
		serializedClass.setSuperClassHandle(readObject());
		return handle;
	}

	/** Reads contents up to the end of block data marker. */
	private void readAnnotations(List<Object> annotations) throws IOException {
		while (peekTypeCode() != TC_ENDBLOCKDATA) {
			annotations.add(readContent());
		}
		in.readByte();
	}

	/** Reads an enum constant after its type code. */
	private int readEnumAfterTypeCode() throws IOException {
		int classHandle = requireClass(readObject());
		SerializedEnumObject enumObject = new SerializedEnumObject(pool, nextHandle++, classHandle);
		Integer nameHandle = readObject();
		if (nameHandle == null) {
			throw new IOException("Enum constant without name");
		}
		enumObject.setNameHandle(nameHandle);
		return enumObject.getHandle();
	}

	/** Reads an array after its type code. */
	private int readArrayAfterTypeCode() throws IOException {
		int classHandle = requireClass(readObject());
		SerializedArrayObject array = new SerializedArrayObject(pool, nextHandle++, classHandle);
		String className = pool.getEntity(classHandle, SerializedClass.class).getName();
		char componentType = className.charAt(1);
		int length = in.readInt();
		for (int i = 0; i < length; i++) {
			array.getElements().add(readValue(componentType));
		}
		return array.getHandle();
	}

	/** Reads an ordinary object after its type code. */
	private int readOrdinaryObjectAfterTypeCode() throws IOException {
		int classHandle = requireClass(readObject());
		SerializedObject object = new SerializedObject(pool, nextHandle++, classHandle);
		for (SerializedClass serializedClass : getHierarchyTopDown(classHandle)) {
			SerializedObject.ClassData data = new SerializedObject.ClassData();
			object.getClassData().put(serializedClass.getHandle(), data);
			byte flags = serializedClass.getFlags();
			if ((flags & SC_EXTERNALIZABLE) != 0) {
				if ((flags & SC_BLOCK_DATA) == 0) {
					throw new IOException("Externalizable data of protocol version 1 is not supported: "
							+ serializedClass.getName());
				}
				readAnnotations(data.getAnnotations());
				continue;
			}
			for (SerializedClassField field : serializedClass.getFields()) {
				data.getFieldValues().put(field.getName(), readValue(field.getTypeCode()));
			}
			if ((flags & SC_WRITE_METHOD) != 0) {
				readAnnotations(data.getAnnotations());
			}
		}
		return object.getHandle();
	}

	/** Returns the descriptors of the class and its superclasses, the topmost first. */
	private List<SerializedClass> getHierarchyTopDown(int classHandle) {
		List<SerializedClass> result = new ArrayList<>();
		Integer current = classHandle;
		while (current != null) {
			SerializedClass serializedClass = pool.getEntity(current, SerializedClass.class);
			result.add(0, serializedClass);
			current = serializedClass.getSuperClassHandle();
		}
		return result;
	}

	/** Reads a value of the type code: a boxed primitive, or an object handle or null. */
	private Object readValue(char typeCode) throws IOException {
		switch (typeCode) {
		case 'B':
			return in.readByte();
		case 'C':
			return in.readChar();
		case 'D':
			return in.readDouble();
		case 'F':
			return in.readFloat();
		case 'I':
			return in.readInt();
		case 'J':
			return in.readLong();
		case 'S':
			return in.readShort();
		case 'Z':
			return in.readBoolean();
		case 'L':
		case '[':
			return readObject();
		default:
			throw new IOException("Unknown field type code " + typeCode);
		}
	}

	/** Reads a string of modified UTF-8 with an 8 byte length. */
	private String readLongUtf() throws IOException {
		long length = in.readLong();
		if (length > Integer.MAX_VALUE) {
			throw new IOException("String too long: " + length);
		}
		return ModifiedUtf8.decode(readBytes((int) length));
	}
}
