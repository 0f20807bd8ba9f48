package com.melnevo.ui.build.module;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A compiled JavaScript to be built: its name and the Closure namespaces that are its entry points. Only the files
 * needed by the entry points are compiled into the script.
 */
public class JavaScriptCompilation {

	/** The name of the script (without extension). */
	private final String scriptName;

	/** The Closure namespaces of the entry points. */
	private final Set<String> entryPoints;

	/** Constructor. */
	public JavaScriptCompilation(String scriptName, Collection<String> entryPoints) {
		this.scriptName = scriptName;
		this.entryPoints = Collections.unmodifiableSet(new LinkedHashSet<>(entryPoints));
	}

	/** Constructor for a script with a main entry point and optional further entry points. */
	public JavaScriptCompilation(String scriptName, String mainEntryPoint, String... furtherEntryPoints) {
		this(scriptName, createEntryPoints(mainEntryPoint, furtherEntryPoints));
	}

	/** Joins the main and the further entry points. */
	private static Set<String> createEntryPoints(String mainEntryPoint, String[] furtherEntryPoints) {
		Set<String> entryPoints = new LinkedHashSet<>();
		entryPoints.add(mainEntryPoint);
		entryPoints.addAll(Arrays.asList(furtherEntryPoints));
		return entryPoints;
	}

	/** @see #scriptName */
	public String getScriptName() {
		return scriptName;
	}

	/** @see #entryPoints */
	public Set<String> getEntryPoints() {
		return entryPoints;
	}
}
