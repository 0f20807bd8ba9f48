package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check that verifies that header files are protected against double inclusion.
 * 
 */
@Check(name = "Missing header protection", description = "Header files must protect from multiple inclusion using the preprocessor.", groupName = "Correctness", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP)
public class MissingHeaderProtectionCheck extends CheckImplementationBase {

	private static final Pattern PRAGMA_ONCE_PATTERN = Pattern.compile("\\s*#\\s*pragma\\s+once\\s*");

	/** Set of file extensions that are used to identify header files. */
	@CheckOption(name = "Header extensions", description = "File extensions that are used to identify header files.")
	private Set<String> headerExtensions = CollectionUtils.asHashSet("h", "hh", "hpp", "hxx");

	@Override
	public void execute() throws CheckException {
		String extension = StringUtils.getLastPart(this.context.getUniformPath(), '.');
		// An empty extension set treats every file with an extension as a header. A null extension
		// skips the check entirely.
		if (extension != null && (this.headerExtensions.isEmpty()
				|| this.headerExtensions.contains(extension.toLowerCase()))) {

			// Tokens come from the unfiltered text so that preprocessor directives are seen as
			// tokens.
			final List<IToken> tokens = ScannerUtils.getTokens(this.context.getUnfilteredTextContent(),
					this.context.getLanguage());
			// allow pragma once usage
			if (tokens.stream().anyMatch((token) -> token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
					&& PRAGMA_ONCE_PATTERN.matcher(token.getText()).matches())) {
				return;
			}

			// Only comments are ignored, so any code before the guard or after its `#endif` shifts
			// the checked positions and causes a finding.
			Predicate<IToken> isRelevantToken = (token) -> token.getType()
					.getTokenClass() != ETokenType.ETokenClass.COMMENT;
			List<Integer> relevantIndices = TokenStreamUtils.indicesOfByPredicate(tokens, isRelevantToken);
			// Fewer than three tokens cannot hold the opening check, the define and the closing
			// endif.
			if (relevantIndices.size() < 3) {
				createHeaderProtectFinding();
				return;
			}

			// extract define/ifndef constant checks them for consistency
			String checkedConstant = checkAndExtractIfndef(tokens.get(relevantIndices.get(0)));
			// The define must directly follow the opening check, with only comments allowed
			// between them.
			String definedConstant = extractDefineConstant(tokens.get(relevantIndices.get(1)));

			if (checkedConstant == null || definedConstant == null
					|| !checkClosingEndIf(tokens.get(CollectionUtils.getLast(relevantIndices)))) {
				createHeaderProtectFinding();
			} else if (!checkedConstant.equals(definedConstant)) {
				// The line passed is the define token's line number plus one.
				createFinding("Header protection defines constant `" + definedConstant + "` but is is checked for `"
						+ checkedConstant + "`",
						tokens.get(relevantIndices.get(1)).getLineNumber() + 1);
			}
		}

	}

	private static String checkAndExtractIfndef(IToken token) {
		if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
			return null;
		}

		// Splitting on whitespace and parentheses turns `#if !defined(FOO_H)` into `#if`,
		// `!defined` and `FOO_H`, so `FOO_H` is returned.
		String[] parts = getPreprocessorDirectiveText(token).split("(\\s|[()])+");

		if (parts.length >= 2 && parts[0].equals("#ifndef")) {
			return parts[1];
		}
		if (parts.length >= 3 && parts[0].equals("#if")) {
			if (parts[1].equals("!defined")) {
				return parts[2];
			}
			// This handles a space after the bang: `#if ! defined FOO` splits into four parts, and
			// the name is the fourth.
			if (parts[1].equals("!") && parts[2].equals("defined") && parts.length > 3) {
				return parts[3];
			}
			return null;
		}

		return null;
	}

	/**
	 * Returns the text without spaces after a directive sign.
	 */
	private static String getPreprocessorDirectiveText(IToken token) {
		// The replacement turns `# ifndef X` into `#ifndef X`, so the prefix comparisons work.
		return token.getText().trim().replaceFirst("#\\s+", "#");
	}

	private static String extractDefineConstant(IToken token) {
		if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
			return null;
		}

		// Only whitespace separates the parts here, so the constant is the second word of `#define
		// NAME value`.
		String[] parts = getPreprocessorDirectiveText(token).split("\\s+");

		if (parts.length >= 2 && parts[0].equals("#define")) {
			return parts[1];
		}

		return null;
	}

	/**
	 * Only the prefix is checked, so a trailing comment or name after `#endif` is allowed.
	 */
	private static boolean checkClosingEndIf(IToken lastToken) {
		return lastToken.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& getPreprocessorDirectiveText(lastToken).startsWith("#endif");
	}

	/** Prepares and creates a finding indicating the issue. */
	private void createHeaderProtectFinding() throws CheckException {
		createFinding("Header protection missing or not implemented correctly");
	}

}
