package com.melnevo.index.findings.tslint;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Synchronizes TypeScript findings from TSLint.
 */
@ASolmeRioProcessor(description = "Runs TSLint and synchronizes the findings.")
public class TSLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** The finding partition to use for all findings reported by this processor. */
	private static final String FINDING_PARTITION = "tslint-internal";

	/** Default ruleset for TSLint. */
	private static final String DEFAULT_RULESET = "ruleset.json";

	/**
	 * Only .ts and .tsx content is handed over; the set goes to the base class together with the
	 * partition name.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts",
			"tsx");

	/** The settings of the TSLint executor. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The TSLint config file to be used.", optional = true)
	public String settingsFile = null;

	/** TS Lint Path. */
	@ASolmeRioFieldParameter(parameter = "ts-lint-path", attribute = "file", description = "The TSLint executable to be used.", optional = true)
	public String tslintExecutablePath = null;

	/** Constructor. */
	public TSLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** Get command. */
	private List<String> getCommand() {
		List<String> command = new ArrayList<>();
		command.add(getExecutablePath(tslintExecutablePath, "tslint", getLogger()));
		command.add("--project");
		// This relative project file is resolved against the working directory set in execute,
		// which is the temp directory where createTemporaryFiles writes it, so the command only
		// works after those files exist.
		command.add("tslintconfig.json");
		// --force keeps TSLint's exit code zero when lint errors are reported.
		command.add("--force");
		command.add("--format");
		command.add("checkstyle");
		command.add("--config");
		String config;
		// A settings file accepted by the base class check is passed as given; otherwise the
		// bundled ruleset is copied to a temp file and its absolute path is passed.
		if (checkSettingsFile(settingsFile, getLogger())) {
			config = settingsFile;
		} else {
			Resource configResource = Resource.of(TSLintFindingsSynchronizer.class, DEFAULT_RULESET);
			try {
				config = configResource.getAsTmpFile().getAbsolutePath();
			} catch (IOException ex) {
				// getCommand declares no checked exceptions, so the failed copy is rethrown as a
				// ResourceException.
				throw ResourceException.newLoadFailed(configResource, ex);
			}
		}

		command.add(config);
		return command;
	}

	/** Execute TS Lint. */
	private String execute(File tempDirectory) throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand());
		builder.directory(tempDirectory);
		return ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout();
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("tslintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements);

			// With no input files TSLint is not started; the finally block still removes the
			// directory.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			String xml = execute(tempDirectory);

			// removes temp path from the checkstyle XML report
			String tempDirectoryPath = tempDirectory.getCanonicalPath().replaceAll("\\\\", "/");
			// Backslashes were turned into slashes first, so a temp path C:\tmp\x becomes C:/tmp/x
			// and the report entry C:/tmp/x/src/a.ts becomes src/a.ts; including the trailing
			// slash leaves no leading separator.
			xml = xml.replace(tempDirectoryPath + "/", "");

			return Optional.of(xml);
		} catch (SolmeRioException e) {
			// A version below 4 replaces the original error with an update message; otherwise the
			// original exception propagates.
			checkTSLintVersion();
			throw e;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		TSLintReportReader reportReader = new TSLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(reportContent);
	}

	/**
	 * TSLint does not support outputting of findings for large version gaps up to version 4 in xml format. Therefore
	 * the version needs to be checked, in case TSLint fails to produce curated error messages.
	 */
	private void checkTSLintVersion() throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand().get(0), "-v");
		String version = ProcessUtils.executeOrThrow(builder, null, -1, SolmeRioException::new).getStdout().trim();
		// Only the first character is read, so "3.15.1" gives 3 and fails, while "5.20.1" gives 5
		// and passes.
		if (Character.getNumericValue(version.charAt(0)) < 4) {
			throw new SolmeRioException(
					"Outdated TSLint version (" + version + ")! Please update to a version >= tslint@4.0.0.");
		}
	}

	/** Creates and writes the input files to the temporary directory. */
	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws IOException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();
		// Written beside the sources under the name getCommand passes to --project, as JSON such
		// as {"files":["src/a.ts"]}.
		File configFile = new File(tempDirectory, "tslintconfig.json");
		ObjectNode config = JsonNodeFactory.instance.objectNode();
		ArrayNode list = JsonNodeFactory.instance.arrayNode();

		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			File file = new File(tempDirectory, tokenElementInfo.getUniformPath());
			// Uniform paths may contain directories, so parent directories are created before
			// writing.
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());
			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
			list.add(relativePath);
		}
		config.set("files", list);
		FileSystemUtils.mkdirs(configFile.getParentFile());
		FileSystemUtils.writeFileUTF8(configFile, config.toString());

		return relativeFilePaths;
	}
}
