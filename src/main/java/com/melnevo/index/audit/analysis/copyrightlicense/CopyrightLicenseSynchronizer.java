package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Stores in the {@link CopyrightLicenseIndex} the licenses that the changed files declare, each the expression of a
 * "SPDX-License-Identifier:" line as written (e.g. "MIT"); files declaring none and deleted files have no entry.
 */
@ASolmeRioProcessor(description = "Stores the licenses that the files declare.")
public class CopyrightLicenseSynchronizer extends ContentIndexInputProcessorBase {

	/** The license identifier line; the group is its expression, without the end of a comment. */
	private static final Pattern LICENSE_PATTERN = Pattern
			.compile("SPDX-License-Identifier:\\s*(.+?)\\s*(\\*/|-->)?\\s*$", Pattern.MULTILINE);

	/** The licenses of the files. */
	@ASolmeRioFieldParameter(parameter = CopyrightLicenseIndex.INDEX_NAME, attribute = "rw-index", description = "The licenses of the files.")
	public CopyrightLicenseIndex licenseIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		licenseIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			ArrayList<String> licenses = new ArrayList<>();
			Matcher matcher = LICENSE_PATTERN.matcher(element.getText());
			while (matcher.find()) {
				if (!licenses.contains(matcher.group(1))) {
					licenses.add(matcher.group(1));
				}
			}
			if (licenses.isEmpty()) {
				licenseIndex.removeValue(element.getUniformPath());
			} else {
				licenseIndex.setValue(element.getUniformPath(), licenses);
			}
		}
		return null;
	}
}
