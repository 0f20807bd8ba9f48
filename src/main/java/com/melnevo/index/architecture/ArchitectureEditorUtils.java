/*
 * Converts architectures from the editor's JSON into an ArchitectureInfo, from that into an
 * ArchitectureDefinition, and from a definition out to XML. Building walks the component tree
 * depth-first and puts every component in one name map. That map both catches duplicate names at
 * any depth and resolves policy endpoints afterwards, so all components must exist before any
 * policy is added. Writing XML walks the same tree under the parser's element names, then appends
 * policies and constraints. A synthetic nameless root holds the top-level components and appears
 * in neither form.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.ArchitectureInfo.CodeMappingInfo;
import com.melnevo.index.architecture.ArchitectureInfo.ComponentInfo;
import com.melnevo.index.architecture.ArchitectureInfo.ConstraintInfo;
import com.melnevo.index.architecture.ArchitectureInfo.DependencyInfo;
import com.melnevo.index.architecture.ArchitectureInfo.PolicyInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts architectures between the editor's JSON form ({@link ArchitectureInfo}), the
 * {@link ArchitectureDefinition} and the XML form read by {@link ArchitectureDefinitionParser}.
 */
public class ArchitectureEditorUtils {

	/** Reads the editor's JSON form of an architecture and creates its definition. */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureData, ILogger logger)
			throws SolmeRioException {
		// Parsing and building are chained, so a duplicate-name exception or a skipped-policy
		// warning comes out of this call just as it would from writeArchitectureDefinition.
		return writeArchitectureDefinition(
				JsonUtils.deserializeFromJsonWithNullCheck(architectureData, ArchitectureInfo.class), logger);
	}

	/**
	 * Creates the definition of the architecture sent by the editor. Policies naming unknown components are left out
	 * with a warning.
	 *
	 * @throws SolmeRioException if a component name is used twice.
	 */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data, ILogger logger)
			throws SolmeRioException {
		// The nameless root sits at position 0,0 with zero size and is never put in the name map,
		// so no policy can name it.
		ComponentNode root = new ComponentNode("", null, "", new ArrayList<>(), new Point(0, 0), new Dimension(0, 0),
				EStereotype.NONE);
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.name, data.fileBased,
				data.scopeIncludePattern, data.scopeExcludePattern, data.findingCreation, root);
		// One map is shared by the whole recursive build, so names must be unique across all
		// depths, not only among siblings.
		Map<String, ComponentNode> componentsByName = new HashMap<>();
		for (ComponentInfo component : data.components) {
			root.addChild(createComponent(component, componentsByName));
		}
		// Policies are handled only after every component is built, so a policy may name a
		// component declared later or nested anywhere in the tree.
		for (PolicyInfo policy : data.policies) {
			ComponentNode source = componentsByName.get(policy.source);
			ComponentNode target = componentsByName.get(policy.target);
			if (source == null || target == null) {
				logger.warn("Ignoring policy " + policy.source + " -> " + policy.target + " of architecture "
						+ data.name + " that names an unknown component");
				continue;
			}
			// Each tolerated dependency becomes a type pair, and a policy with none gets an empty
			// list.
			List<TypeDependency> tolerated = new ArrayList<>();
			for (DependencyInfo dependency : policy.toleratedDependencies) {
				tolerated.add(new TypeDependency(dependency.source, dependency.target));
			}
			architecture.addPolicy(IPolicy.create(source, target, policy.type, tolerated));
		}
		// Constraints keep their source and target strings as given and, unlike policies, are not
		// checked against the component names.
		for (ConstraintInfo constraint : data.constraints) {
			architecture.addConstraint(new Constraint(constraint.source, constraint.target));
		}
		return architecture;
	}

	/** Creates the component and its sub-components. */
	private static ComponentNode createComponent(ComponentInfo info, Map<String, ComponentNode> componentsByName)
			throws SolmeRioException {
		// Example: a component A with a child also named A throws here while building the child,
		// because the parent was registered before its children are visited.
		if (componentsByName.containsKey(info.name)) {
			throw new SolmeRioException("Component " + info.name + " is defined twice");
		}
		List<ICodeMapping> codeMappings = new ArrayList<>();
		for (CodeMappingInfo mapping : info.codeMappings) {
			codeMappings.add(ICodeMapping.create(mapping.type, mapping.regex));
		}
		// The editor's x, y, width and height become the node's Point and Dimension, which the XML
		// writer emits again as the same four attributes.
		ComponentNode component = new ComponentNode(info.name, info.description, info.specItemMapping, codeMappings,
				new Point(info.x, info.y), new Dimension(info.width, info.height), info.stereotype);
		componentsByName.put(info.name, component);
		// Children are attached depth-first, so the node tree repeats the nesting of the editor
		// data.
		for (ComponentInfo child : info.components) {
			component.addChild(createComponent(child, componentsByName));
		}
		return component;
	}

	/**
	 * Returns the XML form of the architecture (as read by {@link ArchitectureDefinitionParser}), with a comment
	 * naming the project.
	 */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, ILogger logger,
			String projectId) {
		try {
			// A fresh empty DOM document is built on each call, and no factory or builder is kept
			// between calls.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The comment is appended before the root element, so it comes first in the output;
			// for project p1 its text is " Architecture of project p1 ", with a space on each
			// side.
			document.appendChild(document.createComment(" Architecture of project " + projectId + " "));
			Element root = document.createElement(ArchitectureDefinitionParser.ARCHITECTURE_ELEMENT);
			document.appendChild(root);
			root.setAttribute("fileBased", String.valueOf(architecture.isFileBased()));
			// A null or empty scope pattern leaves the attribute out instead of writing an empty
			// value.
			setIfPresent(root, "scopeInclude", architecture.getScopeIncludePattern());
			setIfPresent(root, "scopeExclude", architecture.getScopeExcludePattern());
			// This value and the policy type, stereotype and mapping type are all written as their
			// enum constant names.
			root.setAttribute("findingCreation", architecture.getFindingCreation().name());
			// Only the root's children are written, so the synthetic root never appears in the
			// XML.
			for (ComponentNode component : architecture.getRoot().getChildren()) {
				root.appendChild(createComponentElement(document, component));
			}
			// Policies and then constraints follow all components as direct children of the root
			// element; a policy refers to its components by name only.
			for (IPolicy policy : architecture.getAllPolicies()) {
				Element element = document.createElement(ArchitectureDefinitionParser.POLICY_ELEMENT);
				element.setAttribute("source", policy.getSource().getName());
				element.setAttribute("target", policy.getTarget().getName());
				element.setAttribute("type", policy.getType().name());
				// Tolerated dependencies are nested inside their policy element, one element per
				// type pair.
				for (TypeDependency dependency : policy.getToleratedDependencies()) {
					Element tolerated = document.createElement(ArchitectureDefinitionParser.TOLERATED_ELEMENT);
					tolerated.setAttribute("source", dependency.getSource());
					tolerated.setAttribute("target", dependency.getTarget());
					element.appendChild(tolerated);
				}
				root.appendChild(element);
			}
			for (Constraint constraint : architecture.getConstraints()) {
				Element element = document.createElement(ArchitectureDefinitionParser.CONSTRAINT_ELEMENT);
				element.setAttribute("source", constraint.getSourcePattern());
				element.setAttribute("target", constraint.getTargetPattern());
				root.appendChild(element);
			}

			// Indentation is on for readable output; the UTF-8 setting only affects the XML
			// declaration, since the result goes into a character string.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (ParserConfigurationException | TransformerException e) {
			// The failure is logged and rethrown unchecked, so callers need not handle the checked
			// XML exceptions.
			logger.error("Could not write architecture " + architecture.getName() + " as XML", e);
			throw new IllegalStateException("Could not write architecture as XML: " + e.getMessage(), e);
		}
	}

	/** Creates the element of the component and its sub-components. */
	private static Element createComponentElement(Document document, ComponentNode component) {
		// Element names come from the parser's constants, while attribute names are literals that
		// must match what the parser reads.
		Element element = document.createElement(ArchitectureDefinitionParser.COMPONENT_ELEMENT);
		element.setAttribute("name", component.getName());
		// Null and an empty string both produce no attribute, so the XML cannot tell them apart.
		setIfPresent(element, "description", component.getDescription());
		setIfPresent(element, "specItemMapping", component.getSpecItemMapping());
		element.setAttribute("x", String.valueOf(component.getPosition().x));
		element.setAttribute("y", String.valueOf(component.getPosition().y));
		element.setAttribute("width", String.valueOf(component.getDimension().width));
		element.setAttribute("height", String.valueOf(component.getDimension().height));
		element.setAttribute("stereotype", component.getStereotype().name());
		// Code mappings are appended before child components, so each component element lists its
		// mappings first.
		for (ICodeMapping mapping : component.getCodeMappings()) {
			Element mappingElement = document.createElement(ArchitectureDefinitionParser.CODE_MAPPING_ELEMENT);
			mappingElement.setAttribute("type", mapping.getType().name());
			mappingElement.setAttribute("regex", mapping.getRegex());
			element.appendChild(mappingElement);
		}
		for (ComponentNode child : component.getChildren()) {
			element.appendChild(createComponentElement(document, child));
		}
		return element;
	}

	/** Sets the attribute unless the value is <code>null</code> or empty. */
	private static void setIfPresent(Element element, String attribute, String value) {
		if (value != null && !value.isEmpty()) {
			element.setAttribute(attribute, value);
		}
	}
}
