/*
 * Turns a hit in a commit message into a SearchResult: the source name is parsed back into a
 * commit, the commit's log entry supplies author, revision and message, and the snippet is cut
 * from the message around the earliest matched token.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;

/** A hit in the message of a commit. The source name is the string representation of the commit. */
public class CommitSearchHit extends SearchHitBase {

	/** Resolves author names. */
	private final UserAliasLookup userAliasLookup;

	/** The repository log. */
	private final RepositoryLogIndex logIndex;

	/** Constructor. */
	public CommitSearchHit(SearchSource source, List<SearchToken> tokens, String project,
			UserAliasLookup userAliasLookup, RepositoryLogIndex logIndex) {
		super(source, tokens, project);
		this.userAliasLookup = userAliasLookup;
		this.logIndex = logIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		CommitDescriptor commit;
		try {
			// Any runtime failure while parsing the source name drops the hit by returning null.
			commit = CommitDescriptor.fromStringRepresentation(source.getSourceName());
		} catch (RuntimeException e) {
			return null;
		}
		RepositoryLogEntry entry = logIndex.getEntry(commit);
		// A commit absent from the repository log also drops the hit.
		if (entry == null) {
			return null;
		}
		String title = userAliasLookup.resolveAliasToFullName(entry.getAuthor());
		if (entry.getRevision() != null) {
			// With revision "1234" the title becomes "1234 (<full name>)"; without a revision it
			// is the full name alone.
			title = entry.getRevision() + " (" + title + ")";
		}
		Snippet snippet = extractSnippet(entry.getMessage(), getFirstOffset());
		// The raw source name, not the parsed commit, is passed on as the result's source name.
		return new SearchResult(project, source.getSourceType().name(), source.getSourceName(), title, snippet.lines,
				snippet.startLine, getMatchedTerms());
	}
}
