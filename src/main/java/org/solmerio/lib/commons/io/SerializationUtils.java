package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/** Utility methods for Java serialization. */
public class SerializationUtils {

	/**
	 * Returns a deep copy of the object made by serializing and deserializing it; classes are
	 * loaded with the given class loader.
	 */
	public static Object cloneBySerialization(Serializable object, ClassLoader classLoader) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			try (ObjectInputStream in = new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()),
					classLoader)) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Could not clone " + object.getClass().getName() + " by serialization", e);
		}
	}

	/** An object input stream that resolves classes with a given class loader. */
	private static class ClassLoaderObjectInputStream extends ObjectInputStream {

		/** The class loader. */
		private final ClassLoader classLoader;

		/** Constructor. */
		private ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
			super(in);
			this.classLoader = classLoader;
		}

		/** Resolves the class with the class loader, falling back to the default. */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(description.getName(), false, classLoader);
			} catch (ClassNotFoundException e) {
				return super.resolveClass(description);
			}
		}
	}
}
