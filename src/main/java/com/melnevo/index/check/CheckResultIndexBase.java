package com.melnevo.index.check;

import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class of check result indexes whose keys are strings made of the phase name and the uniform path, e.g.
 * {@code PhaseName#path/to/File.java}.
 */
public abstract class CheckResultIndexBase extends CheckPhaseResultIndexBase {

	/** Separates phase name and key part in the keys. */
	private static final String KEY_SEPARATOR = "#";

	/** Constructor. */
	protected CheckResultIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key of the given key part (e.g. uniform path) of the phase with the given (simple class) name. */
	protected static String makeKey(String phase, String keyPart) {
		return phase + KEY_SEPARATOR + keyPart;
	}

	/** The key parts are part of string keys and are never abbreviated. */
	@Override
	protected boolean abbreviateKeyPart() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] makeStoreKey(String phase, String keyPart) {
		return makeKey(phase, keyPart).getBytes(StandardCharsets.UTF_8);
	}
}
