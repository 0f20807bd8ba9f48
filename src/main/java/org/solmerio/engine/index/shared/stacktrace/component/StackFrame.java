package org.solmerio.engine.index.shared.stacktrace.component;

import java.io.Serializable;

/** A frame of a stack trace: the class and method and, if known, the location in the source file. */
public class StackFrame implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The qualified name of the class. */
	private final String className;

	/** The name of the method. */
	private final String methodName;

	/** The location in the source file, or {@code null} if unknown. */
	private final Location location;

	/** Creates a frame. */
	public StackFrame(String className, String methodName, Location location) {
		this.className = className;
		this.methodName = methodName;
		this.location = location;
	}

	/** Returns the qualified name of the class. */
	public String getClassName() {
		return className;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the location in the source file, or {@code null} if unknown. */
	public Location getLocation() {
		return location;
	}

	/** A location in a source file: the file name and the line number. */
	public static class Location implements Serializable {

		/** Version of this class for serialization. */
		private static final long serialVersionUID = 1;

		/** The name of the file (without directory). */
		private final String fileName;

		/** The line number (1-based), or 0 if unknown. */
		private final int lineNumber;

		/** Creates a location. */
		public Location(String fileName, int lineNumber) {
			this.fileName = fileName;
			this.lineNumber = lineNumber;
		}

		/** Returns the file name. */
		public String getFileName() {
			return fileName;
		}

		/** Returns the line number (0 if unknown). */
		public int getLineNumber() {
			return lineNumber;
		}
	}
}
