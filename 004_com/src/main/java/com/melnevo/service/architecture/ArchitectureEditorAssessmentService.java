package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;

import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * A SolmeRio service for the architecture editor, which receives a JSON string with the architecture in the body of the
 * POST request. It returns an assessment object (see {@link ArchitectureAssessmentInfo}).
 * <p>
 * Returns an empty assessment if the project lacks the dependencies or the type-dependencies index.
 */
@ASolmeRioService(id = ArchitectureEditorAssessmentService.ID, scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Returns the architecture assessment of the given architecture definition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The assessment of the architecture",
		description = "Returns the architecture assessment of the given architecture definition.The content must "
				+ "contain the architecture data. It should follow the type defintion of ArchtecureInfo.java")
public class ArchitectureEditorAssessmentService extends SolmeRioServiceBase {

	/** The ID of this service. */
	public static final String ID = "assess-editor-arch";

	// Set per request by initializeIndices and only valid after it has run in process.
	private TypeDependencyIndex typeDependencyIndex;
	private TypeIndex typeIndex;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Non-POST requests are rejected here, before any index is opened.
		query.checkMethod(EHttpMethod.POST);

		// Both indices are needed. If either is absent, the request gets the empty assessment
		// below instead of an error.
		if (projectIndexExists("dependencies") && projectIndexExists("type-dependencies")) {

			// Fills the index fields that getScope and the type lookup below read, so it must run
			// before them.
			initializeIndices(query);

			try {
				ArchitectureInfo data = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(),
						ArchitectureInfo.class);

				ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(data,
						getLogger());

				// lookup used for architecture annotations
				ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

				// The architecture is annotated in place and the same instance comes back, so
				// "architecture" and "annotatedArchitecture" are one object from here on.
				ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture,
						typeToFilesLookup);

				ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);

				ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils
						.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup);

				ArchitectureAssessmentService.addInformationToAssessment(info, annotatedArchitecture,
						typeToFileLookup);
				// Uses the same history option that opened the indices, so findings match the same
				// point in history.
				ArchitectureAssessmentService.addFindingInformationToAssessment(info, getProjectStorageSystem(),
						determineHistoryOption(query), architecture, getLogger());

				return serializeObjectToHttp(info, query);
			} catch (SolmeRioException e) {
				// Only SolmeRioException is wrapped as an internal error; StorageException
				// propagates unchanged.
				throw new InternalServiceException(e);
			}
		}

		return serializeObjectToHttp(ArchitectureAssessmentService.EMPTY_ASSESSMENT, query);
	}

	/**
	 * Apply annotations to the architecture according to the type or file lookup.
	 */
	private ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup) throws SolmeRioException {
		Map<String, ListMap<String, ElementLocation>> scope = getScope(architecture, typeToFilesLookup);

		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, scope);
		// Mutates the passed architecture; the result of this call is not used.
		annotater.annotateArchitectureWithResult();

		return architecture;
	}

	/**
	 * Returns the scope for the given architecture. For file based architectures, a file based scope is built instead
	 * of the type based one.
	 */
	private Map<String, ListMap<String, ElementLocation>> getScope(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup) throws StorageException, SolmeRioException {
		// File-based architectures map each type to its files through the lookup; type-based ones
		// need only the dependency index.
		if (architecture.isFileBased()) {
			return IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		}
		return IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);
	}

	/**
	 * Opens the type dependency and type indices.
	 */
	private void initializeIndices(HttpQuery query) throws BadRequestException, StorageException {
		// Both indices are opened with the same option, so they reflect the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
	}
}
