/*
 * Serves one file's code outline as a JSON list of elements. It first looks up the file's token
 * element in the content index at the requested point in history. It then walks the file's shallow
 * entities with a visitor and keeps only named attributes, methods and types. The visitor holds a
 * stack of child lists: each kept entity pushes a fresh list on entry, and on exit pops that list
 * as its own children and appends itself to the list below. The outline therefore nests like the
 * entities, and a skipped entity's kept descendants attach to the nearest kept ancestor or to the
 * top level.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a code outline for a single file.
 */
@ASolmeRioService(id = "code-outline", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Renders a code outline of a single file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<OutlineElement>", description = "Returns the code outline for the uniform path given after the slash.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving"
		+ " the time (in milliseconds since 1970) for which the data should"
		+ " be provided. This can optionally be prefixed by the name of the"
		+ " branch, followed by a colon.")
public class CodeOutlineService extends AnalysisAwareQueryBasedCachingService {

	/** The shallow entities that will be rendered as part of the outline */
	private final static EnumSet<EShallowEntityType> RENDERED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.ATTRIBUTE,
			EShallowEntityType.METHOD, EShallowEntityType.TYPE);

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any index is opened, so a caller without read access to
		// the project reaches no data.
		getPermissions().checkReadCurrentProject();

		String uniformPath = query.getTarget();
		// The same history option is used for the content index, so the outline reflects the file
		// as it was at the requested time or branch.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);
		TokenElementInfo tokenElementInfo = contentIndex.getValue(uniformPath);
		// A path with no entry is logged as an error but still answered with an empty JSON list,
		// not a failure.
		if (tokenElementInfo == null) {
			getLogger().error("Requested code outline for path not existent at the given time: " + uniformPath);
			return serializeObjectToHttp(Collections.emptyList(), query);
		}

		// Only entities without preprocessor tokens are outlined.
		return serializeObjectToHttp(createOutline(tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()),
				query);
	}

	/**
	 * Creates a code outline from the given shallow entities, i.e. types, methods and attributes.
	 */
	private static List<OutlineElement> createOutline(List<ShallowEntity> shallowEntities) {
		// A fresh creator is needed for each call because it keeps the traversal's stack state.
		OutlineElementCreator outlineElementCreator = new OutlineElementCreator();
		ShallowEntity.traverse(shallowEntities, outlineElementCreator);
		// After the traversal every pushed list has been popped again, so this is the bottom list
		// holding the top-level elements.
		return outlineElementCreator.getElements();
	}

	/** Converts a tree of shallow entities to a tree of outline elements */
	/* package */  static class OutlineElementCreator implements IShallowEntityVisitor {

		/** The outline elements of which we have seen previous siblings */
		private final Stack<List<OutlineElement>> children = new Stack<>();

		public OutlineElementCreator() {
			// This bottom list collects the top-level elements and is never popped, because each
			// pop in endVisit matches a push in visit for the same entity.
			children.push(new ArrayList<>());
		}

		@Override
		public boolean visit(ShallowEntity entity) {
			if (shouldCreateOutlineElement(entity)) {
				// The new list gathers the outline elements of this entity's kept descendants
				// until endVisit pops it.
				children.push(new ArrayList<>());
			}
			// Returns true for every entity, kept or not.
			return true;
		}

		@Override
		public void endVisit(ShallowEntity entity) {
			if (shouldCreateOutlineElement(entity)) {
				// Example: type A containing method m: visit A pushes a list, visit m pushes
				// another, endVisit m pops an empty list and adds m to A's list, endVisit A pops
				// [m] and adds A to the bottom list.
				OutlineElement element = new OutlineElement(entity.getStartLine(), entity.getName(),
						entity.getType().name(), children.pop());
				children.peek().add(element);
			}
		}

		/** Returns whether the given shallow entity should result in an outline item */
		private static boolean shouldCreateOutlineElement(ShallowEntity entity) {
			// Entities with an empty name are never outlined, even if their type is one of the
			// rendered ones.
			if (StringUtils.isEmpty(entity.getName())) {
				return false;
			}
			return RENDERED_ENTITY_TYPES.contains(entity.getType());
		}

		/** Return the final collected children of this element */
		public List<OutlineElement> getElements() {
			// Fails with an assertion error if the bottom list has been popped.
			CCSMAssert.isFalse(children.isEmpty(), "Algorithmic error: "
					+ "stack must never be empty at this point. The list we pushed in the constructor should never have been popped off.");
			return children.peek();
		}
	}

	/**
	 * Representation of an outline element e.g. a class or method
	 */
	/* package */  static class OutlineElement {
		/**
		 * The children are serialized recursively, so the JSON mirrors the outline tree.
		 */
		@JsonProperty("children")
		private final List<OutlineElement> children;

		@JsonProperty("lineNumber")
		private final int lineNumber;

		@JsonProperty("name")
		private final String name;

		@JsonProperty("type")
		private final String type;

		public OutlineElement(int lineNumber, String name, String type, List<OutlineElement> children) {
			this.lineNumber = lineNumber;
			this.name = name;
			this.type = type;
			// The given list is kept as is, so the element shares the list the creator popped.
			this.children = children;
		}

		@Override
		public String toString() {
			return outlineElementToString(this, 0);
		}

		private static String outlineElementToString(OutlineElement element, int indentation) {
			StringBuilder builder = new StringBuilder();
			builder.append(StringUtils.fillString(indentation, ' ')).append(element.type).append(" ").append(element.name)
					.append(" on line ").append(element.lineNumber).append("\n");
			for (OutlineElement child : element.children) {
				builder.append(outlineElementToString(child, indentation + 2));
			}
			return builder.toString();
		}
	}
}
