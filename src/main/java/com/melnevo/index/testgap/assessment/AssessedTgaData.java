package com.melnevo.index.testgap.assessment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

/** Test gap data of a set of methods, each assessed relative to a baseline (see {@link TgaAssessor}). */
public class AssessedTgaData {

	/** The assessed methods. */
	private final List<AssessedMethodData> methods;

	/** Constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = new ArrayList<>(methods);
	}

	/** Returns the assessed methods as a new (modifiable) list. */
	public List<AssessedMethodData> getMethods() {
		return new ArrayList<>(methods);
	}

	/** The assessment of one method. */
	public static class AssessedMethodData {

		/** Orders by the uniform path of the method. */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR = Comparator
				.comparing(method -> method.getLocation().getUniformPath());

		/** Orders by the name of the method. */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR = Comparator
				.comparing(AssessedMethodData::getMethodName, Comparator.nullsFirst(Comparator.naturalOrder()));

		/** The location of the method. */
		private final MethodLocation location;

		/** The name of the method. */
		private final String methodName;

		/** The assessment of the method. */
		private final ETgaAssessment assessment;

		/** The test gap state shown for the method. */
		private final ETestGapState testGapState;

		/** Constructor. */
		public AssessedMethodData(MethodLocation location, String methodName, ETgaAssessment assessment,
				ETestGapState testGapState) {
			this.location = location;
			this.methodName = methodName;
			this.assessment = assessment;
			this.testGapState = testGapState;
		}

		/** Returns the location of the method. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the name of the method. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the assessment of the method. */
		public ETgaAssessment getAssessment() {
			return assessment;
		}

		/** Returns the test gap state shown for the method. */
		public ETestGapState getTestGapState() {
			return testGapState;
		}
	}
}
