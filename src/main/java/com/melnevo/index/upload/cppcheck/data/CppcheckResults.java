package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * The XML output of cppcheck: a {@code results} element with the list of {@code errors}.
 */
@XStreamAlias("results")
public class CppcheckResults {

	/** The errors. */
	@XStreamAlias("errors")
	private List<CppcheckError> errors = new ArrayList<>();

	/** Returns the errors. The list may be changed. */
	public List<CppcheckError> getErrors() {
		if (errors == null) {
			errors = new ArrayList<>();
		}
		return errors;
	}
}
