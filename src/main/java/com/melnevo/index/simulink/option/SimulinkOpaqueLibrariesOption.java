package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Project option listing the Simulink libraries whose blocks are shown as opaque, i.e. without their content, in the
 * model view.
 */
@OptionCategory(category = EOptionCategory.OTHER)
public class SimulinkOpaqueLibrariesOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Regular expressions (one per line or separated by commas) matching library block paths. */
	@JsonProperty("opaqueLibraries")
	@AOptionFieldDescription(description = "Regular expressions (separated by commas or line breaks) matching the "
			+ "paths of library blocks (e.g. 'mylib/.*') whose content is not shown in the Simulink model view.")
	public String opaqueLibraries = "";

	/** Returns a predicate that holds for block paths matched by one of the patterns. */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() {
		List<Pattern> patterns = compilePatterns();
		return path -> path != null && patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}

	/** Compiles the patterns of the option. */
	private List<Pattern> compilePatterns() {
		List<Pattern> patterns = new ArrayList<>();
		if (opaqueLibraries == null) {
			return patterns;
		}
		for (String pattern : opaqueLibraries.split("[,\\n\\r]+")) {
			if (!pattern.trim().isEmpty()) {
				patterns.add(Pattern.compile(pattern.trim()));
			}
		}
		return patterns;
	}

	/** Checks that all patterns are valid regular expressions. */
	@Override
	public String validate() {
		try {
			compilePatterns();
			return null;
		} catch (PatternSyntaxException e) {
			return "Invalid regular expression: " + e.getMessage();
		}
	}
}
