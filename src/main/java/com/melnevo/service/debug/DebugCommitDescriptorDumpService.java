package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/** Writes the commit descriptors of a project, with their parents, for debugging. */
public class DebugCommitDescriptorDumpService {

	/** Writes one line per commit: the commit followed by its parents. */
	public static void dumpCommits(List<ParentedCommitDescriptor> commits, PrintWriter writer) {
		writer.println("# " + commits.size() + " commits (commit <- parents)");
		for (ParentedCommitDescriptor commit : commits) {
			StringBuilder line = new StringBuilder(commit.toString());
			List<CommitDescriptor> parents = commit.getParentCommits();
			line.append(" <-");
			if (parents.isEmpty()) {
				line.append(" (start commit)");
			}
			for (CommitDescriptor parent : parents) {
				line.append(' ').append(parent);
			}
			writer.println(line);
		}
		writer.flush();
	}
}
