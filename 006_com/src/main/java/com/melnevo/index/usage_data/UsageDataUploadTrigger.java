/*
 * Scheduled trigger that collects usage data as JSON and posts it to TARGET_URL. It does this only
 * when the triggering usage-reporting option allows sending and shadow mode is off in the global
 * storage system.
 */
package com.melnevo.index.usage_data;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {

    public static final String TARGET_URL = "https://usage.vendor.example/";

    @Override
    public void execute() throws StorageException {
        UsageDataReportingOption option = getTriggeringOption(UsageDataReportingOption.class);
        SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
        // The upload is skipped in three cases: no option triggered this run, the option has
        // sending switched off, or the global storage reports shadow mode.
        if (option == null || !option.sendUsageInfo || ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
            return;
        }

        String usageInfoJson = new UsageDataCollector(storageLayer, getLogger()).collect(option);
        InstanceInformationCollectionUtils.sendJsonData(usageInfoJson, "usage info", TARGET_URL);
    }

}
