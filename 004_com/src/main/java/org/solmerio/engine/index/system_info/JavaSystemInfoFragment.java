package org.solmerio.engine.index.system_info;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Java version and VM information. Assumed to be static.
 */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	/** Version used for serialization */
	private static final long serialVersionUID = 1;

	/** Name of the JVM implementation, e.g. "Java HotSpot 64-Bit Server VM". */
	private final String description;

	/** JVM version, e.g. "1.8.0_171". */
	private final String version;

	/** Home directory of the JVM. */
	private final String javaHome;

	/** JVM command line parameters, e.g. "-Xmx1024m". */
	private final String vmArguments;

	/** The JVM user's name. */
	private final String userName;

	/** The JVM working directory. */
	private final String workingDirectory;

	/** The default character set. */
	private final String defaultCharset;

	/** Constructor, collects the information from the running JVM. */
	public JavaSystemInfoFragment() {
		// All values are read once here and never refreshed, which matches the interval from
		// getUpdateIntervalMillis.
		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();
		version = System.getProperty("java.version");
		javaHome = System.getProperty("java.home");
		// Only JVM input arguments are joined, with ", ", for example "-Xmx1024m, -Dx=y".
		// Arguments passed to the main method are not included.
		vmArguments = StringUtils.concat(ManagementFactory.getRuntimeMXBean().getInputArguments(), ", ");
		userName = System.getProperty("user.name");
		workingDirectory = System.getProperty("user.dir");
		// This records the charset name, for example "UTF-8", rather than the Charset object.
		defaultCharset = Charset.defaultCharset().name();
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Java VM";
	}

	/** {@inheritDoc} */
	@Override
	public long getUpdateIntervalMillis() {
		// Long.MAX_VALUE means the data is in practice never updated, because it is assumed not to
		// change while the JVM runs.
		return Long.MAX_VALUE;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Every entry uses the string constructor, so getNumericValue is empty for all of them.
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("JVM version", version));
		result.add(new SystemInfoEntry("JVM name", description));
		result.add(new SystemInfoEntry("Installation directory", javaHome));
		result.add(new SystemInfoEntry("JVM arguments", vmArguments));
		result.add(new SystemInfoEntry("User name", userName));
		result.add(new SystemInfoEntry("JVM working directory", workingDirectory));
		result.add(new SystemInfoEntry("Default charset", defaultCharset));
		return result;
	}

	/** Returns the name and version of the JVM, e.g. for messages about the Java in use. */
	public String toJavaInfo() {
		return description + " (Java " + version + ")";
	}

	/** Returns the name and version of the JVM. */
	public String getJvmNameAndVersion() {
		return toJavaInfo();
	}

}
