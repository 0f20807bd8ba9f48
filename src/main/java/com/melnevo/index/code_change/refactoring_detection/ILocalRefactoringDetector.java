package com.melnevo.index.code_change.refactoring_detection;

/**
 * Decides for the current position of a pair of changed token sequences whether the change is a refactoring (which
 * does not change the behavior) or a real change.
 */
public interface ILocalRefactoringDetector {

	/** Examines the tokens at the current position of the given iterator and returns the decision. */
	ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator);
}
