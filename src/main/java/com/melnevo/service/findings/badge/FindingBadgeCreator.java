package com.melnevo.service.findings.badge;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.error.InternalServiceException;

/**
 * Creates SVG badges that show a findings churn: the numbers of added findings, of findings in changed code and of
 * removed findings.
 */
public class FindingBadgeCreator {

	/** Text of the label part of the badge. */
	private static final String LABEL = "findings";

	/** Height of the badge in pixels. */
	private static final int HEIGHT = 20;

	/** Approximate width of one character in pixels (11px Verdana). */
	private static final int CHARACTER_WIDTH = 7;

	/** Horizontal padding of each part in pixels. */
	private static final int PADDING = 6;

	/** Color of the label part. */
	private static final String LABEL_COLOR = "#555";

	/** Color of the part with the added findings. */
	private static final String ADDED_COLOR = "#e05d44";

	/** Color of the part with the findings in changed code. */
	private static final String CHANGED_COLOR = "#dfb317";

	/** Color of the part with the removed findings. */
	private static final String REMOVED_COLOR = "#4c1";

	/** Whether the badge starts with the label part. */
	private final boolean showLabel;

	/** The number of added findings (for badges of fixed numbers). */
	private final int addedFindings;

	/** The number of findings in changed code (for badges of fixed numbers). */
	private final int findingsInChangedCode;

	/** The number of removed findings (for badges of fixed numbers). */
	private final int removedFindings;

	/** Constructor for creating badges of finding deltas via {@link #createBadge(FindingDelta)}. */
	public FindingBadgeCreator(boolean showLabel) {
		this(0, 0, 0, showLabel);
	}

	/** Constructor for creating a badge of the given numbers via {@link #createBadge()}. */
	public FindingBadgeCreator(int addedFindings, int findingsInChangedCode, int removedFindings, boolean showLabel) {
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.showLabel = showLabel;
	}

	/** Creates the SVG badge for the numbers given in the constructor. */
	public String createBadge() throws InternalServiceException {
		try {
			return createBadge(addedFindings, findingsInChangedCode, removedFindings);
		} catch (IOException e) {
			throw new InternalServiceException("Could not create findings badge: " + e.getMessage(), e);
		}
	}

	/** Creates the SVG badge for the given finding delta. */
	public String createBadge(FindingDelta delta) throws IOException {
		return createBadge(delta.getAddedFindings().size(), delta.getFindingsInChangedCode().size(),
				delta.getRemovedFindings().size());
	}

	/** Creates the SVG badge for the given numbers. */
	private String createBadge(int added, int changed, int removed) throws IOException {
		String[] texts = { LABEL, "+" + added, "~" + changed, "-" + removed };
		String[] colors = { LABEL_COLOR, ADDED_COLOR, CHANGED_COLOR, REMOVED_COLOR };
		int firstPart = 1;
		if (showLabel) {
			firstPart = 0;
		}

		int totalWidth = 0;
		for (int i = firstPart; i < texts.length; i++) {
			totalWidth += partWidth(texts[i]);
		}

		StringWriter writer = new StringWriter();
		writer.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + totalWidth + "\" height=\"" + HEIGHT
				+ "\">");
		writer.write("<g font-family=\"Verdana,DejaVu Sans,sans-serif\" font-size=\"11\" text-anchor=\"middle\">");
		int x = 0;
		for (int i = firstPart; i < texts.length; i++) {
			x = writePart(writer, x, texts[i], colors[i]);
		}
		writer.write("</g></svg>");
		return writer.toString();
	}

	/** Writes one colored part of the badge and returns the x position after it. */
	private static int writePart(Writer writer, int x, String text, String color) throws IOException {
		int width = partWidth(text);
		writer.write("<rect x=\"" + x + "\" width=\"" + width + "\" height=\"" + HEIGHT + "\" fill=\"" + color
				+ "\"/>");
		writer.write("<text x=\"" + (x + width / 2) + "\" y=\"14\" fill=\"#fff\">" + text + "</text>");
		return x + width;
	}

	/** Returns the width of a part with the given text. */
	private static int partWidth(String text) {
		return text.length() * CHARACTER_WIDTH + 2 * PADDING;
	}
}
