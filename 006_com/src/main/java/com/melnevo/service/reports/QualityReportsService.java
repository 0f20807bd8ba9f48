/*
 * Serves stored quality reports as a global JSON element-list service, reading and writing them
 * through the global QualityReportsIndex, which openReportIndex opens anew on each call. Listing
 * filters reports by the caller's permissions and wraps each in a UserResolvedQualityReport
 * carrying the resolved author and slide counts. Creation validates the report with
 * ReportValidator, adds a title slide when it has none, assigns an id generated by the index and
 * stores it; elementCreateQuery then answers 201 with that id. Per-report view, edit and delete
 * checks use the REPORTS scope keyed by the report's meta-info id, while creation needs a global
 * permission.
 */
package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonSyntaxException;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.slides.TitleSlide;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.reports.slides.ReportUtils;

import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The quality reports service. */
@ASolmeRioService(id = "quality-reports", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the quality reports")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<QualityReport>", description = "Returns all reports stored.")
public class QualityReportsService extends ElementListServiceBase<QualityReport> {

	/** Returns a list of modified quality reports */
	@Override
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query) throws StorageException {
		// The detailed listing serializes listElements directly, so it holds the
		// permission-filtered, user-resolved reports rather than raw index entries.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(listElements()));
	}

	/** {@inheritDoc} */
	@Override
	protected QualityReport parseElement(HttpQuery query) {
		// The request body is read as JSON; any parse failure reaches the client as a
		// BadRequestException from deserializeReportFromJson.
		return deserializeReportFromJson(query.getContent());
	}

	/** Deserialize a report from its JSON string representation. */
	/* package */ static QualityReport deserializeReportFromJson(String json) throws BadRequestException {
		try {
			// Both malformed JSON and SolmeRio errors become a BadRequestException whose message
			// includes the cause's message.
			return JsonUtils.deserializeFromJson(json, QualityReport.class);
		} catch (JsonSyntaxException | SolmeRioException e) {
			throw new BadRequestException("Could not parse report: " + e.getMessage(), e);
		}
	}

	/** Create new service instance. */
	public QualityReportsService() {
		super(QualityReport.class);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		// Every response object becomes JSON whatever the query asks for, using the same
		// serializer as serializeReportToJson.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
	}

	/** Serialize a report to JSON formatted string. */
	/* package */ static String serializeReportToJson(QualityReport content) {
		return JsonUtils.serializeToJSON(content);
	}

	/** {@inheritDoc} */
	@Override
	protected QualityReport getElement(String reportId, HttpQuery query) throws StorageException {
		// Reports are looked up by their meta-info id, the same key the permission checks and the
		// index use.
		QualityReportsIndex reportIndex = openReportIndex();
		return reportIndex.getQualityReport(reportId);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		QualityReportsIndex reportIndex = openReportIndex();
		// Names are the first components of the pairs the index returns; unlike listElements, this
		// list is not filtered by permissions.
		return CollectionUtils.toArray(reportIndex.getQualityReports().extractFirstList(), String.class);
	}

	/** Opens the quality reports index. */
	private QualityReportsIndex openReportIndex() throws StorageException {
		return openGlobalIndex(QualityReportsIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected QualityReport[] listElements() throws StorageException {
		// checkGetAllPermissions does nothing, so this permission filter is what limits the
		// listing to reports the caller may see.
		List<QualityReport> visibleReports = PermissionFilterUtils.getVisibleQualityReports(getPermissions(),
				openReportIndex());
		return userResolveReports(visibleReports);
	}

	/** Resolve users in reports */
	private UserResolvedQualityReport[] userResolveReports(List<QualityReport> reports) throws StorageException {
		// One alias lookup is created per listing and shared by all reports in it.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Each report's author is resolved to a sanitized User; the UserResolvedQualityReport
		// array still satisfies the QualityReport[] return type.
		return reports.stream().map(
				report -> new UserResolvedQualityReport(report, userAliasLookup.resolveUserAndSanitize(
						report.getMetaInfo().getAuthor()))).toArray(UserResolvedQualityReport[]::new);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(QualityReport report, HttpQuery query) throws StorageException {
		// Only the index entry is removed here; role assignments are removed separately in
		// deletePermissions.
		openReportIndex().removeReport(report);
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(QualityReport reportToDelete) throws StorageException, UnauthorizedException {
		// Drops every role assignment bound to this report id in the REPORTS scope.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.REPORTS,
				reportToDelete.getMetaInfo().getId());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(QualityReport oldReport, QualityReport newReport, HttpQuery query)
			throws StorageException {
		// The new report replaces the stored one; oldReport is not consulted.
		openReportIndex().storeReport(newReport);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(QualityReport newReport, HttpQuery query)
			throws ServiceException, StorageException {
		// Validation runs before a slide is added or an id assigned, so a rejected report leaves
		// the index untouched.
		validateReport(newReport);

		// add title slide
		if (newReport.getSlides().isEmpty()) {
			// validateReport has already thrown if no default project is set, so
			// getDefaultProjectSetting is non-null here; the alias is resolved to the real project
			// name for the title slide.
			String resolvedProjectName = ReportUtils.resolveProject(
					newReport.getReportProfile().getDefaultProjectSetting().getProjectOrAlias(),
					getServiceInfo().getStorageLayer()).getName();
			newReport.addSlide(new TitleSlide(newReport.getMetaInfo().getName(), newReport.getReportProfile(),
					resolvedProjectName));
		}

		QualityReportsIndex reportsIndex = openReportIndex();
		// The index generates the id, overwriting any id the client sent; it must be set before
		// storing, and createPermissions and elementCreateQuery later read this same id.
		String id = reportsIndex.generateIdForNewReport();
		newReport.getMetaInfo().setId(id);
		reportsIndex.storeReport(newReport);
	}

	/**
	 * Validate a report. If the report is invalid, throws a
	 * {@link org.solmerio.engine.service.error.BadRequestException} with a list of errors.
	 */
	private void validateReport(QualityReport report)
			throws StorageException, org.solmerio.engine.service.error.BadRequestException {
		// The accessor maps a project name or alias to its storage system; a StorageException
		// becomes null, which ReportValidator reports as a project that cannot be found or
		// accessed.
		List<String> validationErrors = new ReportValidator().validateReport(report, project -> {
			try {
				return getProjectStorageSystem(ReportUtils
						.resolveProjectAlias(project, getServiceInfo().getStorageLayer()));
			} catch (StorageException e) {
				return null;
			}
		});

		// All errors are joined into one message, e.g. two errors give "Report name can not be
		// empty, No default project set"; this is the service error type, not the javax one.
		if (!validationErrors.isEmpty()) {
			throw new org.solmerio.engine.service.error.BadRequestException(String.join(", ", validationErrors));
		}
	}

	@Override
	protected HttpResult elementCreateQuery(QualityReport newReport, HttpQuery query)
			throws ServiceException, StorageException {
		// The base create flow runs createElement, which sets the meta-info id on newReport, so
		// the 201 result below can carry the generated id.
		super.elementCreateQuery(newReport, query);
		return createDetailedHttpResult(201, newReport.getMetaInfo().getId());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() { /* All users can retrieve all reports */ }

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(QualityReport report) throws ServiceException {
		// Viewing needs VIEW on the report id, the id under which createPermissions makes the
		// creator owner.
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, report.getMetaInfo().getId(),
				EBasicPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(QualityReport report) throws ServiceException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, report.getMetaInfo().getId(),
				EBasicPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(QualityReport report) throws ServiceException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, report.getMetaInfo().getId(),
				EBasicPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		// Creation is checked globally because no report id exists yet.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(QualityReport newReport) throws StorageException, UnauthorizedException {
		// Needs the id assigned in createElement; the current user becomes owner of that id.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.REPORTS,
				newReport.getMetaInfo().getId());
	}

	/** User-resolved version of base class. Adds additional information about the author and the slides. */
	@ExportToJavaScript
	private static class UserResolvedQualityReport extends QualityReport {

		/** Denotes the version of this class. */
		private static final long serialVersionUID = 1L;

		/** Full details about the report's author. */
		@JsonProperty("user")
		private final User user;

		/** The number of slides present in the report */
		private final int slideCount;

		/** The number of draft slides present in the report */
		private final int draftSlideCount;

		/** Constructs a resolved instance of report and resolved user pair. */
		private UserResolvedQualityReport(QualityReport report, User user) {
			// Only meta info and profile go to the base constructor; slide details are kept as the
			// two counts below.
			super(report.getMetaInfo(), report.getReportProfile());

			this.user = user;

			slideCount = report.getSlides().size();
			// Math.toIntExact throws ArithmeticException if the count exceeds the int range; e.g.
			// five slides of which two are drafts give slideCount 5 and draftSlideCount 2.
			draftSlideCount = Math.toIntExact(report.getSlides().stream()
					.filter(slide -> slide.getSlideParameters().slideIsDraft()).count());
		}
	}
}
