package com.melnevo.core.authenticate.aws;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

/** Server option naming the command that supplies AWS credentials (the AWS "credential_process"). */
public class AwsCredentialsProcessDefinition implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The command to run. */
	@JsonProperty("command")
	@AOptionFieldDescription(description = "The command that prints AWS credentials")
	public String command = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}
}
