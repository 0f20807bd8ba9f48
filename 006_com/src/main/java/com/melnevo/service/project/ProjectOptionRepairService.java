package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A service to be used when the keys of ProjectOptions are orphaned due to a
 * change of the projectID in the configuration. Only to be used in this very
 * scenario.
 */
@ASolmeRioService(id = "repair-project-options", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Restores project options that are orphaned after changing the project ID in the "
		+ "project configuration. THIS WILL OVERWRITE CURRENT OPTIONS WITH OLD ONES, SO USE WITH CAUTION.")
public class ProjectOptionRepairService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		List<String> keys = projectOptionIndex.getAllKeys();

		// only keep the old values set for previous projectID
		PairList<String, IOption> values = new PairList<>();

		getLogger().warn("Processing keys: " + keys);
		List<String> keysToDelete = new ArrayList<String>();
		for (String key : keys) {
			// Keys have the form projectId:optionName. Splitting at the first colon lets option
			// names contain further colons.
			int colonIndex = key.indexOf(":");
			if (colonIndex == -1) {
				// Something is wrong with the key. It's not of the form projectId:optionName.
				getLogger().error("Unexpected key format: " + key + ". Entry ignored.");
			} else {
				String projectId = key.substring(0, colonIndex);
				String optionName = key.substring(colonIndex + 1);

				// Any key whose prefix is not the current project ID is treated as orphaned and
				// moved under the current ID.
				if (!projectId.equals(getServiceInfo().getProjectId())) {
					// only do this for keys containing effected values.
					keysToDelete.add(key);
					// An old value replaces any current value for the same option. For example,
					// "old:foo" is copied to "new:foo" and overwrites it.
					values.add(getServiceInfo().getProjectId() + ":" + optionName, projectOptionIndex.getValue(key));
				}
			}
		}

		// New keys are written before the old ones are removed. If the run stops between the two
		// steps, the old entries remain and no value is lost.
		projectOptionIndex.setValues(values);
		projectOptionIndex.removeValues(keysToDelete);

		return createSuccessResult();
	}

}
