package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project option listing the Simulink libraries whose blocks are shown as
 * opaque, i.e. without their inner structure. The libraries are given by a
 * regular expression matched against the library name.
 */
public class SimulinkOpaqueLibrariesOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "simulink.opaque-libraries";

	/** Regular expression for the names of opaque libraries; empty for none. */
	@JsonProperty("opaqueLibrariesPattern")
	@AOptionFieldDescription(description = "Regular expression for the names of libraries whose blocks are shown as opaque")
	public String opaqueLibrariesPattern = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(opaqueLibrariesPattern)) {
			return null;
		}
		try {
			Pattern.compile(opaqueLibrariesPattern);
			return null;
		} catch (PatternSyntaxException e) {
			return "Invalid regular expression for opaque libraries: " + e.getMessage();
		}
	}

	/**
	 * Returns a predicate that is true for the names of opaque libraries (the
	 * whole name must match). Without pattern, or with an invalid one, no library
	 * is opaque.
	 */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() {
		if (StringUtils.isEmpty(opaqueLibrariesPattern) || validate() != null) {
			return libraryName -> false;
		}
		Pattern pattern = Pattern.compile(opaqueLibrariesPattern);
		return libraryName -> libraryName != null && pattern.matcher(libraryName).matches();
	}
}
