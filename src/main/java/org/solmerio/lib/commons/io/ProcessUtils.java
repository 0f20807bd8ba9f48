package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** Runs external processes and collects their output. */
public class ProcessUtils {

	/** The result of running a process. */
	public static class ExecutionResult {

		/** The standard output. */
		private final String stdout;

		/** The standard error output. */
		private final String stderr;

		/** The exit code, or -1 if the process was stopped. */
		private final int returnCode;

		/** Whether the process was stopped because of the timeout or an interrupt. */
		private final boolean terminatedByTimeoutOrInterruption;

		/** Constructor. */
		private ExecutionResult(String stdout, String stderr, int returnCode,
				boolean terminatedByTimeoutOrInterruption) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
			this.terminatedByTimeoutOrInterruption = terminatedByTimeoutOrInterruption;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the standard error output. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the exit code, or -1 if the process was stopped. */
		public int getReturnCode() {
			return returnCode;
		}

		/** Returns whether the process was stopped because of the timeout or an interrupt. */
		public boolean terminatedByTimeoutOrInterruption() {
			return terminatedByTimeoutOrInterruption;
		}
	}

	/**
	 * Runs the process, writes the input (if not null) to it and waits for it to end, at most the
	 * timeout in seconds (no limit if not positive); a process that takes longer is destroyed. If
	 * collectOutput is false, the output is read but not kept.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, String input, int timeoutSeconds,
			boolean collectOutput) throws IOException {
		Process process = builder.start();
		StreamCollector stdout = new StreamCollector(process.getInputStream(), collectOutput);
		StreamCollector stderr = new StreamCollector(process.getErrorStream(), collectOutput);
		stdout.start();
		stderr.start();
		Thread inputWriter = new Thread(() -> {
			try (OutputStream processInput = process.getOutputStream()) {
				if (input != null) {
					processInput.write(input.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the process closed its input early or was destroyed
			}
		});
		inputWriter.setDaemon(true);
		inputWriter.start();

		boolean terminated = false;
		try {
			if (timeoutSeconds > 0) {
				if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					terminated = true;
				}
			} else {
				process.waitFor();
			}
			stdout.join();
			stderr.join();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			terminated = true;
		}
		int returnCode = terminated ? -1 : process.exitValue();
		return new ExecutionResult(stdout.getContent(), stderr.getContent(), returnCode, terminated);
	}

	/**
	 * Runs the process like {@link #execute(ProcessBuilder, String, int, boolean)} and throws the
	 * exception that the factory creates from a message if it can not be run, is stopped or exits
	 * with a code other than 0.
	 */
	public static <X extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, String input,
			int timeoutSeconds, Function<String, X> exceptionFactory) throws X {
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds, true);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not run " + builder.command() + ": " + e.getMessage());
		}
		if (result.terminatedByTimeoutOrInterruption()) {
			throw exceptionFactory.apply("Process " + builder.command() + " was stopped after the timeout");
		}
		if (result.getReturnCode() != 0) {
			throw exceptionFactory.apply("Process " + builder.command() + " ended with code "
					+ result.getReturnCode() + ": " + result.getStderr());
		}
		return result;
	}

	/** Reads a stream of a process in its own thread. */
	private static class StreamCollector extends Thread {

		/** The stream. */
		private final InputStream stream;

		/** Whether the content is kept. */
		private final boolean keep;

		/** The content read. */
		private final ByteArrayOutputStream content = new ByteArrayOutputStream();

		/** Constructor. */
		private StreamCollector(InputStream stream, boolean keep) {
			this.stream = stream;
			this.keep = keep;
			setDaemon(true);
		}

		/** Reads the stream to its end. */
		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				int read;
				while ((read = stream.read(buffer)) >= 0) {
					if (keep) {
						synchronized (content) {
							content.write(buffer, 0, read);
						}
					}
				}
			} catch (IOException e) {
				// the process ended or was destroyed; what was read so far is kept
			}
		}

		/** Returns the content read so far as UTF-8 text. */
		private String getContent() {
			synchronized (content) {
				return new String(content.toByteArray(), StandardCharsets.UTF_8);
			}
		}
	}
}
