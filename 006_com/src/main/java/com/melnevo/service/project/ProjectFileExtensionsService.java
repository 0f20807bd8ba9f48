/*
 * Answers a GET with the set of file extensions a project's code may use, merging two sources: the
 * extensions of each language in the project's embedded analysis profile, and the keys of every
 * connector's "Language mapping" option, which can name custom languages. The language lookup goes
 * through ProjectLanguagesServiceUtils, while the connector pass loads the project configuration
 * itself, so the configuration is read twice per call. Parse failures in a mapping surface as
 * StorageException.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Service listing all file extensions for a project */
@Path("api/projects/{project}/file-extensions")
public class ProjectFileExtensionsService extends ApiBase {

	@GET
	@Operation(summary = "Get project file extensions", description = "Returns a list of file extensions a project has been configured for", tags = {
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Set<String> getFileExtensions(@PathParam("project") String project) throws StorageException {
		// An empty list when the project has no embedded profile, in which case only connector
		// mappings contribute.
		List<ELanguage> projectLanguages = ProjectLanguagesServiceUtils.getProjectLanguages(getStorageLayer(), project);
		// A HashSet, so an extension shared by several languages or connectors appears once and
		// the response has no fixed order.
		Set<String> extensions = new HashSet<>();
		for (ELanguage language : projectLanguages) {
			String[] fileExtensions = language.getFileExtensions();
			extensions.addAll(Arrays.asList(fileExtensions));
		}

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(project,
				getStorageLayer());
		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		for (ConnectorConfiguration connector : connectors) {
			// Necessary for custom languages configured in project, which are not part of
			// eu.galriro.check.framework.scanner.ELanguage
			String languageMappingOption = connector.getOptionValue("Language mapping");
			// Connectors without this option, or with an empty value, add nothing.
			if (!StringUtils.isEmpty(languageMappingOption)) {
				extensions.addAll(extractFileExtensions(languageMappingOption));
			}
		}

		return extensions;
	}

	/** Extract all file extension from the given string representation. */
	private static Set<String> extractFileExtensions(String string) throws StorageException {
		try {
			Set<String> extensions = new HashSet<>();
			PairList<String, String> keyValuePairs = StringValuePairListOptionDescriptor.parseFromString(string);
			// Only the first element of each pair, the key side of the mapping, is read; the
			// second element is ignored.
			for (String extensionEntry : keyValuePairs.extractFirstList()) {
				// Keeps the last dot-separated part of each key; an entry whose last part is empty
				// is dropped below.
				String extension = StringUtils.getLastPart(extensionEntry, '.');
				if (!StringUtils.isEmpty(extension)) {
					extensions.add(extension);
				}
			}
			return extensions;
		} catch (ProjectConfigurationException e) {
			// Wrapped so that a malformed mapping option is reported through the endpoint's
			// StorageException signature.
			throw new StorageException(e);
		}
	}

}
