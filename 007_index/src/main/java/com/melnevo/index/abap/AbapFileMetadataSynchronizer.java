package com.melnevo.index.abap;

import com.melnevo.index.gitbridge.abap.AbapFileMetadataManager;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadataReader;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index step that processes the ABAP metadata files and stores the metadata in the
 * {@link TokenElementMetadataIndex}.
 */
public class AbapFileMetadataSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Indicates whether, compared to the last time this step was run, any files were added, changed or deleted.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/**
	 * Gives (read-only) access to the {@link BasicTokenElementIndex}, in order to read the contents of the added metadata files.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Gives the project configuration.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/**
	 * Index that stores the ABAP file metadata in the project.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	@Override
	public void execute() throws Exception {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		// Without an embedded profile the languages are unknown, so the whole step is skipped and
		// nothing is removed or stored, not even for deleted files.
		if (projectConfiguration.getEmbeddedProfile() == null) {
			LOGGER.warn("Project " + getProjectId() + " has no analysis profile");
			return;
		}
		Set<ELanguage> languages = projectConfiguration.getEmbeddedProfile().getLanguages();
		// Non-ABAP projects (none of ABAP, ABAP_DDIC or ABAP_CDS) skip both removal and
		// processing.
		if (languages.stream().anyMatch(
				EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS)::contains)) {
			// Removal runs before storing, so entries written by storeMetadata in this same run
			// are never dropped by this call. Only deleted keys that have metadata relevance are
			// passed on.
			tokenElementMetadataIndex.removeMetadata(delta.getDeletedKeysAsStrings().stream()
					.filter(AbapFileMetadataManager::hasMetadataRelevance).toList());
			findAndProcessMetadataFiles();
		}
	}

	/**
	 * Finds the changed and added metadata files among those provided by {@link #basicTokenElementIndex} and adds the
	 * metadata to {@link #tokenElementMetadataIndex}.
	 */
	private void findAndProcessMetadataFiles() throws StorageException {
		PairList<String, AbapFileMetadata> filesAndMetadata = new PairList<String, AbapFileMetadata>();

		// Only added or changed keys are read; unchanged metadata files keep their stored entries.
		for (String uniformPath : delta.getAddedOrChangedKeysAsStrings()) {
			if (AbapFileMetadataReader.isMetadataFile(uniformPath)) {
				BasicTokenElementInfo elementInfo = basicTokenElementIndex.getValue(uniformPath);
				// A metadata key in the delta with no stored content is logged and skipped instead
				// of failing the step.
				if (elementInfo != null) {
					// Parse problems are reported as warnings through the logger.
					AbapFileMetadata abapFileMetadata = AbapFileMetadataReader.parseFileContents(uniformPath,
							elementInfo.getText(), LOGGER::warn);

					// The metadata is keyed by the ABAP file name derived from the metadata file's
					// path, not by the metadata file's own path.
					String abapFile = AbapFileMetadataReader.getFileNameFromMetadataFile(uniformPath);
					filesAndMetadata.add(Pair.createPair(abapFile, abapFileMetadata));
				} else {
					LOGGER.warn("No content found for ABAP metadata file " + uniformPath);
				}
			}
		}
		// Called even when the list is empty.
		tokenElementMetadataIndex.storeMetadata(filesAndMetadata);

	}

}
