/*
 * Gives triggers that process a single external-analysis upload session shared steps for finding
 * their session and recording its outcome. getSession resolves the session from the commit the job
 * was scheduled with and asserts that it exists and is committed. storeProcessingStatus then
 * appends a STORED processing step to that session's status entry, carrying every message
 * collected so far through addStatusMessage. Subclasses report themselves as expensive and as
 * unable to cause scheduling conflicts.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for triggers that work on single external analysis upload sessions
 * (e.g. {@link IntegrateImportedAnalysisResultsTrigger}).
 */
public abstract class SessionBasedExternalAnalysisResultsTriggerBase extends PrivilegedTriggerBase {

    /** Collect status messages for the upload, e.g. warning/error messages. */
    private final List<String> messages = new ArrayList<>();

    /** Add a status message for the upload. */
    protected void addStatusMessage(String message) {
        // Messages accumulate for the lifetime of the trigger instance and are never cleared, so
        // each storeProcessingStatus call attaches every message added so far.
        this.messages.add(message);
    }

    /**
     * Mark the external analysis session as processing succeeded / failed.
     */
    protected void storeProcessingStatus(boolean success, ExternalAnalysisSessionInfo session,
                                         CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex) throws StorageException {
        // The status is looked up by the session's own commit; if none exists, a new one is
        // created directly on actualCommit.
        ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());
        if (status == null) {
            status = new ExternalAnalysisStatusInfo(actualCommit, true, session.getUploadTimestamp());
        } else if (!session.getCommit().equals(actualCommit)) {
            statusIndex.removeStatus(status);
            status.setCommit(actualCommit);
        }

        status.setMessage(session.getMessage());
        // Each call appends one STORED step carrying the given success flag and the collected
        // messages.
        ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
                EExternalAnalysisProcessingStatus.STORED, success);
        step.addMessages(this.messages);
        status.addProcessingStep(step);

        statusIndex.updateStatus(status);
    }

    /** Returns the session of this trigger. */
    protected ExternalAnalysisSessionInfo getSession(ExternalAnalysisImportSessionIndex sessionIndex)
            throws StorageException {

        // prerequisite: session must have been finished/committed
        CommitDescriptor schedulingCommit = this.jobDescriptor.getSchedulingCommit();
        // A missing session id or session info fails an assertion instead of yielding null.
        String sessionId = sessionIndex.getSessionIdByCommit(schedulingCommit);
        CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + schedulingCommit);

        ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
                .orElseThrow(() -> new AssertionError("Could not find session for id " + sessionId));
        // Open sessions are rejected, so the job may only be scheduled after its session has been
        // committed.
        CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
        return session;
    }

    @Override
    public ETriggerCost getExpectedCost() {
        return ETriggerCost.EXPENSIVE;
    }

    @Override
    public boolean canCauseSchedulingConflicts() {
        return false;
    }

}
