/*
 * Rebuilds the findings schema of one project from its analysis profile: it reads the project
 * configuration, looks up the profile named there, prepares the profile's configuration template
 * and then walks quality indicators, their analysis groups and each group's configuration items.
 * Every finding descriptor whose enablement is not OFF becomes one entry of type ID and
 * description. The entries are collected in memory and written to the project's
 * FindingsSchemaIndex in a single call after the loop, so a ProjectConfigurationException leaves
 * the stored schema untouched.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.PairList;

/** Updates the findings schema of a project after its analysis profile changed. */
public class UpdateFindingsSchemaService {

	/**
	 * Stores in the findings schema of the project a description of each finding type that its analysis profile
	 * enables: the findings of the profile's analysis groups, with the values of the profile applied to the
	 * configuration template. The type IDs are made of the analysis group and the finding name.
	 */
	public static void updateProject(String projectId, AnalysisProfileIndex analysisProfileIndex,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		StorageLayer storageLayer = serviceInfo.getStorageLayer();
		// The global storage system is where the template and the profile defaults are read from
		// below.
		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, storageLayer);
		AnalysisProfile profile = analysisProfileIndex.getValue(configuration.getAnalysisProfileName());
		// Entries are added in traversal order; a group listed under several quality indicators
		// adds its type IDs once per listing.
		PairList<String, FindingTypeDescription> schema = new PairList<>();
		try {
			ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(profile, globalStorageSystem);
			// The template is prepared with the profile before the loop reads descriptors from it;
			// moving this call after the loop would build the schema from the unprepared template.
			AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);
			for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
				for (AnalysisGroup group : qualityIndicator.getGroups()) {
					AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
					// A group of the profile that the template does not know is skipped rather
					// than failing the whole update.
					if (descriptor == null) {
						continue;
					}
					for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
						// Only finding descriptors count, and only those not switched OFF; other
						// item kinds are ignored.
						if (item instanceof FindingDescriptor
								&& ((FindingDescriptor) item).getEnablement() != EFindingEnablement.OFF) {
							// For example, an enabled finding "F" in group "G" is stored under the
							// ID built by makeFindingTypeId("G", "F").
							schema.add(IndexFinding.makeFindingTypeId(group.getName(), item.getName()),
									new FindingTypeDescription((FindingDescriptor) item));
						}
					}
				}
			}
		} catch (ProjectConfigurationException e) {
			// The exception is rethrown as a service error, and the write below is never reached.
			throw new InternalServiceException(e);
		}
		storageLayer.openProjectStorageSystem(projectId).openProjectIndex(FindingsSchemaIndex.class, null)
				.setValues(schema);
	}
}
