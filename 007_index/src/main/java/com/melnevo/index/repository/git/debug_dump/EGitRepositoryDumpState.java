package com.melnevo.index.repository.git.debug_dump;

/**
 * Defines the stages at which the state of the Git repository can be recorded for a debug dump.
 */
public enum EGitRepositoryDumpState {
    PRE_SYNCHRONIZE,
    POST_SYNCHRONIZE,
    PRE_LABEL,
    POST_LABEL,
    POST_FILTER_GIT_TREE;

    /**
     * Used in dump file names, e.g. POST_FILTER_GIT_TREE becomes "post-filter-git-tree".
     */
    public String getReadableName() {
        return name().replace("_", "-").toLowerCase();
    }
}
