package org.solmerio.engine.dotnet.stylecop;

/**
 * Manages the StyleCop analysis for C#. Its package also holds the resources of the StyleCop executor (the
 * directory {@value #EXECUTOR_RESOURCE_DIRECTORY}), which are looked up relative to this class.
 */
public class StyleCopRuleManager {

	/** The name of the resource directory holding the StyleCop executor. */
	public static final String EXECUTOR_RESOURCE_DIRECTORY = "stylecop-executor";
}
