package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Utilities for services that return CSV files.
 */
public class CsvServiceUtils {

	/** Writes the content of a CSV file. */
	@FunctionalInterface
	public interface ICsvContentWriter {

		/** Writes the rows (and header) of the CSV file to the given writer. */
		void write(CsvListWriter csvListWriter) throws IOException, StorageException;
	}

	/**
	 * Returns an HTTP result with a CSV file download of the given name whose content is written by the given
	 * content writer.
	 */
	public static HttpResult createCsvHttpResult(String filename, ICsvContentWriter contentWriter)
			throws InternalServiceException, StorageException {
		StringWriter content = new StringWriter();
		try (CsvListWriter csvListWriter = new CsvListWriter(content, CsvPreference.STANDARD_PREFERENCE)) {
			contentWriter.write(csvListWriter);
		} catch (IOException e) {
			throw new InternalServiceException("Could not create CSV file " + filename + ": " + e.getMessage(), e);
		}
		return new HttpResult(EMimeType.CSV, content.toString(),
				Map.of("Content-Disposition", "attachment; filename=\"" + filename + "\""));
	}
}
