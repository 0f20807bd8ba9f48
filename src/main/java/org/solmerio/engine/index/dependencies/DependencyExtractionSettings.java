package org.solmerio.engine.index.dependencies;

/** Settings that control which dependencies an {@link IDependencyExtractor} reports. */
public class DependencyExtractionSettings {

	/** Whether dependencies to types that are not known in the project (third-party types) are reported. */
	public final boolean includeThirdPartyDependencies;

	/**
	 * Whether, in a chain of calls (e.g. <code>a->b( )->c( )</code>), dependencies to the intermediary return types
	 * are reported, too.
	 */
	public final boolean includeIntermediaryTypesInCallChain;

	/** Constructor. */
	public DependencyExtractionSettings(boolean includeThirdPartyDependencies,
			boolean includeIntermediaryTypesInCallChain) {
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		this.includeIntermediaryTypesInCallChain = includeIntermediaryTypesInCallChain;
	}
}
