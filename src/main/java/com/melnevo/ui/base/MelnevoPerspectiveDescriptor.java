package com.melnevo.ui.base;

import java.util.function.Predicate;

import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * Describes a perspective (a page) of the web UI: its HTML page, the JavaScript class that implements it and which
 * users may see it. Serialized to the UI (without the visibility check).
 */
public class MelnevoPerspectiveDescriptor {

	/** The name of the literal of the perspective enum. */
	private final String enumLiteral;

	/** The name of the HTML page (without extension), e.g. "code" for code.html. */
	private final String page;

	/** The name shown in the UI. */
	private final String readableName;

	/** The JavaScript class that implements the perspective. */
	private final String javaScriptEntryPoint;

	/** Decides whether a user with the given permissions sees the perspective. Not serialized. */
	private final transient Predicate<ServicePermissions> visibilityCheck;

	/** Constructor. */
	public MelnevoPerspectiveDescriptor(String enumLiteral, String page, String readableName,
			String javaScriptEntryPoint, Predicate<ServicePermissions> visibilityCheck) {
		this.enumLiteral = enumLiteral;
		this.page = page;
		this.readableName = readableName;
		this.javaScriptEntryPoint = javaScriptEntryPoint;
		this.visibilityCheck = visibilityCheck;
	}

	/** @see #enumLiteral */
	public String getEnumLiteral() {
		return enumLiteral;
	}

	/** @see #page */
	public String getPage() {
		return page;
	}

	/** @see #readableName */
	public String getReadableName() {
		return readableName;
	}

	/** @see #javaScriptEntryPoint */
	public String getJavaScriptEntryPoint() {
		return javaScriptEntryPoint;
	}

	/** Returns whether a user with the given permissions may see the perspective. */
	public boolean isUserVisible(ServicePermissions permissions) {
		return visibilityCheck.test(permissions);
	}
}
