package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;

/**
 * Server (multi-)option holding an SSH private key used to access Git
 * repositories. Connectors refer to a key by the id under which it is stored
 * below {@value #OPTION_NAME}.
 */
public class GitPrivateKeyOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "git.privatekey";

	/** The private key (PEM format). */
	@JsonProperty("privateKey")
	@AOptionFieldDescription(description = "The SSH private key (PEM format)")
	public String privateKey = "";
}
