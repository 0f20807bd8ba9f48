package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains instances of commonly used meta information and helper classes associated with a committed rev.
 *
 */
public class NotificationContext implements IStorageInfo {

	/** The storage layer to fetch the storage systems. */
	private final StorageLayer storageLayer;

	/** The project storage system at this rev. */
	private CommitResolvingStorageSystem projectStorageSystem;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The mail utils for sending an email. */
	private final MailUtils mailUtils;

	/** The {@link UserGroupIndex} to find information about groups. */
	private final UserGroupIndex userGroupIndex;

	/** The {@link RepositoryLogIndex} for this particular rev. */
	private final RepositoryLogIndex repositoryLogIndex;

	/** The commit used to create this context. */
	private final CommitDescriptor commit;

	/** The id of the project. */
	private final String projectId;

	/** The project alias. */
	private final String projectAlias;

	/** The readable name of the project. */
	private String projectReadableName;

	/** The {@link RepositoryLogEntry} for the users activities. */
	private final RepositoryLogEntry logEntry;

	/** The associated logger. */
	private final ILogger logger;

	/** The name of the committer. */
	private final String commitUserName;

	/**
	 * Order matters here. The global storage system must be opened first because the group index,
	 * alias lookup and project lookup read from it. The commit must be set before the log entry is
	 * fetched.
	 */
	private NotificationContext(JobDescriptor jobDescriptor, StorageLayer storageLayer,
			MailUtils mailUtils, ILogger logger) throws StorageException, IllegalStateException {
		// Fails at once rather than with a less clear error when the project storage is opened.
		CCSMAssert.isNotNull(jobDescriptor, "Should not be scheduled without a job descriptor.");

		this.logger = logger;
		this.mailUtils = mailUtils;
		this.storageLayer = storageLayer;
		this.globalStorageSystem = storageLayer.openGlobalStorageSystem();
		this.projectStorageSystem = IndexUtils.openProjectStorageSystem(storageLayer,
				jobDescriptor.getProjectName());
		this.userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		commit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(commit, "Should not be scheduled without valid commit!");

		// A missing log entry aborts with a StorageException, so an instance never has a null log
		// entry or committer.
		logEntry = repositoryLogIndex.getEntry(commit);
		if (logEntry == null) {
			throw new StorageException("Could not retrieve log entry at commit " + commit + ".");
		}

		// Resolves the commit author through user aliases to the committer's user name.
		commitUserName = UserAliasLookup.createInstance(globalStorageSystem)
				.resolveUsername(logEntry.getAuthor());

		// This must be set before line 473, which reads it through getProjectId.
		projectId = jobDescriptor.getProjectName();
		projectAlias = ProjectUtils.resolveProjectAlias(projectId, globalStorageSystem);

		// Uses the global storage system that was already opened.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfo = projectIndex.resolveProject(getProjectId());
		projectReadableName = projectInfo.getName();
	}

	/**
	 * Create {@link NotificationContext}.
	 *
	 * @return <code>null</code> if mails aren't properly configured.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor,
			StorageLayer storageLayer, ILogger logger)
			throws StorageException {

		// Mail options are checked before any storage index is opened for the context, so missing
		// mail settings cost only this lookup.
		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
		SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);
		// A null return means mail is not configured, and callers must check for it.
		if (mailOptions == null) {
			return null;
		}

		// An empty or missing SMTP host counts as not configured.
		if (StringUtils.isEmpty(mailOptions.host)) {
			return null;
		}

		// The MailUtils is built from the same options that were checked above.
		return new NotificationContext(jobDescriptor, storageLayer, new MailUtils(mailOptions), logger);
	}

	/** The {@link #storageLayer}. */
	public StorageLayer getStorageLayer() {
		return storageLayer;
	}

	/** The {@link #projectStorageSystem}. */
	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** The {@link #globalStorageSystem}. */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** The {@link #mailUtils}. */
	public MailUtils getMailUtils() {
		return mailUtils;
	}

	/** The {@link #userGroupIndex}. */
	public UserGroupIndex getUserGroupIndex() {
		return userGroupIndex;
	}

	/** The {@link #logEntry}. */
	public RepositoryLogEntry getRepositoryLogEntry() {
		return logEntry;
	}

	/** The {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** The {@link #projectId}. */
	@Override
	public String getProjectId() {
		return projectId;
	}

	/** The {@link #projectAlias}. */
	public String getProjectAlias() {
		return projectAlias;
	}

	/** The {@link #projectReadableName}. */
	public String getProjectReadableName() {
		return projectReadableName;
	}

	/** The {@link #logger}. */
	public ILogger getLogger() {
		return logger;
	}

	/** The {@link #commitUserName}. */
	public String getCommitUserName() {
		return commitUserName;
	}

	/** {@link #repositoryLogIndex}. */
	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

}
