package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.ICodeMapping.ECodeMappingType;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.IPolicy.EPolicyType;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an architecture definition from its XML form: an {@value #ARCHITECTURE_ELEMENT} element with the scope
 * attributes, holding nested {@value #COMPONENT_ELEMENT} elements (with {@value #CODE_MAPPING_ELEMENT} children),
 * {@value #POLICY_ELEMENT} elements (with {@value #TOLERATED_ELEMENT} children) and {@value #CONSTRAINT_ELEMENT}
 * elements.
 */
public class ArchitectureDefinitionParser {

	/** Name of the root element. */
	public static final String ARCHITECTURE_ELEMENT = "architecture";

	/** Name of a component element. */
	public static final String COMPONENT_ELEMENT = "component";

	/** Name of a code mapping element. */
	public static final String CODE_MAPPING_ELEMENT = "code-mapping";

	/** Name of a policy element. */
	public static final String POLICY_ELEMENT = "policy";

	/** Name of a tolerated dependency element. */
	public static final String TOLERATED_ELEMENT = "tolerated";

	/** Name of a constraint element. */
	public static final String CONSTRAINT_ELEMENT = "constraint";

	/** The uniform path of the architecture, used as its name. */
	private final String uniformPath;

	/** The XML text. */
	private final String text;

	/** Logger for problems that don't stop the parsing. */
	private final ILogger logger;

	/** The components read so far, by name. */
	private final Map<String, ComponentNode> componentsByName = new HashMap<>();

	/** Constructor. */
	public ArchitectureDefinitionParser(String uniformPath, String text, ILogger logger) {
		this.uniformPath = uniformPath;
		this.text = text;
		this.logger = logger;
	}

	/** Parses the architecture. */
	public ArchitectureDefinition parse() throws SolmeRioException {
		Element root = readDocument().getDocumentElement();
		if (!ARCHITECTURE_ELEMENT.equals(root.getTagName())) {
			throw new SolmeRioException(
					"Architecture " + uniformPath + " must start with <" + ARCHITECTURE_ELEMENT + ">");
		}
		ComponentNode rootComponent = new ComponentNode("", null, "", new ArrayList<>(), new Point(0, 0),
				new Dimension(0, 0), EStereotype.NONE);
		ArchitectureDefinition architecture = new ArchitectureDefinition(uniformPath,
				Boolean.parseBoolean(root.getAttribute("fileBased")), root.getAttribute("scopeInclude"),
				root.getAttribute("scopeExclude"),
				parseEnum(EFindingCreationType.class, root.getAttribute("findingCreation"), EFindingCreationType.NONE),
				rootComponent);
		for (Element child : childElements(root, COMPONENT_ELEMENT)) {
			rootComponent.addChild(parseComponent(child));
		}
		for (Element child : childElements(root, POLICY_ELEMENT)) {
			architecture.addPolicy(parsePolicy(child));
		}
		for (Element child : childElements(root, CONSTRAINT_ELEMENT)) {
			architecture.addConstraint(new Constraint(child.getAttribute("source"), child.getAttribute("target")));
		}
		return architecture;
	}

	/** Reads the XML text without resolving external entities. */
	private Document readDocument() throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(text)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Could not read architecture " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/** Parses a component element and its sub-components. */
	private ComponentNode parseComponent(Element element) throws SolmeRioException {
		String name = element.getAttribute("name");
		if (componentsByName.containsKey(name)) {
			throw new SolmeRioException("Component " + name + " is defined twice in architecture " + uniformPath);
		}
		List<ICodeMapping> codeMappings = new ArrayList<>();
		for (Element mapping : childElements(element, CODE_MAPPING_ELEMENT)) {
			codeMappings.add(ICodeMapping.create(
					parseEnum(ECodeMappingType.class, mapping.getAttribute("type"), ECodeMappingType.INCLUDE),
					mapping.getAttribute("regex")));
		}
		String description = element.hasAttribute("description") ? element.getAttribute("description") : null;
		ComponentNode component = new ComponentNode(name, description, element.getAttribute("specItemMapping"),
				codeMappings, new Point(parseInt(element, "x"), parseInt(element, "y")),
				new Dimension(parseInt(element, "width"), parseInt(element, "height")),
				parseEnum(EStereotype.class, element.getAttribute("stereotype"), EStereotype.NONE));
		componentsByName.put(name, component);
		for (Element child : childElements(element, COMPONENT_ELEMENT)) {
			component.addChild(parseComponent(child));
		}
		return component;
	}

	/** Parses a policy element. */
	private IPolicy parsePolicy(Element element) throws SolmeRioException {
		List<TypeDependency> tolerated = new ArrayList<>();
		for (Element child : childElements(element, TOLERATED_ELEMENT)) {
			tolerated.add(new TypeDependency(child.getAttribute("source"), child.getAttribute("target")));
		}
		return IPolicy.create(getComponent(element.getAttribute("source")),
				getComponent(element.getAttribute("target")),
				parseEnum(EPolicyType.class, element.getAttribute("type"), EPolicyType.ALLOW), tolerated);
	}

	/** Returns the component of the given name. */
	private ComponentNode getComponent(String name) throws SolmeRioException {
		ComponentNode component = componentsByName.get(name);
		if (component == null) {
			throw new SolmeRioException("Policy names unknown component " + name + " in architecture " + uniformPath);
		}
		return component;
	}

	/** Returns the integer value of the attribute, 0 if it is missing or invalid. */
	private int parseInt(Element element, String attribute) {
		String value = element.getAttribute(attribute);
		if (value.isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			logger.warn("Invalid number " + value + " for " + attribute + " in architecture " + uniformPath);
			return 0;
		}
	}

	/** Returns the enum constant of the value, or the default if the value is empty or unknown. */
	private <T extends Enum<T>> T parseEnum(Class<T> type, String value, T defaultValue) {
		if (value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException e) {
			logger.warn("Unknown value " + value + " in architecture " + uniformPath + ", using " + defaultValue);
			return defaultValue;
		}
	}

	/** Returns the direct child elements of the given name. */
	private static List<Element> childElements(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && name.equals(((Element) node).getTagName())) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
