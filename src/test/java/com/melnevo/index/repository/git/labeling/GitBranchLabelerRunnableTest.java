package com.melnevo.index.repository.git.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the command-line tool that labels the commits of a local Git repository with their branches. */
public class GitBranchLabelerRunnableTest {

	/** The number of commits made, which sets the commit times a minute apart. */
	private static int commitCount = 0;

	/**
	 * Creates a repository in the directory with commits "one", "two" and "four" on branch main and "three" on branch
	 * feature (forked after "two"); returns the commit ids by message.
	 */
	public static Map<String, String> createRepository(File directory) throws Exception {
		try (Git git = Git.init().setDirectory(directory).setInitialBranch("main").call()) {
			commit(git, "a.txt", "a\n", "one");
			commit(git, "b.txt", "b\n", "two");
			git.checkout().setCreateBranch(true).setName("feature").call();
			commit(git, "c.txt", "c\n", "three");
			git.checkout().setName("main").call();
			commit(git, "a.txt", "a\nd\n", "four");
			Map<String, String> commitIds = new HashMap<>();
			for (RevCommit commit : git.log().all().call()) {
				commitIds.put(commit.getShortMessage(), commit.getName());
			}
			return commitIds;
		}
	}

	/** Writes the file and commits it. */
	private static void commit(Git git, String path, String content, String message) throws Exception {
		Files.writeString(new File(git.getRepository().getWorkTree(), path).toPath(), content);
		git.add().addFilepattern(path).call();
		PersonIdent person = new PersonIdent("Tester", "t@example.com",
				Instant.ofEpochSecond(1_700_000_000L + 60 * ++commitCount),
				ZoneOffset.UTC);
		git.commit().setMessage(message).setAuthor(person).setCommitter(person).call();
	}

	/** The tool prints each commit with the branch it is labeled with, sorted by commit id. */
	@Test
	void printsCommitsLabeledWithBranches(@TempDir File directory) throws Exception {
		Map<String, String> commits = createRepository(directory);
		GitBranchLabelerRunnable runnable = new GitBranchLabelerRunnable();
		runnable.initFromCommandLine(new String[] { "-r", directory.getPath(), "-d", "main" });

		PrintStream originalOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			runnable.doRun();
		} finally {
			System.setOut(originalOut);
		}

		List<String> lines = Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\n"));
		List<String> expected = List.of("main@" + commits.get("one"), "main@" + commits.get("two"),
				"feature@" + commits.get("three"), "main@" + commits.get("four")).stream()
				.sorted((a, b) -> a.substring(a.indexOf('@')).compareTo(b.substring(b.indexOf('@')))).toList();
		assertEquals(expected, lines.subList(0, 4));
		assertEquals(true, lines.get(4).startsWith("Processing took "));
	}
}
