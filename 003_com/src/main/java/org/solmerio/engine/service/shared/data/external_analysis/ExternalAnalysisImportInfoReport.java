package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.EByteOrderMark;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Import info holding raw report contents. The uniform path is set to a fixed prefix followed by the hex-encoded md5
 * hash of the concatenated report contents.
 */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<List<String>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** See {@link #getUniformPath()}. */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/** Raw report contents. */
	private final List<String> reports = new ArrayList<>();

	/** The names of the raw reports (the uploaded files' names), in the order of {@link #reports}. */
	private final List<String> reportNames = new ArrayList<>();

	/** Path prefix for findings in reports. */
	private final String pathPrefix;

	/**
	 * Format of the raw reports. It is stored as given and not used for the uniform path.
	 */
	private final String reportFormat;

	/**
	 * Only the Builder creates instances. "dummy" is a placeholder uniform path that build()
	 * always replaces. A null path prefix is stored as an empty string.
	 */
	private ExternalAnalysisImportInfoReport(String pathPrefix, String reportFormat) {
		super("dummy");
		this.reportFormat = reportFormat;
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	@Override
	public List<String> getData() {
		return reports;
	}

	/** Returns the name of the raw report at the given position in {@link #getData()}, if known. */
	public Optional<String> getReportName(int index) {
		if (reportNames == null || index >= reportNames.size()) {
			return Optional.empty();
		}
		return Optional.ofNullable(reportNames.get(index));
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResultReport createAnalysisResult() {
		// Raw reports must be parsed into regular reports before an analysis result can be
		// created.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/**
	 * Returns the uniform path without the prefix that marks raw report contents, i.e. the hex-encoded md5 hash of the
	 * report contents. It identifies the reports, e.g. as an entry name when they are archived.
	 */
	public String getReportUniformPath() {
		return StringUtils.stripPrefix(getUniformPath(), RAW_REPORTS_PATH_PREFIX);
	}

	/** Returns if the uniform path points at raw report contents. */
	public static boolean isRawReportPath(String uniformPath) {
		// Every instance produced by the Builder has a path starting with this prefix.
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	/** Builder for {@link ExternalAnalysisImportInfoReport}. */
	public static class Builder {

		/** The md5 digest to determine the uniform path. */
		private final MessageDigest md5 = Digester.getMD5();

		/** The product of this builder. */
		private final ExternalAnalysisImportInfoReport product;

		/** Constructor. */
		public Builder(String pathPrefix, String reportFormat) {
			product = new ExternalAnalysisImportInfoReport(pathPrefix, reportFormat);
		}

		/**
		 * Adds another raw report.
		 *
		 * @throws InternalServiceException
		 *             if the report cannot be read.
		 */
		public Builder addReport(LazyMultiPartContent report) throws InternalServiceException {
			try (InputStream stream = report.asStream()) {
				// The byte order mark is skipped before reading, so it is neither decoded nor
				// hashed. Without a mark, UTF-8 is assumed.
				Optional<EByteOrderMark> bom = EByteOrderMark.skipBOM(stream);
				Charset detectedEncoding = bom.map(EByteOrderMark::getEncoding).orElse(StandardCharsets.UTF_8);
				byte[] bytes = FileSystemUtils.readStreamBinary(stream);

				product.reports.add(detectedEncoding.decode(ByteBuffer.wrap(bytes)).toString());
				product.reportNames.add(report.getFilename());
				// The hash covers the raw bytes after the mark, not the decoded text, and depends
				// on the order of reports. The same reports added in a different order yield a
				// different uniform path.
				md5.update(bytes);

				return this;
			} catch (IOException e) {
				throw new InternalServiceException(e);
			}
		}

		/** Adds another raw report, given as text under the given name. */
		public Builder addReport(String name, String report) {
			product.reports.add(report);
			product.reportNames.add(name);
			md5.update(report.getBytes(StandardCharsets.UTF_8));
			return this;
		}

		/** Creates the product. */
		public ExternalAnalysisImportInfoReport build() {
			// digest() resets the digest, so call this once, after all reports are added. With no
			// reports, the path holds the md5 of empty input.
			product.setUniformPath(RAW_REPORTS_PATH_PREFIX + StringUtils.encodeAsHex(md5.digest()));

			return product;
		}
	}
}
