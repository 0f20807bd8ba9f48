package com.melnevo.ui;

import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The perspectives of the web UI. Each perspective is an HTML page (e.g. <code>code.html</code>) whose views are
 * addressed by the fragment, e.g. <code>admin.html#users?username=x</code>.
 */
public enum EMelnevoPerspective {

	/** Dashboards. */
	DASHBOARD("dashboard", "Dashboard", permissions -> true),

	/** Commits and their changes. */
	ACTIVITY("activity", "Activity", permissions -> true),

	/** Findings. */
	FINDINGS("findings", "Findings", permissions -> true),

	/** Metrics. */
	METRICS("metrics", "Metrics", permissions -> true),

	/** Code. */
	CODE("code", "Code", permissions -> true),

	/** Comparison of two commits. */
	DELTA("delta", "Delta", permissions -> true),

	/** Issues. */
	ISSUES("issues", "Issues", permissions -> true),

	/** Test gaps and test impact. */
	TESTS("tests", "Tests", permissions -> true),

	/** Requirements tracing. */
	REQUIREMENTS_TRACING("requirements-tracing", "Requirements Tracing", permissions -> true),

	/** Architectures. */
	ARCHITECTURES("architectures", "Architectures", permissions -> true),

	/** Quality reports. */
	REPORTS("reports", "Reports", ServicePermissions::mayAccessReportsPerspective),

	/** Project configuration. */
	PROJECTS("project", "Projects", ServicePermissions::mayAccessProjectsPerspective),

	/** Administration of users, groups and backups. */
	ADMIN("admin", "Admin", ServicePermissions::mayAccessAdminPerspective),

	/** System status. */
	SYSTEM("system", "System", ServicePermissions::mayViewSystemStatus),

	/** Settings of the current user. */
	USER("user", "User", permissions -> true);

	/** The descriptor of the perspective. */
	private final MelnevoPerspectiveDescriptor perspectiveDescriptor;

	/** Constructor. */
	EMelnevoPerspective(String page, String readableName, Predicate<ServicePermissions> visibilityCheck) {
		String javaScriptEntryPoint = "ts." + page.replace('-', '_') + ".Melnevo"
				+ readableName.replace(" ", "") + "Service";
		this.perspectiveDescriptor = new MelnevoPerspectiveDescriptor(name(), page, readableName,
				javaScriptEntryPoint, visibilityCheck);
	}

	/** @see #perspectiveDescriptor */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		return perspectiveDescriptor;
	}

	/** Returns the simple name of the perspective, which is the name of its page. */
	public String getSimpleName() {
		return perspectiveDescriptor.getPage();
	}

	/** Returns the JavaScript class that implements the perspective. */
	public String getJavaScriptEntryPoint() {
		return perspectiveDescriptor.getJavaScriptEntryPoint();
	}

	/**
	 * Creates a (relative) link to the given view of this perspective with the given arguments, e.g.
	 * <code>admin.html#users?username=x</code>.
	 */
	public String createLink(String view, PairList<String, String> arguments) {
		StringBuilder link = new StringBuilder(perspectiveDescriptor.getPage()).append(".html#").append(view);
		for (int i = 0; i < arguments.size(); i++) {
			if (i == 0) {
				link.append('?');
			} else {
				link.append('&');
			}
			link.append(encode(arguments.getFirst(i))).append('=').append(encode(arguments.getSecond(i)));
		}
		return link.toString();
	}

	/** URL-encodes the given value. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
