package org.solmerio.engine.index.option;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.shared.RepositoryException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Tests the whitelist of directories that file system connectors may read. */
class FileSystemAccessOptionTest {

	/** Reads the option as stored in JSON with the given whitelist text. */
	private static FileSystemAccessOption option(String accessibleFilepaths) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(mapper.writeValueAsString(Map.of("accessibleFilepaths", accessibleFilepaths)),
				FileSystemAccessOption.class);
	}

	/**
	 * Paths below a whitelisted directory (given with blanks and a ".." step) pass; a sibling whose name only starts
	 * like the whitelisted one, and a missing path, are refused.
	 */
	@Test
	void grantsAccessOnlyBelowWhitelistedDirectories(@TempDir Path temp) throws Exception {
		Path allowed = Files.createDirectories(temp.resolve("a/sub"));
		Path sibling = Files.createDirectories(temp.resolve("ab"));
		FileSystemAccessOption option = option("  " + temp.resolve("x/../a") + "  \n");

		option.validateConnectorAccess(allowed);
		option.validateRepositoryAccess(allowed);
		assertThrows(ConnectorValidationException.class, () -> option.validateConnectorAccess(sibling));
		assertThrows(RepositoryException.class, () -> option.validateRepositoryAccess(sibling));
		assertThrows(ConnectorValidationException.class,
				() -> option.validateConnectorAccess(temp.resolve("a/missing")));
		assertThrows(IOException.class, () -> option.validateRepositoryAccess(temp.resolve("a/missing")));
	}

	/** The default, empty whitelist refuses every connector and repository path. */
	@Test
	void emptyWhitelistRefusesAccess(@TempDir Path temp) throws Exception {
		assertThrows(ConnectorValidationException.class, () -> new FileSystemAccessOption().validateConnectorAccess(temp));
		assertThrows(RepositoryException.class, () -> option("").validateRepositoryAccess(temp));
	}

	/** Validation passes for existing directories and names every whitelisted path that does not exist. */
	@Test
	void validationNamesMissingPaths(@TempDir Path temp) throws Exception {
		assertNull(option(temp.toString()).validate());
		String error = option(temp + "\n" + temp.resolve("gone")).validate();
		assertTrue(error.endsWith(temp.resolve("gone") + "."), error);
	}
}
