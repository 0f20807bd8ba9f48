package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.scanner.IToken;

/**
 * A {@link TokenElementInfo} prepared for display: besides the content it holds code links, i.e. tokens that link to
 * a line in a file (e.g. a variable to its definition).
 */
@ExportToJavaScript
public class FormattedTokenElementInfo extends TokenElementInfo {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The code links. */
	@JsonProperty("codeLinks")
	private final List<CodeLink> codeLinks = new ArrayList<>();

	/** Creates the formatted info for the given element (without links). */
	public FormattedTokenElementInfo(TokenElementInfo elementInfo) {
		super(elementInfo);
	}

	/** Links the token to the given line of the file with the given uniform path. */
	public void mapTokenToFile(IToken token, String targetUniformPath, int targetLine) {
		codeLinks.add(new CodeLink(token.getOffset(), token.getEndOffset(), targetUniformPath, targetLine));
	}

	/** A link from a region (of a token) of the element to a line in a file. */
	public static class CodeLink implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The start offset of the region (inclusive). */
		@JsonProperty("startOffset")
		private final int startOffset;

		/** The end offset of the region (exclusive). */
		@JsonProperty("endOffset")
		private final int endOffset;

		/** The uniform path of the target file. */
		@JsonProperty("targetUniformPath")
		private final String targetUniformPath;

		/** The target line. */
		@JsonProperty("targetLine")
		private final int targetLine;

		/** Creates a link. */
		public CodeLink(int startOffset, int endOffset, String targetUniformPath, int targetLine) {
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.targetUniformPath = targetUniformPath;
			this.targetLine = targetLine;
		}
	}
}
