package com.melnevo.service.search.result;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/** A hit in the subject or description of an issue. The source name is the id of the issue. */
public class IssueSearchHit extends SearchHitBase {

	/** The issues. */
	private final IssueIndex issueIndex;

	/** Constructor. */
	public IssueSearchHit(SearchSource source, List<SearchToken> tokens, String project, IssueIndex issueIndex) {
		super(source, tokens, project);
		this.issueIndex = issueIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		MelnevoIssue issue = issueIndex.getValue(source.getSourceName());
		if (issue == null) {
			return null;
		}
		Snippet snippet = extractSnippet(issue.getDescription(), getFirstOffset());
		return new SearchResult(project, source.getSourceType().name(), issue.getId(),
				issue.getId() + ": " + issue.getSubject(), snippet.lines, snippet.startLine, getMatchedTerms());
	}
}
