package com.melnevo.index.testgap.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.melnevo.index.testgap.MethodLocation;

/**
 * The raw test gap data of a set of methods: for each method when it was last changed and last tested, before it is
 * assessed against a baseline.
 */
public class UnassessedTestGapData {

	/** The data of the methods. */
	private final List<UnassessedMethodData> methods;

	/** Constructor. */
	public UnassessedTestGapData(List<UnassessedMethodData> methods) {
		this.methods = new ArrayList<>(methods);
	}

	/** Returns the data of the methods. */
	public List<UnassessedMethodData> getMethods() {
		return Collections.unmodifiableList(methods);
	}

	/** The raw test gap data of one method. */
	public static class UnassessedMethodData {

		/** The timestamp used as last test timestamp of methods that were never tested. */
		public static final long NEVER_TESTED = -1;

		/** The location of the method. */
		private final MethodLocation location;

		/** The name of the method. */
		private final String methodName;

		/** The timestamp of the last change of the method's code. */
		private final long lastChangeTimestamp;

		/** The timestamp of the last test of the method ({@link #NEVER_TESTED} if never tested). */
		private final long lastTestTimestamp;

		/** Whether the last change added the method (rather than modifying an existing one). */
		private final boolean addedByLastChange;

		/** Whether the method counts as executed because of cross annotation from other projects. */
		private final boolean executedByCrossAnnotation;

		/** Constructor. */
		public UnassessedMethodData(MethodLocation location, String methodName, long lastChangeTimestamp,
				long lastTestTimestamp, boolean addedByLastChange, boolean executedByCrossAnnotation) {
			this.location = location;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.addedByLastChange = addedByLastChange;
			this.executedByCrossAnnotation = executedByCrossAnnotation;
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the name of the method. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the timestamp of the last change of the method's code. */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the timestamp of the last test of the method ({@link #NEVER_TESTED} if never tested). */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/** Returns whether the last change added the method (rather than modifying an existing one). */
		public boolean isAddedByLastChange() {
			return addedByLastChange;
		}

		/** Returns whether the method counts as executed because of cross annotation from other projects. */
		public boolean isExecutedByCrossAnnotation() {
			return executedByCrossAnnotation;
		}
	}
}
