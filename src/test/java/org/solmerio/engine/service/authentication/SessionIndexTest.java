package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index of session expiry times. */
class SessionIndexTest {

	/** Only the tokens of the named users go, not those of users whose names start alike. */
	@Test
	void removesTokensOfTheNamedUsersOnly() throws StorageException {
		SessionIndex index = new SessionIndex(new InMemoryStore());
		for (String token : List.of("alice:1", "alice:2", "alice2:1", "bob:1", "carol:1")) {
			index.setValue(token, 1000L);
		}

		index.removeTokensForUsers(List.of("alice", "carol"));

		assertEquals(Set.of("alice2:1", "bob:1"), Set.copyOf(index.getAllKeys()));
		assertEquals(1000L, index.getValue("bob:1"));
	}
}
