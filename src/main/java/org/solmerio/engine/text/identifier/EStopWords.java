package org.solmerio.engine.text.identifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stop words of natural languages: words so common that they carry no meaning for searching or for analyzing
 * identifiers and comments.
 */
public enum EStopWords {

	/** English stop words. */
	ENGLISH("a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any", "are", "as", "at",
			"be", "because", "been", "before", "being", "below", "between", "both", "but", "by", "can", "could", "did",
			"do", "does", "doing", "down", "during", "each", "few", "for", "from", "further", "had", "has", "have",
			"having", "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "i", "if", "in", "into",
			"is", "it", "its", "itself", "me", "more", "most", "my", "myself", "no", "nor", "not", "of", "off", "on",
			"once", "only", "or", "other", "ought", "our", "ours", "ourselves", "out", "over", "own", "same", "she",
			"should", "so", "some", "such", "than", "that", "the", "their", "theirs", "them", "themselves", "then",
			"there", "these", "they", "this", "those", "through", "to", "too", "under", "until", "up", "very", "was",
			"we", "were", "what", "when", "where", "which", "while", "who", "whom", "why", "with", "would", "you",
			"your", "yours", "yourself", "yourselves"),

	/** German stop words. */
	GERMAN("aber", "alle", "als", "also", "am", "an", "auch", "auf", "aus", "bei", "bin", "bis", "bist", "da",
			"damit", "dann", "das", "dass", "dem", "den", "der", "des", "die", "dies", "diese", "doch", "dort", "du",
			"durch", "ein", "eine", "einem", "einen", "einer", "eines", "er", "es", "für", "hat", "hatte", "ich", "ihr",
			"im", "in", "ist", "ja", "kann", "mit", "nach", "nicht", "noch", "nur", "oder", "ob", "sich", "sie", "sind",
			"so", "über", "um", "und", "uns", "unter", "vom", "von", "vor", "war", "was", "wenn", "wer", "wie", "wir",
			"wird", "zu", "zum", "zur");

	/** The stop words of the language (lower case). */
	private final Set<String> words;

	/** Constructor. */
	EStopWords(String... words) {
		this.words = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(words)));
	}

	/** Returns whether the given word is a stop word of this language. The check is case-sensitive. */
	public boolean isStopWord(String word) {
		return words.contains(word);
	}

	/** Returns whether the given word is a stop word of any language. The check is case-sensitive. */
	public static boolean isAnyStopWord(String word) {
		for (EStopWords language : values()) {
			if (language.isStopWord(word)) {
				return true;
			}
		}
		return false;
	}
}
