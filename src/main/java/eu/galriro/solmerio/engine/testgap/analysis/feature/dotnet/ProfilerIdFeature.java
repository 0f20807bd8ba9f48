package eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a .NET method as the profiler sees it: by the name of its assembly and its metadata token.
 */
public class ProfilerIdFeature implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the assembly. */
	private final String assemblyName;

	/** The metadata token of the method. */
	private final String methodToken;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, String methodToken) {
		this.assemblyName = assemblyName;
		this.methodToken = methodToken;
	}

	/** Returns the name of the assembly. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the metadata token of the method. */
	public String getMethodToken() {
		return methodToken;
	}

	/** Compares assembly and token. */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProfilerIdFeature)) {
			return false;
		}
		ProfilerIdFeature feature = (ProfilerIdFeature) other;
		return assemblyName.equals(feature.assemblyName) && methodToken.equals(feature.methodToken);
	}

	/** Hashes assembly and token. */
	@Override
	public int hashCode() {
		return Objects.hash(assemblyName, methodToken);
	}

	/** Returns assembly and token. */
	@Override
	public String toString() {
		return assemblyName + ":" + methodToken;
	}
}
