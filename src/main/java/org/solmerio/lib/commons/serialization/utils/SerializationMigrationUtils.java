package org.solmerio.lib.commons.serialization.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/** Helps migrations of Java serialized values. */
public class SerializationMigrationUtils {

	/**
	 * Writes the root entities of the pool as a serialization stream and reads the first object
	 * from it with Java deserialization, using the context class loader of the thread. This turns
	 * changed entities (e.g. with renamed classes) into objects.
	 */
	public static Object serializeRootEntities(SerializedEntityPool entityPool)
			throws IOException, ClassNotFoundException {
		byte[] bytes = SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {

			/** Resolves classes with the context class loader, falling back to the default. */
			@Override
			protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
				try {
					return Class.forName(description.getName(), false, classLoader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(description);
				}
			}
		}) {
			return in.readObject();
		}
	}
}
