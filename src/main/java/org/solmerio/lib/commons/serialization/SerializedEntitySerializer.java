package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedClassField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassObject;
import org.solmerio.lib.commons.serialization.objects.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Writes entities of a {@link SerializedEntityPool} as a Java serialization stream, which an
 * ObjectInputStream can read. Each entity is written once; later uses refer back to it.
 */
public class SerializedEntitySerializer implements ObjectStreamConstants {

	/** The largest string written with a two byte length. */
	private static final int MAX_SHORT_UTF_LENGTH = 0xFFFF;

	/** The stream. */
	private final DataOutputStream out;

	/** The stream handles of the entities written so far, by pool handle. */
	private final Map<Integer, Integer> streamHandles = new HashMap<>();

	/** The pool of the entities. */
	private SerializedEntityPool pool;

	/** Constructor. */
	private SerializedEntitySerializer(DataOutputStream out) {
		this.out = out;
	}

	/**
	 * Writes the top-level contents (entities, null, or byte arrays of block data) as a
	 * serialization stream.
	 */
	public static byte[] serializeToBytes(List<Object> rootEntities) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(STREAM_MAGIC);
		out.writeShort(STREAM_VERSION);
		SerializedEntitySerializer serializer = new SerializedEntitySerializer(out);
		for (Object root : rootEntities) {
			if (root instanceof SerializedEntityBase) {
				SerializedEntityBase entity = (SerializedEntityBase) root;
				serializer.pool = entity.getPool();
				serializer.writeObject(entity.getHandle());
			} else {
				serializer.writeContent(root);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	/** Writes a content: a byte array as block data, an Integer handle as object, or null. */
	private void writeContent(Object content) throws IOException {
		if (content instanceof byte[]) {
			byte[] data = (byte[]) content;
			if (data.length <= 0xFF) {
				out.writeByte(TC_BLOCKDATA);
				out.writeByte(data.length);
			} else {
				out.writeByte(TC_BLOCKDATALONG);
				out.writeInt(data.length);
			}
			out.write(data);
		} else {
			writeObject((Integer) content);
		}
	}

	/** Writes the entity with the handle, a reference to it if written before, or null. */
	private void writeObject(Integer handle) throws IOException {
		if (handle == null) {
			out.writeByte(TC_NULL);
			return;
		}
		Integer streamHandle = streamHandles.get(handle);
		if (streamHandle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(baseWireHandle + streamHandle);
			return;
		}
		SerializedEntityBase entity = pool.getEntity(handle);
		if (entity instanceof SerializedStringObject) {
			writeString((SerializedStringObject) entity);
		} else if (entity instanceof SerializedClass) {
			writeClass((SerializedClass) entity);
		} else if (entity instanceof SerializedClassObject) {
			out.writeByte(TC_CLASS);
			writeObject(((SerializedClassObject) entity).getClassHandle());
			assignHandle(entity);
		} else if (entity instanceof SerializedEnumObject) {
			SerializedEnumObject enumObject = (SerializedEnumObject) entity;
			out.writeByte(TC_ENUM);
			writeObject(enumObject.getClassHandle());
			assignHandle(entity);
			writeObject(enumObject.getNameHandle());
		} else if (entity instanceof SerializedArrayObject) {
			writeArray((SerializedArrayObject) entity);
		} else if (entity instanceof SerializedObject) {
			writeOrdinaryObject((SerializedObject) entity);
		} else {
			throw new IOException("Unknown entity with handle " + handle + ": " + entity);
		}
	}

	/** Gives the entity the next stream handle. */
	private void assignHandle(SerializedEntityBase entity) {
		streamHandles.put(entity.getHandle(), streamHandles.size());
	}

	/** Writes a string. */
	private void writeString(SerializedStringObject string) throws IOException {
		byte[] utf = ModifiedUtf8.encode(string.getValue());
		if (utf.length <= MAX_SHORT_UTF_LENGTH) {
			out.writeByte(TC_STRING);
			out.writeShort(utf.length);
		} else {
			out.writeByte(TC_LONGSTRING);
			out.writeLong(utf.length);
		}
		assignHandle(string);
		out.write(utf);
	}

	/** Writes a class descriptor. */
	private void writeClass(SerializedClass serializedClass) throws IOException {
		if (serializedClass.isProxy()) {
			out.writeByte(TC_PROXYCLASSDESC);
			assignHandle(serializedClass);
			out.writeInt(serializedClass.getProxyInterfaceNames().size());
			for (String interfaceName : serializedClass.getProxyInterfaceNames()) {
				out.writeUTF(interfaceName);
			}
		} else {
			out.writeByte(TC_CLASSDESC);
			out.writeUTF(serializedClass.getName());
			out.writeLong(serializedClass.getSerialVersionUID());
			assignHandle(serializedClass);
			out.writeByte(serializedClass.getFlags());
			out.writeShort(serializedClass.getFields().size());
			for (SerializedClassField field : serializedClass.getFields()) {
				out.writeByte(field.getTypeCode());
				out.writeUTF(field.getName());
				if (!field.isPrimitive()) {
					writeObject(field.getTypeSignatureHandle());
				}
			}
		}
		writeAnnotations(serializedClass.getAnnotations());
		writeObject(serializedClass.getSuperClassHandle());
	}

	/** Writes the contents followed by the end of block data marker. */
	private void writeAnnotations(List<Object> annotations) throws IOException {
		for (Object annotation : annotations) {
			writeContent(annotation);
		}
		out.writeByte(TC_ENDBLOCKDATA);
	}

	/** Writes an array. */
	private void writeArray(SerializedArrayObject array) throws IOException {
		out.writeByte(TC_ARRAY);
		writeObject(array.getClassHandle());
		assignHandle(array);
		char componentType = pool.getEntity(array.getClassHandle(), SerializedClass.class).getName().charAt(1);
		out.writeInt(array.getElements().size());
		for (Object element : array.getElements()) {
			writeValue(componentType, element);
		}
	}

	/** Writes an ordinary object with the data of each class of its hierarchy. */
	private void writeOrdinaryObject(SerializedObject object) throws IOException {
		out.writeByte(TC_OBJECT);
		writeObject(object.getClassHandle());
		assignHandle(object);
		for (Map.Entry<Integer, SerializedObject.ClassData> entry : object.getClassData().entrySet()) {
			SerializedClass serializedClass = pool.getEntity(entry.getKey(), SerializedClass.class);
			SerializedObject.ClassData data = entry.getValue();
			if ((serializedClass.getFlags() & SC_EXTERNALIZABLE) != 0) {
				writeAnnotations(data.getAnnotations());
				continue;
			}
			List<SerializedClassField> fields = serializedClass.getFields();
			Object[] values = data.getFieldValues().values().toArray();
			for (int i = 0; i < fields.size(); i++) {
				writeValue(fields.get(i).getTypeCode(), values[i]);
			}
			if ((serializedClass.getFlags() & SC_WRITE_METHOD) != 0) {
				writeAnnotations(data.getAnnotations());
			}
		}
	}

	/** Writes a value of the type code: a boxed primitive, or an object handle or null. */
	private void writeValue(char typeCode, Object value) throws IOException {
		switch (typeCode) {
		case 'B':
			out.writeByte((Byte) value);
			break;
		case 'C':
			out.writeChar((Character) value);
			break;
		case 'D':
			out.writeDouble((Double) value);
			break;
		case 'F':
			out.writeFloat((Float) value);
			break;
		case 'I':
			out.writeInt((Integer) value);
			break;
		case 'J':
			out.writeLong((Long) value);
			break;
		case 'S':
			out.writeShort((Short) value);
			break;
		case 'Z':
			out.writeBoolean((Boolean) value);
			break;
		default:
			writeObject((Integer) value);
		}
	}
}
