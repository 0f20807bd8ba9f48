package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Trigger that cleans all sessions from the {@link SessionIndex} that expired
 * more than 24 hours ago.
 */
public class OutdatedSessionCleanupTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		long deleteTimestamp = DateUtils.getNow().getTime()
				- DateUtils.daysToMilliseconds(1);

		SessionIndex sessionIndex = storageLayer.openGlobalIndex(SessionIndex.class);

		PairList<String, Long> allEntries = sessionIndex.getAllEntries();

		List<String> tokensToDelete = new ArrayList<>();

		for (int i = 0; i < allEntries.size(); i++) {
			Long expires = allEntries.getSecond(i);

			// We also delete values with null expiration time
			if (expires == null || expires < deleteTimestamp) {
				tokensToDelete.add(allEntries.getFirst(i));
			}
		}

		if (!allEntries.isEmpty()) {
			sessionIndex.removeValues(tokensToDelete);
		}
	}

}
