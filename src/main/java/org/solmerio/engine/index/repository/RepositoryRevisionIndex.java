package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of the commits under which a repository revision (e.g. a Git commit hash) was analyzed. A revision may be
 * analyzed on several branches.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-revisions";

	/** Constructor. */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/** Records that the revision was analyzed as the given commit. */
	public void addCommit(String revision, CommitDescriptor commit) throws StorageException {
		List<CommitDescriptor> commits = getCommits(revision);
		if (!commits.contains(commit)) {
			commits.add(new CommitDescriptor(commit));
			store.putWithString(revision, StorageUtils.serialize(new ArrayList<>(commits)));
		}
	}

	/** Returns the commits under which the revision was analyzed (empty if none). */
	public List<CommitDescriptor> getCommits(String revision) throws StorageException {
		byte[] value = store.getWithString(revision);
		if (value == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the earliest commit under which the revision was analyzed, if any. */
	public Optional<CommitDescriptor> getFirstCommit(String revision) throws StorageException {
		return getCommits(revision).stream().min(Comparator.comparingLong(CommitDescriptor::getTimestamp));
	}
}
