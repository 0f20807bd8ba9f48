package com.melnevo.core.authenticate.aws;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Server multi-option defining an environment variable passed to the AWS credentials process. */
public class AwsCredentialProcessVariableDefinition implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the variable. */
	@JsonProperty("name")
	@AOptionFieldDescription(description = "The name of the environment variable")
	public String name = "";

	/** The value of the variable. */
	@JsonProperty("value")
	@AOptionFieldDescription(description = "The value of the environment variable")
	public String value = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(name) || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return "The variable name must consist of letters, digits and underscores";
		}
		return null;
	}
}
