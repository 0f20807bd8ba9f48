package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The repository log of one commit, aggregated over the {@link RepositoryLogEntry log entries} that the
 * repositories of a project contributed to that commit. The revision, message and author are those of the first
 * entry; the file counts are summed over all entries.
 */
public class RepositoryLogEntryAggregate extends RepositoryLogEntry {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The aggregated entries, all of the same commit. */
	private final ArrayList<RepositoryLogEntry> entries;

	/** The email address of the author, empty or {@code null} if not known. */
	private final String email;

	/**
	 * Creates the aggregate of the given entries, which must be non-empty and belong to the same commit.
	 * 
	 * @param email
	 *            the email address of the author, may be {@code null}.
	 */
	public RepositoryLogEntryAggregate(List<? extends RepositoryLogEntry> entries, String email) {
		super(first(entries).getRevision(), first(entries).getCommit(), first(entries).getMessage(),
				first(entries).getAuthor(), sum(entries, RepositoryLogEntry::getNumAddedFiles),
				sum(entries, RepositoryLogEntry::getNumChangedFiles),
				sum(entries, RepositoryLogEntry::getNumDeletedFiles), first(entries).getRepositoryIdentifier());
		for (RepositoryLogEntry entry : entries) {
			CCSMAssert.isTrue(Objects.equals(entry.getCommit(), getCommit()),
					"All aggregated entries must belong to the same commit");
		}
		this.entries = new ArrayList<>(entries);
		this.email = email;
	}

	/** Returns the first entry, asserting that there is one. */
	private static RepositoryLogEntry first(List<? extends RepositoryLogEntry> entries) {
		CCSMAssert.isFalse(entries.isEmpty(), "Cannot aggregate an empty list of repository log entries");
		return entries.get(0);
	}

	/** Returns the sum of the given count over the entries. */
	private static int sum(List<? extends RepositoryLogEntry> entries,
			ToIntFunction<RepositoryLogEntry> count) {
		return entries.stream().mapToInt(count).sum();
	}

	/** Returns the email address of the author, {@code null} if not known. */
	public String getEmail() {
		return email;
	}

	/** Returns whether any aggregated entry stems from the repository with the given identifier. */
	public boolean containsRepositoryIdentifier(String repositoryIdentifier) {
		return entries.stream().anyMatch(entry -> Objects.equals(repositoryIdentifier, entry.getRepositoryIdentifier()));
	}

	/** Returns the types of the aggregated entries. */
	public Set<ECommitType> getCommitTypes() {
		Set<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);
		for (ECommitType commitType : ECommitType.values()) {
			if (entries.stream().anyMatch(commitType.repositoryLogEntryTest)) {
				commitTypes.add(commitType);
			}
		}
		return commitTypes;
	}

	/** Returns whether the commit added, changed or deleted no file. */
	public boolean isEmpty() {
		return getNumAddedFiles() + getNumChangedFiles() + getNumDeletedFiles() == 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && obj instanceof RepositoryLogEntryAggregate
				&& entries.equals(((RepositoryLogEntryAggregate) obj).entries)
				&& Objects.equals(email, ((RepositoryLogEntryAggregate) obj).email);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), entries, email);
	}
}
