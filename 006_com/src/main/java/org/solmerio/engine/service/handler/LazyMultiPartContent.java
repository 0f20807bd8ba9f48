package org.solmerio.engine.service.handler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Part;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.eclipse.jetty.util.MultiPartInputStreamParser;

/**
 * A multipart item used to map the returned list of a multipart into a query,
 * providing a lazy handling. The item reads directly from a {@link Part} and
 * then provides its data as byte array, string or stream.
 */
public class LazyMultiPartContent {

	/** Name to use if access to name is not possible */
	private static final String DEFAULT_FILE_NAME = "multipart";

	/** The original part */
	private final Part part;

	/**
	 * The loaded data as byte array for direct access. May be <code>null</code>
	 * if the data was not yet loaded.
	 */
	private byte[] loadedData;

	/** Constructor. */
	LazyMultiPartContent(Part part) {
		this.part = part;
	}

	/** Constructor. */
	public LazyMultiPartContent(byte[] data) {
		this.part = null;
		this.loadedData = data;
	}

	/**
	 * Return the content as byte array.
	 * 
	 * @throws InternalServiceException
	 */
	public byte[] asByteArray() throws InternalServiceException {
		// The first call reads the whole part and caches it. The part is deleted even if reading
		// fails, so later access goes only through loadedData. The cached array itself is
		// returned, not a copy.
		if (loadedData == null) {
			try (InputStream input = part.getInputStream()) {
				loadedData = FileSystemUtils.readStreamBinary(input);
			} catch (IOException e) {
				throw new InternalServiceException(
						"Failed to read multipart data.", e);
			} finally {
				try {
					part.delete();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return loadedData;
	}

	/**
	 * Return the content as string.
	 * 
	 * @throws InternalServiceException
	 */
	public String asString() throws InternalServiceException {
		try {
			return FileSystemUtils.readStreamUTF8(asStream());
		} catch (IOException e) {
			throw new InternalServiceException("Failed to read multipart data.",
					e);
		}
	}

	/**
	 * Return the content as stream.
	 * 
	 * @throws InternalServiceException
	 */
	public InputStream asStream() throws InternalServiceException {
		if (loadedData != null) {
			return new ByteArrayInputStream(loadedData);
		} else {
			try {
				// When Jetty wrote the part to disk, the file is opened directly. A part with no
				// file, for example one kept in memory, falls back to its own stream. This path
				// neither caches nor deletes the part.
				if (part instanceof MultiPartInputStreamParser.MultiPart) {
					MultiPartInputStreamParser.MultiPart multiPart = (MultiPartInputStreamParser.MultiPart) part;
					if (multiPart.getFile() != null) {
						return new MarkableFileInputStream(new FileInputStream(
								multiPart.getFile()));
					}
				}
				return part.getInputStream();
			} catch (IOException e) {
				throw new InternalServiceException(
						"Failed to open stream for multipart data.", e);
			}
		}
	}

	/** Returns the filename of the content */
	public String getFilename() {
		// Content built from a byte array has no submitted name, so the default is used. For a
		// plain form field the servlet API returns null.
		if (part != null) {
			return part.getSubmittedFileName();
		}
		return DEFAULT_FILE_NAME;
	}

	/** Returns the size of the content. */
	public long size() {
		// Content built from a byte array reports its array length. Otherwise the size comes from
		// the part, even after the data is cached.
		if (part == null && loadedData != null) {
			return loadedData.length;
		}
		return part.getSize();
	}

}
