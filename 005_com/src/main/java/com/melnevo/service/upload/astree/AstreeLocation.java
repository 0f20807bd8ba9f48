/*
 * Records a location element of the report: its id, two file references, and line and column
 * bounds under the p_ and o_ attribute prefixes. Numeric attributes are parsed to Integer when
 * present and kept as null otherwise, and the getters expose them as Optional. The parser looks
 * locations up by id, follows getFileId to the file, and uses the o_ line bounds for the finding's
 * region.
 */
package com.melnevo.service.upload.astree;

import java.util.Optional;

import org.xml.sax.Attributes;

public class AstreeLocation extends AstreeElementBase {

	private final String pFile;
	private final Integer pStartLine;
	private final Integer pStartCol;
	private final Integer pEndLine;
	private final Integer pEndCol;
	private final String oFile;
	private final Integer oStartLine;
	private final Integer oEndLine;

	public AstreeLocation(Attributes attributes) {
		super(attributes);
		pFile = attributes.getValue("p_file");
		pStartLine = getIntegerValue(attributes, "p_start_line");
		pStartCol = getIntegerValue(attributes, "p_start_col");
		pEndLine = getIntegerValue(attributes, "p_end_line");
		pEndCol = getIntegerValue(attributes, "p_end_col");
		oFile = attributes.getValue("o_file");
		oStartLine = getIntegerValue(attributes, "o_start_line");
		oEndLine = getIntegerValue(attributes, "o_end_line");
	}

	/**
	 * Returns null for a missing attribute; a present value that is not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException, so the whole location fails to build.
	 */
	private static Integer getIntegerValue(Attributes attributes, String qName) {
		String value = attributes.getValue(qName);
		if (value != null) {
			return Integer.parseInt(value);
		}
		return null;
	}

	/**
	 * Prefers o_file and falls back to p_file: with o_file "3" and p_file "7" the result is "3",
	 * with only p_file "7" it is "7".
	 */
	public String getFileId() {
		if (oFile == null) {
			return pFile;
		}
		return oFile;
	}

	public String getpFile() {
		return pFile;
	}

	public Optional<Integer> getpStartCol() {
		return Optional.ofNullable(pStartCol);
	}

	public Optional<Integer> getpEndLine() {
		return Optional.ofNullable(pEndLine);
	}

	public Optional<Integer> getpEndCol() {
		return Optional.ofNullable(pEndCol);
	}

	public String getOFile() {
		return oFile;
	}

	public Optional<Integer> getoStartLine() {
		return Optional.ofNullable(oStartLine);
	}

	public Optional<Integer> getoEndLine() {
		return Optional.ofNullable(oEndLine);
	}

	@Override
	public String toString() {
		return "AstreeLocation [id=" + getId() + ", pFile=" + pFile + ", pStartLine=" + pStartLine + ", pStartCol="
				+ pStartCol + ", pEndLine=" + pEndLine + ", pEndCol=" + pEndCol + ", oFile=" + oFile + ", oStartLine="
				+ oStartLine + ", oEndLine=" + oEndLine + "]";
	}

}
