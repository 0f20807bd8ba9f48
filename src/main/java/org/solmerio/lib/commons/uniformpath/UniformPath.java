package org.solmerio.lib.commons.uniformpath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A path of an element of a project: a type (code, tests, architectures, ...) and a list of
 * segments. Its string form starts with the type's prefix segment (none for code), followed by the
 * segments, separated by "/". Slashes and backslashes inside a segment are escaped by a backslash.
 */
public final class UniformPath implements Comparable<UniformPath>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The separator of the segments. */
	private static final String SEPARATOR = "/";

	/** The escape character. */
	private static final char ESCAPE_CHARACTER = '\\';

	/** The kinds of uniform paths, each with the first segment that marks it. */
	public enum EType {

		/** Source code. Code paths have no prefix segment. */
		CODE(""),

		/** Tests. */
		TEST("-test-"),

		/** Test executions. */
		TEST_EXECUTION("-test-execution-"),

		/** Files that are not code. */
		NON_CODE("-non-code-"),

		/** Architectures. */
		ARCHITECTURE("-architectures-"),

		/** Issues. */
		ISSUES("-issues-"),

		/** Specification items (requirements). */
		SPEC_ITEMS("-spec-items-"),

		/** Test queries. */
		TEST_QUERY("-test-query-");

		/** The prefix segment, empty for code. */
		private final String prefix;

		/** Constructor. */
		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the prefix segment, empty for code. */
		public String getPrefix() {
			return prefix;
		}

		/** Returns the type with the given prefix segment, or null if there is none. */
		private static EType fromPrefix(String segment) {
			for (EType type : values()) {
				if (type != CODE && type.prefix.equals(segment)) {
					return type;
				}
			}
			return null;
		}
	}

	/** The type of the path. */
	private final EType type;

	/** The unescaped segments below the type's root. */
	private final String[] segments;

	/** Constructor. */
	private UniformPath(EType type, String[] segments) {
		this.type = type;
		this.segments = segments;
	}

	/** Returns the root of code paths. */
	public static UniformPath codeRoot() {
		return new UniformPath(EType.CODE, new String[0]);
	}

	/**
	 * Creates a path from unescaped segments. If the first segment is the prefix of a type, the
	 * path has that type, otherwise it is a code path.
	 */
	public static UniformPath of(String... segments) {
		return of(Arrays.asList(segments));
	}

	/**
	 * Creates a path from unescaped segments. If the first segment is the prefix of a type, the
	 * path has that type, otherwise it is a code path.
	 */
	public static UniformPath of(List<String> segments) {
		if (!segments.isEmpty()) {
			EType type = EType.fromPrefix(segments.get(0));
			if (type != null) {
				return new UniformPath(type, segments.subList(1, segments.size()).toArray(new String[0]));
			}
		}
		return new UniformPath(EType.CODE, segments.toArray(new String[0]));
	}

	/** Creates a path of the given type from unescaped segments below the type's root. */
	public static UniformPath of(EType type, List<String> segments) {
		return new UniformPath(type, segments.toArray(new String[0]));
	}

	/** Parses the string form of a path, as {@link #toString()} returns it. */
	@JsonCreator
	static UniformPath parse(String path) {
		List<String> segments = splitEscaped(path);
		segments.removeIf(String::isEmpty);
		return of(segments);
	}

	/**
	 * Parses the string form of a path, as {@link #toString()} returns it. JAX-RS uses this for path and query
	 * parameters of this type.
	 */
	public static UniformPath valueOf(String path) {
		return parse(path);
	}

	/** Escapes slashes and backslashes in the segment. */
	public static String escapeSegment(String segment) {
		StringBuilder builder = new StringBuilder(segment.length());
		for (int i = 0; i < segment.length(); i++) {
			char character = segment.charAt(i);
			if (character == ESCAPE_CHARACTER || character == '/') {
				builder.append(ESCAPE_CHARACTER);
			}
			builder.append(character);
		}
		return builder.toString();
	}

	/** Splits an escaped path at unescaped slashes and unescapes the segments. */
	static List<String> splitEscaped(String path) {
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char character = path.charAt(i);
			if (character == ESCAPE_CHARACTER && i + 1 < path.length()) {
				current.append(path.charAt(++i));
			} else if (character == '/') {
				result.add(current.toString());
				current.setLength(0);
			} else {
				current.append(character);
			}
		}
		result.add(current.toString());
		return result;
	}

	/** Joins the segments escaped with slashes. */
	static String joinEscaped(List<String> segments) {
		StringBuilder builder = new StringBuilder();
		for (String segment : segments) {
			if (builder.length() > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(escapeSegment(segment));
		}
		return builder.toString();
	}

	/** Returns the type of the path. */
	public EType getType() {
		return type;
	}

	/** Returns whether this is a code path. */
	public boolean isCodePath() {
		return type == EType.CODE;
	}

	/** Returns whether this is a test path. */
	public boolean isTestPath() {
		return type == EType.TEST;
	}

	/** Returns whether this is a test execution path: test executions are stored under test paths. */
	public boolean isTestExecutionPath() {
		return type == EType.TEST;
	}

	/** Returns whether this is a path of a file that is not code. */
	public boolean isNonCodePath() {
		return type == EType.NON_CODE;
	}

	/** Returns whether this is an architecture path. */
	public boolean isArchitecturePath() {
		return type == EType.ARCHITECTURE;
	}

	/** Returns whether this is an issue path. */
	public boolean isIssuePath() {
		return type == EType.ISSUES;
	}

	/** Returns the unescaped segments below the type's root. */
	public List<String> getSegments() {
		return new ArrayList<>(Arrays.asList(segments));
	}

	/** Returns the last unescaped segment, or the type's prefix for a root path. */
	public String getLastSegment() {
		if (segments.length == 0) {
			return type.getPrefix();
		}
		return segments[segments.length - 1];
	}

	/** Returns the path without its last segment. A root path has no parent. */
	public UniformPath getParent() {
		if (segments.length == 0) {
			throw new IllegalStateException("The root path " + this + " has no parent");
		}
		return new UniformPath(type, Arrays.copyOf(segments, segments.length - 1));
	}

	/** Returns the relative path of the segments from the given index on. */
	public RelativeUniformPath getSubPath(int fromIndex) {
		return RelativeUniformPath.of(Arrays.asList(segments).subList(fromIndex, segments.length));
	}

	/**
	 * Returns the relative path of the segments after the first occurrence of the given segment.
	 * If the segment does not occur, the relative path holds all segments.
	 */
	public RelativeUniformPath getSubPathAfter(String segment) {
		int index = Arrays.asList(segments).indexOf(segment);
		return getSubPath(index + 1);
	}

	/** Returns the path with the segments of the relative path appended. */
	public UniformPath resolve(RelativeUniformPath relativePath) {
		List<String> resolved = getSegments();
		resolved.addAll(relativePath.getSegments());
		return new UniformPath(type, resolved.toArray(new String[0]));
	}

	/** Returns the escaped string form, starting with the type's prefix segment. */
	@Override
	@JsonValue
	public String toString() {
		List<String> all = new ArrayList<>();
		if (type != EType.CODE) {
			all.add(type.getPrefix());
		}
		all.addAll(Arrays.asList(segments));
		return joinEscaped(all);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UniformPath)) {
			return false;
		}
		UniformPath other = (UniformPath) obj;
		return type == other.type && Arrays.equals(segments, other.segments);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * type.hashCode() + Arrays.hashCode(segments);
	}

	/** Compares by the string form. */
	@Override
	public int compareTo(UniformPath other) {
		return toString().compareTo(other.toString());
	}
}
