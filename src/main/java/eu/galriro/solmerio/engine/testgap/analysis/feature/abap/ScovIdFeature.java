package eu.galriro.solmerio.engine.testgap.analysis.feature.abap;

import java.io.Serializable;

/**
 * Identifies an ABAP method in SCOV coverage data by its method key.
 */
public class ScovIdFeature implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The method key. */
	private final String methodKey;

	/** Constructor. */
	public ScovIdFeature(String methodKey) {
		this.methodKey = methodKey;
	}

	/** Returns the method key. */
	public String getMethodKey() {
		return methodKey;
	}

	/** Compares the method keys. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ScovIdFeature && methodKey.equals(((ScovIdFeature) other).methodKey);
	}

	/** Hashes the method key. */
	@Override
	public int hashCode() {
		return methodKey.hashCode();
	}

	/** Returns the method key. */
	@Override
	public String toString() {
		return methodKey;
	}
}
