package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A resource on the class path, found relative to a class (see {@link Class#getResource(String)}).
 */
public class Resource {

	/** The class relative to which the resource is found. */
	private final Class<?> contextClass;

	/** The path of the resource, relative to the class's package or absolute with a leading "/". */
	private final String path;

	/** Constructor. */
	private Resource(Class<?> contextClass, String path) {
		this.contextClass = contextClass;
		this.path = path;
	}

	/** Returns the resource with the path relative to the class. It need not exist. */
	public static Resource of(Class<?> contextClass, String path) {
		return new Resource(contextClass, path);
	}

	/** Returns whether the resource with the path relative to the class exists. */
	public static boolean exists(Class<?> contextClass, String path) {
		return contextClass.getResource(path) != null;
	}

	/** Returns the path as given. */
	public String getPath() {
		return path;
	}

	/** Returns the full location of the resource (its URL), or the path if it does not exist. */
	public String getAbsolutePath() {
		URL url = contextClass.getResource(path);
		if (url == null) {
			return path;
		}
		return url.toExternalForm();
	}

	/** Returns the content. Throws a {@link ResourceException} if it can not be read. */
	public byte[] getAsByteArray() {
		try (InputStream stream = openStream()) {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw ResourceException.newLoadFailed(this, e);
		}
	}

	/** Returns the content as UTF-8 text. Throws a {@link ResourceException} if it can not be read. */
	public String getContent() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the content to a new temporary file, which is deleted when the program ends, and
	 * returns the file.
	 */
	public File getAsTmpFile() throws IOException {
		String name = new File(path).getName();
		File file = File.createTempFile("resource-", "-" + name);
		file.deleteOnExit();
		try (InputStream stream = openStream()) {
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Opens the resource. */
	private InputStream openStream() throws IOException {
		InputStream stream = contextClass.getResourceAsStream(path);
		if (stream == null) {
			throw new IOException("Resource " + path + " not found relative to " + contextClass.getName());
		}
		return stream;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getAbsolutePath();
	}
}
