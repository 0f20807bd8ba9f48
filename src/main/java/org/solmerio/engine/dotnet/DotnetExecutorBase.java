package org.solmerio.engine.dotnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for processors that run a .NET executable. On systems other than Windows the executable is run with
 * Mono.
 */
public abstract class DotnetExecutorBase extends SolmeRioProcessorBase {

	/** The command that runs .NET executables on systems other than Windows. */
	private static final String MONO_COMMAND = "mono";

	/** The path of the output file of the executable. */
	protected String outputFile;

	/** The path of the executable. */
	private String executable;

	/** Sets the path of the executable. */
	protected void setExecutable(String executable) {
		this.executable = executable;
	}

	/**
	 * Runs the executable with the given arguments and waits for it. Its output is logged.
	 * 
	 * @throws SolmeRioException
	 *             if no executable is set or it exits with an error code.
	 */
	protected void execute(List<String> arguments) throws IOException, SolmeRioException {
		if (executable == null) {
			throw new SolmeRioException("No .NET executable set.");
		}
		List<String> command = new ArrayList<>();
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
			command.add(MONO_COMMAND);
		}
		command.add(executable);
		command.addAll(arguments);

		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
				getLogger().debug(line);
			}
		}
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new SolmeRioException("Interrupted while running " + executable, e);
		}
		if (exitCode != 0) {
			throw new SolmeRioException(
					"Execution of " + executable + " failed with exit code " + exitCode + ":\n" + output);
		}
	}
}
