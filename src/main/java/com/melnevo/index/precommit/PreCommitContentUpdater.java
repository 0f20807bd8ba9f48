package com.melnevo.index.precommit;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.code_change.CodeChangeIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Makes the files of a precommit upload the content of its commit, which the {@link PreCommitUploadChangeRetriever}
 * hands on: the new and changed files that the project's repositories include (by their code patterns and the licence
 * of the file's language) are stored (as the repository content updater stores files), the deleted ones removed, and
 * the changed lines of the stored ones recorded; the other files are those of the parent commit. The content's change
 * then starts the analyses of the commit as it starts those of a repository commit. Returns the number of files stored
 * and removed.
 */
@ASolmeRioProcessor(description = "Stores the files of a precommit upload as the content of its commit.")
public class PreCommitContentUpdater extends SolmeRioProcessorBase {

	/** The change of the precommit commit tree (the retriever's commit), which starts the update. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "delta", optional = true,
			description = "The change of the commit tree.")
	public KeyDelta commitTreeDelta = KeyDelta.EMPTY;

	/** The commit of the upload the job runs for. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true,
			description = "The commit the job runs for.")
	public CommitDescriptor commit;

	/** The staged upload, read at the upload's commit. */
	@ASolmeRioFieldParameter(parameter = PreCommitUploadStagingIndex.INDEX_NAME, attribute = "r-index",
			description = "The staged precommit uploads.")
	public PreCommitUploadStagingIndex stagingIndex;

	/** The content index, written at the upload's commit. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "rw-index",
			description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The changed lines of the files (against the parent's contents), written at the upload's commit. */
	@ASolmeRioFieldParameter(parameter = CodeChangeIndex.INDEX_NAME, attribute = "rw-index",
			description = "The changed lines of the files.")
	public CodeChangeIndex codeChangeIndex;

	/** The code patterns of the project's repositories, whose files alone are stored (as the repositories' content). */
	private final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Adds a code include pattern of a repository. */
	@ASolmeRioParameter(name = "code-include", description = "Adds a code include pattern of a repository.")
	public void addCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "An Ant pattern.") String pattern) {
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds a code exclude pattern of a repository. */
	@ASolmeRioParameter(name = "code-exclude", description = "Adds a code exclude pattern of a repository.")
	public void addCodeExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "An Ant pattern.") String pattern) {
		codePatternSupport.addExcludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		PreCommitUploadCommit upload = stagingIndex.getCommitInfo();
		if (commit == null || upload == null || upload.getTimestamp() != commit.getTimestamp()) {
			getLogger().info("No precommit upload staged at " + commit + "; contents not updated");
			return 0;
		}
		PairList<String, String> files = new PairList<>(upload.getNewFiles());
		files.addAll(upload.getChangedFiles());
		files.removeIf((path, text) -> !RepositoryConnectionBase.isIncluded(codePatternSupport, path));
		List<String> formerTexts = CollectionUtils.map(contentIndex.getValues(files.extractFirstList()),
				info -> info == null ? null : info.getText());
		for (Pair<String, String> file : files) {
			contentIndex.setValue(file.getFirst(), TokenElementInfo.createWithLocalPreprocessing(file.getFirst(),
					ELanguage.fromPath(file.getFirst()), file.getSecond()));
		}
		contentIndex.removeValues(upload.getDeletedFiles());
		codeChangeIndex.updateChanges(files.extractFirstList(), formerTexts, files.extractSecondList(),
				commit.getTimestamp());
		codeChangeIndex.removeChanges(upload.getDeletedFiles());
		getLogger().info("Stored " + files.size() + " files of " + upload + ", removed "
				+ upload.getDeletedFiles().size());
		return files.size() + upload.getDeletedFiles().size();
	}
}
