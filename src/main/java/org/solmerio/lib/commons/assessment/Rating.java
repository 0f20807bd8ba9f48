package org.solmerio.lib.commons.assessment;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rating of a whole file, stored in its content as a tag "@rating: COLOR" (COLOR being RED,
 * YELLOW or GREEN, case ignored; the colon is optional). The first tag counts.
 */
public class Rating {

	/** Matches the rating tag. */
	private static final Pattern RATING_PATTERN = Pattern.compile("@rating\\s*:?\\s*(red|yellow|green)\\b",
			Pattern.CASE_INSENSITIVE);

	/** The rating stored in the content, or null if there is none. */
	private final ETrafficLightColor storedRating;

	/** Constructor. */
	public Rating(String content) {
		Matcher matcher = RATING_PATTERN.matcher(content);
		if (matcher.find()) {
			storedRating = ETrafficLightColor.valueOf(matcher.group(1).toUpperCase(Locale.ROOT));
		} else {
			storedRating = null;
		}
	}

	/** Returns the rating stored in the content, or null if there is none. */
	public ETrafficLightColor getStoredRating() {
		return storedRating;
	}

	/** Returns the rating of the file: the stored one, or red for a file without rating. */
	public ETrafficLightColor getRating() {
		if (storedRating == null) {
			return ETrafficLightColor.RED;
		}
		return storedRating;
	}
}
