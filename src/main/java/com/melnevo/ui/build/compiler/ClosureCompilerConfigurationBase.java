package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroup;

import java.io.File;
import java.util.Collection;

/** Base class for the configurations of the Closure compiler, one per JavaScript build mode. */
public abstract class ClosureCompilerConfigurationBase {

	/** Whether the compiled code is instrumented for collecting test coverage. */
	private final boolean instrumentForCoverage;

	/** Folder into which reports of the compilation (warnings and errors) are written. */
	private final File reportFolder;

	/** The compilation level. */
	private final CompilationLevel compilationLevel;

	/** The options currently being initialized by {@link #createCompilerOptions()}. */
	private CompilerOptions optionsInInitialization;

	/** Constructor. */
	protected ClosureCompilerConfigurationBase(boolean instrumentForCoverage, File reportFolder,
			CompilationLevel compilationLevel) {
		this.instrumentForCoverage = instrumentForCoverage;
		this.reportFolder = reportFolder;
		this.compilationLevel = compilationLevel;
	}

	/** Creates new compiler options for this configuration. */
	public synchronized CompilerOptions createCompilerOptions() {
		CompilerOptions compilerOptions = new CompilerOptions();
		compilationLevel.setOptionsForCompilationLevel(compilerOptions);
		compilerOptions.setEnvironment(CompilerOptions.Environment.BROWSER);
		compilerOptions.setInstrumentForCoverage(instrumentForCoverage);
		optionsInInitialization = compilerOptions;
		try {
			initCustomCompilerOptions(compilerOptions);
		} finally {
			optionsInInitialization = null;
		}
		return compilerOptions;
	}

	/** Sets the options specific to this configuration. */
	protected abstract void initCustomCompilerOptions(CompilerOptions compilerOptions);

	/**
	 * Sets the given check level for all given diagnostic groups. May only be called during
	 * {@link #initCustomCompilerOptions(CompilerOptions)}.
	 */
	protected void setCheckLevelForAll(Collection<DiagnosticGroup> groups, CheckLevel level) {
		for (DiagnosticGroup group : groups) {
			optionsInInitialization.setWarningLevel(group, level);
		}
	}

	/** @see #instrumentForCoverage */
	public boolean isInstrumentForCoverage() {
		return instrumentForCoverage;
	}

	/** @see #reportFolder */
	public File getReportFolder() {
		return reportFolder;
	}

	/** @see #compilationLevel */
	public CompilationLevel getCompilationLevel() {
		return compilationLevel;
	}

	/**
	 * Returns a string that identifies this configuration. It is part of the checksum of a compilation, so that
	 * changing the configuration leads to a new compilation.
	 */
	public String getIdentifier() {
		return getClass().getName() + ":" + compilationLevel + ":" + instrumentForCoverage;
	}
}
