package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A test as known to Melnevo: its uniform path (below the test root), the source file that defines it and a content
 * (e.g. a hash of its code) by which changes of the test are detected.
 */
@ExportToJavaScript
public class TestDetails implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the test (without the test root prefix). */
	@JsonProperty("uniformPath")
	public final String uniformPath;

	/** The uniform path of the source file that defines the test, or <code>null</code> if unknown. */
	@JsonProperty("sourcePath")
	public final String sourcePath;

	/** The content of the test (used to detect changes), or <code>null</code> if unknown. */
	@JsonProperty("content")
	public final String content;

	/** The point in time (epoch milliseconds) the test was last changed. */
	@JsonProperty("lastChangedTimestamp")
	private final long lastChangedTimestamp;

	/** Constructor. */
	@JsonCreator
	public TestDetails(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("sourcePath") String sourcePath,
			@JsonProperty("content") String content,
			@JsonProperty("lastChangedTimestamp") long lastChangedTimestamp) {
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	/** Constructor for a test whose last change is not known. */
	public TestDetails(String uniformPath, String sourcePath, String content) {
		this(uniformPath, sourcePath, content, 0);
	}

	/** @see #content */
	public String getContent() {
		return content;
	}

	/** @see #lastChangedTimestamp */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Returns the uniform path of the test as {@link UniformPath} below the test root. */
	public UniformPath toUniformPath() {
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestDetails)) {
			return false;
		}
		TestDetails otherDetails = (TestDetails) other;
		return Objects.equals(uniformPath, otherDetails.uniformPath)
				&& Objects.equals(sourcePath, otherDetails.sourcePath)
				&& Objects.equals(content, otherDetails.content)
				&& lastChangedTimestamp == otherDetails.lastChangedTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, sourcePath, content, lastChangedTimestamp);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath;
	}
}
