package com.melnevo.ui.build;

import com.melnevo.ui.build.CompilationPathParameters;
import com.melnevo.ui.build.JavaScriptManager;
import com.melnevo.ui.build.compiler.CompilationException;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * A compiler for our JavaScript code that can be run standalone from the
 * command line.
 */
public class JavaScriptStandaloneCompiler extends CommandLineBase {

	/** The name of the folder that contains the compiled JavaScript code. */
	public static final String JAVASCRIPT_DIRECTORY_NAME = "js-cache";

	/** The name of the folder that contains all auto-generated typedef files. */
	public static final String GENERATED_FILES_FOLDER_NAME = "generated-typedefs";

	/** The name of the folder that contains all our JavaScript code. */
	private static final String JAVASCRIPT_SOURCES_FOLDER_NAME = "src-js";

	/** Location of the resources folder. */
	private static final String RESOURCES_LOCATION = "resources";

	/** the logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Properties that override those in the compile.properties file. */
	private final Properties overrideProperties = new Properties();

	/**
	 * Splits on the first "=" only, so values may contain "=": "a=b=c" sets key "a" to "b=c".
	 * Input without "=" is rejected. A repeated key keeps the last value.
	 */
	@Option(shortName = 'p', longName = "properties", description = "Allows to set properties that override those in the compile.properties file. The format is key=value")
	public void setProperties(String value) {
		String[] split = value.split("=", 2);
		if (split.length != 2) {
			throw new IllegalArgumentException("Expected = sign in property.");
		}
		overrideProperties.put(split[0], split[1]);
	}

	/** Main. */
	public static void main(String[] args) {
		DriverUtils.initLogger();
		JavaScriptStandaloneCompiler compiler = new JavaScriptStandaloneCompiler();
		compiler.initFromCommandLine(args);
		compiler.run();
	}

	/** Runs the compiler and exits with 0 on success and 1 on failure. */
	@Override
	protected void run() {
		// All paths are resolved against the working directory, so the tool must be started from
		// the folder that holds src-js and resources.
		String location = new File("").getAbsolutePath();
		// The generated typedefs and the js-cache output both sit inside the resources folder.
		CompilationPathParameters parameters = new CompilationPathParameters(
				new File(location, JAVASCRIPT_SOURCES_FOLDER_NAME),
				new File(new File(location, RESOURCES_LOCATION), GENERATED_FILES_FOLDER_NAME),
				new File(location, RESOURCES_LOCATION), new File(new File(location, RESOURCES_LOCATION),
						JAVASCRIPT_DIRECTORY_NAME));

		JavaScriptManager javaScriptManager = new JavaScriptManager(parameters);
		try {
			javaScriptManager.configureFromProperties(overrideProperties);
			javaScriptManager.runCompiler();
			LOGGER.info("Compilation successful.");
			// The exit code is the only result a calling build sees: 0 for success, 1 for failure.
			System.exit(0);
		} catch (InterruptedException | ExecutionException | SolmeRioException e) {
			// Only a CompilationException cause counts as ordinary compile errors and is logged
			// without a stack trace. Any other failure is logged with the full exception.
			if (!(e.getCause() instanceof CompilationException)) {
				LOGGER.error("JavaScript compilation failed badly.", e);
			} else {
				LOGGER.error("Compilation produced errors.");
			}
			System.exit(1);
		}
	}
}
