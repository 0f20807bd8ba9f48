package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.commons.util.NativeLibUtil;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This processor executes the StyleCopExecutor command line tool for the files
 * in the given scope.
 * 
 * 
 */
@ASolmeRioProcessor(description = "This processor executes the StyleCopExecutor command line tool.")
public class StyleCopExecutor extends DotnetExecutorBase {

	/** Special symbol for specifying temporary directory as output */
	public static final String TMPDIR_VALUE = "<tmp-dir>";

	/**
	 * Input elements representing the C# files that should be analyzed by
	 * StyleCop.
	 */
	private final List<TokenElementInfo> input;

	/** The settings file to be used. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** File extractor used to extract the scope to the disk */
	@ASolmeRioFieldParameter(parameter = "file-extractor", attribute = "ref", description = "File extractor used to extract the scope if it is in a "
			+ "non-readable location.")
	public FileToDiskWriter extractor;

	/** Constructor. */
	public StyleCopExecutor(List<TokenElementInfo> input) {
		this.input = input;
	}

	/** Add output parameter */
	@ASolmeRioParameter(name = "output", minOccurrences = 1, maxOccurrences = 1, description = "Output where the reports are written to.")
	public void addOutputParameters(
			@ASolmeRioAttribute(name = "filename", description = "The output filename template") String filename,
			@ASolmeRioAttribute(name = "dir", defaultValue = TMPDIR_VALUE, description = "The output directory. Default is to use SolmeRio's temporary directory.") String dirName) {
		// Only the exact default "<tmp-dir>" selects the processor's temp directory, and that path
		// is canonical. Any other dir is used as given, e.g. "out" with "r.xml" gives "out/r.xml".
		if (TMPDIR_VALUE.equals(dirName)) {
			outputFile = getProcessorInfo().getTempFile("", filename).getCanonicalPath();
		} else {
			outputFile = new File(dirName, filename).getPath();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String process() throws SolmeRioException {
		// The natives are extracted on every call and the executable is set before analyzeFiles,
		// because execute runs whatever executable is set at that point.
		File styleCopNatives = NativeLibUtil.extractNativeLibs(StyleCopRuleManager.class, "stylecop-executor");
		setExecutable(new File(styleCopNatives, "StyleCopExecutor.exe").getAbsolutePath());

		try {
			return analyzeFiles();
		} catch (IOException e) {
			throw new SolmeRioException("Could not execute process: " + e.getMessage(), e);
		}
	}

	/**
	 * Execute the StyleCopExecutor on the given file listing and return the output
	 * 
	 * @throws IOException
	 *             if the stylecop execution fails
	 * @throws SolmeRioException
	 *             if the settings file is not readable
	 */
	protected String analyzeFiles() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<String>();

		// The settings file is optional. If one is given but is not a readable file, the run fails
		// before the tool starts.
		if (settingsFile != null) {
			getLogger().info("Using settings file: " + settingsFile);
			CanonicalFile settings = new CanonicalFile(settingsFile);
			if (!settings.isReadableFile()) {
				throw new SolmeRioException(
						"StyleCop settings file " + settings.getCanonicalPath() + " is not a readable file.");
			}
			arguments.add("-s");
			arguments.add(settings.getCanonicalPath());
		} else {
			getLogger().info("No settings file specified");
		}

		// outputFile is always set, because the output parameter must occur exactly once.
		CanonicalFile outFile = new CanonicalFile(outputFile);
		arguments.add("-o");
		arguments.add(outFile.getCanonicalPath());

		// The sources are passed as a listing file rather than one argument each. A full command
		// is e.g. "-s <settings> -o <report> -l <sources.lst>".
		arguments.add("-l");
		CanonicalFile sources = writeFilesListing();
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// The result is the report read back as UTF-8 from the -o path, so a run that writes no
		// report fails here with IOException.
		return FileSystemUtils.readFileUTF8(outFile);
	}

	/** Write all files and their contents to the disk */
	private CanonicalFile writeFilesListing() throws IOException {
		// Source texts come from the input elements, not from disk. The listing holds the names
		// returned by the extractor, one per line; empty input gives an empty listing.
		PairList<String, String> uniformPathsAndContents = new PairList<String, String>();
		for (TokenElementInfo element : input) {
			uniformPathsAndContents.add(element.getUniformPath(), element.getText());
		}
		List<String> fileNames = extractor.writeFilesToTemporaryLocation(uniformPathsAndContents);

		getLogger().info("Analyzing " + fileNames.size() + " source files with stylecop");
		CanonicalFile sources = getProcessorInfo().getTempFile("sources", ".lst");
		FileSystemUtils.writeLines(sources, fileNames);
		return sources;
	}
}
