package org.solmerio.engine.commons.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of CSV parsers. The first row that is not a comment line is the header; every
 * further row is converted into an element by the subclass. Fields may be quoted with double
 * quotes; a double quote inside a quoted field is written twice. Quoted fields may span lines.
 *
 * @param <T>
 *            type of the elements the rows are converted into
 */
public abstract class CSVParserBase<T> implements Iterable<T> {

	/** The settings of a CSV parser. */
	public static class Configuration {

		/** The character that separates fields. */
		private char delimiterChar = ';';

		/** The character that quotes fields. */
		private char quoteChar = '"';

		/** Lines matching this pattern (from their start) are skipped, or null for none. */
		private Pattern commentLinePattern = null;

		/** Sets the character that separates fields (default ';'). */
		public Configuration setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
			return this;
		}

		/** Sets the regular expression of lines to skip; it must match at the start of a line. */
		public Configuration setCommentLinePattern(String commentLinePattern) {
			this.commentLinePattern = Pattern.compile(commentLinePattern);
			return this;
		}
	}

	/** The settings. */
	private final Configuration configuration;

	/** The header fields, empty before parsing. */
	private List<String> header = Collections.emptyList();

	/** The converted rows after the header. */
	private final List<T> elements = new ArrayList<>();

	/** Constructor. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/** Converts a row (its fields) into an element. */
	protected abstract T convertRow(List<String> fields);

	/**
	 * Parses the CSV from the reader. Reading errors are wrapped into a
	 * {@link SolmeRioException}.
	 */
	public void parseAndWrapExceptions(Reader reader) throws SolmeRioException {
		try {
			parse(reader);
		} catch (IOException e) {
			throw new SolmeRioException("Could not read CSV: " + e.getMessage(), e);
		}
	}

	/** Parses the CSV from the reader. */
	private void parse(Reader input) throws IOException {
		BufferedReader reader = new BufferedReader(input);
		elements.clear();
		header = Collections.emptyList();
		boolean headerRead = false;
		List<String> row;
		while ((row = readRow(reader)) != null) {
			if (!headerRead) {
				header = row;
				headerRead = true;
			} else {
				elements.add(convertRow(row));
			}
		}
	}

	/** Reads the next row that is not empty or a comment, or returns null at the end. */
	private List<String> readRow(BufferedReader reader) throws IOException {
		while (true) {
			StringBuilder rawLine = new StringBuilder();
			List<String> fields = new ArrayList<>();
			StringBuilder field = new StringBuilder();
			boolean inQuotes = false;
			boolean anyCharacter = false;
			int read;
			while ((read = reader.read()) >= 0) {
				anyCharacter = true;
				char character = (char) read;
				if (inQuotes) {
					if (character == configuration.quoteChar) {
						reader.mark(1);
						int next = reader.read();
						if (next == configuration.quoteChar) {
							field.append(character);
							rawLine.append(character).append(character);
							continue;
						}
						reader.reset();
						inQuotes = false;
					} else {
						field.append(character);
					}
					rawLine.append(character);
					continue;
				}
				if (character == '\n') {
					break;
				}
				rawLine.append(character);
				if (character == '\r') {
					continue;
				}
				if (character == configuration.quoteChar) {
					inQuotes = true;
				} else if (character == configuration.delimiterChar) {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append(character);
				}
			}
			if (!anyCharacter) {
				return null;
			}
			fields.add(field.toString());
			String line = rawLine.toString();
			if (line.isBlank() || (configuration.commentLinePattern != null
					&& configuration.commentLinePattern.matcher(line).lookingAt())) {
				continue;
			}
			return fields;
		}
	}

	/** Returns the fields of the header row (empty before parsing or for empty input). */
	public List<String> getHeader() {
		return header;
	}

	/** Iterates the converted rows after the header. */
	@Override
	public Iterator<T> iterator() {
		return Collections.unmodifiableList(elements).iterator();
	}
}
