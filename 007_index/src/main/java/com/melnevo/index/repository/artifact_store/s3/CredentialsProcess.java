package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.authenticate.aws.AwsCredentialProcessVariableDefinition;
import com.melnevo.core.authenticate.aws.AwsCredentialsProcessDefinition;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the external credentials process based on environment variables and the base command.
 */
public class CredentialsProcess {
	/** The system command which is needed to get the credentials. */
	private final String baseCommand;

	/** Environment variables for the credential process command. */
	private final UnmodifiableMap<String, String> environmentVariables;

	/**
	 * This pattern is used to search for double quotes where we add <code>\</code> in front of them.
	 */
	private final Pattern quoteEscapePattern;

	/**
	 * Creates an instance of {@link CredentialsProcess} with base command and all necessary environment variables.
	 */
	private CredentialsProcess(String baseCommand, UnmodifiableMap<String, String> environmentVariables) {
		// Compiled once per instance and reused for every variable value.
		this.quoteEscapePattern = Pattern.compile("\"");
		this.baseCommand = baseCommand;
		this.environmentVariables = environmentVariables;
	}

	/**
	 * Retrieves {@link CredentialsProcess} information from {@link ServerOptionIndex} if there is a credentials
	 * process defined. Otherwise, it returns {@link Optional#empty()}
	 */
	public static Optional<CredentialsProcess> retrieve(ServerOptionIndex serverOptionIndex) throws StorageException {
		// If the option is missing, or its command is empty, there is no credentials process.
		AwsCredentialsProcessDefinition credentialsProcessDefinition = ServerOptionRegistry.getInstance()
				.getServerOption(
						"aws.credentials.process.definition",
						AwsCredentialsProcessDefinition.class,
						serverOptionIndex);
		if (credentialsProcessDefinition == null) {
			return Optional.empty();
		}
		String baseCommand = credentialsProcessDefinition.command;
		if (StringUtils.isEmpty(baseCommand)) {
			return Optional.empty();
		}

		// Collectors.toMap throws IllegalStateException if two variables share a name, so variable
		// names must be unique.
		Map<String, String> environmentVariablesMap = ServerOptionRegistry.getServerMultiOptionAll(
						"aws.credentials.process.variable",
						serverOptionIndex).values().stream().map(o -> (AwsCredentialProcessVariableDefinition) o)
				.collect(Collectors.toMap(variableDefinition -> variableDefinition.name,
						variableDefinition -> variableDefinition.value));

		return Optional.of(new CredentialsProcess(baseCommand, new UnmodifiableMap(environmentVariablesMap)));
	}

	/**
	 * Creates a credentials process aws command based on {@link CredentialsProcess#baseCommand} with all necessary
	 * environment variables.
	 */
	public String createCommand() {
		// Builds NAME="value" pairs separated by spaces and puts them in front of the command. For
		// example, variable A with value x"y and command cred gives: A="x\"y" cred. The order of
		// the variables follows the map's iteration order.
		String variableString = environmentVariables.entrySet().stream()
				// Escaping all occurrences of double quotes in variable values
				// so we don't mess up the process command while executing it.
				.map(entry -> String.format("%s=\"%s\"", entry.getKey(), escapeQuotes(entry.getValue())))
				.collect(Collectors.joining(" "));
		return String.format("%s %s", variableString, baseCommand);
	}

	/**
	 * A Method which adds double quotes escaping in front of all double quotes currently existing in the input string.
	 */
	private String escapeQuotes(String value) {
		// The replacement string is a literal backslash followed by a quote, so a"b becomes a\"b.
		return quoteEscapePattern.matcher(value).replaceAll("\\\\\"");
	}
}
