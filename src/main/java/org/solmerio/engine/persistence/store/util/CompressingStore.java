/*
 * Compresses each value into a deflate stream in encode and restores it in decode, as the two
 * overrides of DelegatingStoreBase. Both build the result in 4096-byte chunks and free the native
 * zlib state in finally, even when a step throws.
 */
package org.solmerio.engine.persistence.store.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Store that compresses the values of another store with the deflate algorithm. */
public class CompressingStore extends DelegatingStoreBase {

	/** Constructor. */
	public CompressingStore(IStore delegate) {
		super(delegate);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] encode(byte[] value) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(value);
			// Without finish the deflater keeps waiting for more input, finished never turns true
			// and the loop below never ends.
			deflater.finish();
			// Only a starting capacity, grown as needed: a 100-byte value starts at 66 bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream(value.length / 2 + 16);
			byte[] buffer = new byte[4096];
			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] decode(byte[] value) throws StorageException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(value);
			ByteArrayOutputStream out = new ByteArrayOutputStream(value.length * 3 + 16);
			byte[] buffer = new byte[4096];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// An empty value inflates to nothing and finishes the stream at once.
				if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
					// A zero count while more input or a dictionary is needed means no later call
					// can progress, so this stops an endless loop.
					throw new StorageException("Compressed value is truncated or corrupt");
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new StorageException("Could not decompress value: " + e.getMessage(), e);
		} finally {
			inflater.end();
		}
	}
}
