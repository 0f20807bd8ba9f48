package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds a {@link SimulinkModel} from the content of a Simulink file. Both the SLX format (a ZIP archive with XML
 * files) and the MDL text format (nested sections of name/value pairs) are read. The builder reads the blocks, ports,
 * lines, block parameter defaults and Stateflow charts.
 */
public class SimulinkModelBuilder implements Closeable {

	/** The stream the model is read from. */
	private final InputStream inputStream;

	/** The logger for problems that do not prevent building the model. */
	private final ILogger logger;

	/** The uniform path of the model file. */
	private final String uniformPath;

	/** The encoding for MDL files (<code>null</code> for UTF-8 or a guessed encoding). */
	private final Charset encoding;

	/** The entries of the SLX archive by name (empty for MDL files). */
	private final Map<String, byte[]> slxEntries = new HashMap<>();

	/** The settings of the current build. */
	private ModelBuildingParameters parameters;

	/** The block parameter defaults by block type. */
	private final Map<String, Map<String, String>> blockDefaults = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param encoding
	 *            the encoding of MDL files; <code>null</code> to use UTF-8 or the guessed encoding
	 */
	public SimulinkModelBuilder(InputStream inputStream, ILogger logger, String uniformPath, Charset encoding) {
		this.inputStream = inputStream;
		this.logger = logger;
		this.uniformPath = uniformPath;
		this.encoding = encoding;
	}

	/** Reads the model from the stream. */
	public SimulinkModel buildModel(ModelBuildingParameters parameters)
			throws SimulinkModelBuildingException, IOException {
		this.parameters = parameters;
		byte[] content = inputStream.readAllBytes();
		Section root;
		Section stateflow;
		if (isZip(content)) {
			readZipEntries(content);
			root = readSlxBlockDiagram();
			stateflow = readSlxStateflow();
		} else {
			root = new MdlParser(decodeMdl(content)).parse();
			stateflow = root.findChild("Stateflow");
		}

		Section modelSection = findModelSection(root);
		if (modelSection == null) {
			throw new SimulinkModelBuildingException("No model or library found in " + uniformPath);
		}
		readBlockDefaults(root);

		String name = modelSection.params.get("Name");
		if (name == null) {
			name = StringUtils.removeLastPart(StringUtils.getLastPart(uniformPath, '/'), '.');
		}
		SimulinkModel model = new SimulinkModel(name, uniformPath, "Library".equals(modelSection.name));
		for (Map.Entry<String, String> parameter : modelSection.params.entrySet()) {
			model.setParameter(parameter.getKey(), parameter.getValue());
		}
		Section system = resolveSystem(modelSection.findChild("System"));
		if (system != null) {
			buildSystem(system, model);
		}
		if (stateflow != null) {
			new StateflowReader(model).read(stateflow);
		}
		return model;
	}

	/** Returns whether the content starts with the ZIP signature. */
	private static boolean isZip(byte[] content) {
		return content.length > 1 && content[0] == 'P' && content[1] == 'K';
	}

	/** Reads all entries of the SLX archive into {@link #slxEntries}. */
	private void readZipEntries(byte[] content) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					slxEntries.put(StringUtils.stripPrefix(entry.getName(), "/"), zip.readAllBytes());
				}
			}
		}
	}

	/** Reads the block diagram XML of an SLX archive. */
	private Section readSlxBlockDiagram() throws SimulinkModelBuildingException {
		byte[] blockDiagram = slxEntries.get("simulink/blockdiagram.xml");
		if (blockDiagram == null) {
			throw new SimulinkModelBuildingException("No simulink/blockdiagram.xml in " + uniformPath);
		}
		Section root = parseXml(blockDiagram);
		byte[] defaults = slxEntries.get("simulink/bddefaults.xml");
		if (defaults != null) {
			root.children.add(parseXml(defaults));
		}
		return root;
	}

	/** Reads the Stateflow XML of an SLX archive (<code>null</code> if there is none). */
	private Section readSlxStateflow() throws SimulinkModelBuildingException {
		for (Map.Entry<String, byte[]> entry : slxEntries.entrySet()) {
			String name = entry.getKey().toLowerCase();
			if (name.startsWith("simulink/") && name.contains("stateflow") && name.endsWith(".xml")) {
				return parseXml(entry.getValue());
			}
		}
		return null;
	}

	/** Decodes MDL content, using the given encoding, the guessed encoding or UTF-8. */
	private String decodeMdl(byte[] content) {
		Charset charset = StandardCharsets.UTF_8;
		if (encoding != null) {
			charset = encoding;
		} else if (parameters.isGuessMdlEncoding()) {
			Matcher matcher = Pattern.compile("SavedCharacterEncoding\\s+\"([^\"]+)\"")
					.matcher(new String(content, StandardCharsets.ISO_8859_1));
			if (matcher.find() && Charset.isSupported(matcher.group(1))) {
				charset = Charset.forName(matcher.group(1));
			}
		}
		return new String(content, charset);
	}

	/** Finds the "Model" or "Library" section in the top levels of the tree. */
	private static Section findModelSection(Section section) {
		if ("Model".equals(section.name) || "Library".equals(section.name)) {
			return section;
		}
		for (Section child : section.children) {
			if ("Model".equals(child.name) || "Library".equals(child.name)) {
				return child;
			}
		}
		for (Section child : section.children) {
			for (Section grandChild : child.children) {
				if ("Model".equals(grandChild.name) || "Library".equals(grandChild.name)) {
					return grandChild;
				}
			}
		}
		return null;
	}

	/** Reads the block parameter defaults from anywhere in the tree. */
	private void readBlockDefaults(Section section) {
		for (Section child : section.children) {
			if ("BlockParameterDefaults".equals(child.name)) {
				for (Section block : child.children) {
					String type = block.params.get("BlockType");
					if (type != null) {
						blockDefaults.computeIfAbsent(type, key -> new LinkedHashMap<>()).putAll(block.params);
					}
				}
			} else if (!"System".equals(child.name)) {
				readBlockDefaults(child);
			}
		}
	}

	/**
	 * Resolves a system section that only references a file of the SLX archive (attribute "Ref"), e.g.
	 * simulink/systems/system_root.xml.
	 */
	private Section resolveSystem(Section system) throws SimulinkModelBuildingException {
		if (system == null || system.params.get("Ref") == null) {
			return system;
		}
		byte[] content = slxEntries.get("simulink/systems/" + system.params.get("Ref") + ".xml");
		if (content == null) {
			logger.warn("Missing system " + system.params.get("Ref") + " in " + uniformPath);
			return null;
		}
		Section resolved = parseXml(content);
		if (!"System".equals(resolved.name)) {
			resolved = resolved.findChild("System");
		}
		return resolved;
	}

	/** Builds the blocks and lines of the given system into the given parent block. */
	private void buildSystem(Section system, SimulinkBlock parent) throws SimulinkModelBuildingException {
		Map<String, SimulinkBlock> blocksBySid = new HashMap<>();
		for (Section blockSection : system.getChildren("Block")) {
			SimulinkBlock block = buildBlock(blockSection);
			parent.addSubBlock(block);
			String sid = blockSection.params.get("SID");
			if (sid != null) {
				blocksBySid.put(sid, block);
			}
			Section subSystem = resolveSystem(blockSection.findChild("System"));
			if (subSystem != null) {
				buildSystem(subSystem, block);
			}
		}
		for (Section line : system.getChildren("Line")) {
			buildLine(line, null, parent, blocksBySid);
		}
	}

	/** Builds a block with its parameters and ports (without sub blocks). */
	private SimulinkBlock buildBlock(Section section) {
		String type = section.params.get("BlockType");
		String name = section.params.get("Name");
		SimulinkBlock block;
		String sfBlockType = section.params.get("SFBlockType");
		if ((sfBlockType != null && !"NONE".equals(sfBlockType))
				|| "Stateflow".equals(section.params.get("MaskType"))) {
			block = new StateflowBlock(type, name);
		} else {
			block = new SimulinkBlock(type, name);
		}
		Map<String, String> parameters = new LinkedHashMap<>(blockDefaults.getOrDefault(type, Map.of()));
		parameters.putAll(section.params);
		if (("Inport".equals(type) || "Outport".equals(type)) && !parameters.containsKey("Port")) {
			parameters.put("Port", "1");
		}
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			block.setParameter(parameter.getKey(), parameter.getValue());
		}
		createPorts(block, parameters.get("Ports"));
		for (Section port : section.getChildren("Port")) {
			String index = port.params.getOrDefault("PortNumber", "1");
			SimulinkOutPort outPort = getOrCreateOutPort(block, index);
			for (Map.Entry<String, String> parameter : port.params.entrySet()) {
				outPort.setParameter(parameter.getKey(), parameter.getValue());
			}
		}
		return block;
	}

	/**
	 * Creates the ports given by the "Ports" parameter: [in, out, enable, trigger, state, left connections, right
	 * connections, if action, reset].
	 */
	private static void createPorts(SimulinkBlock block, String ports) {
		int[] counts = new int[9];
		if (ports != null) {
			String[] parts = ports.replaceAll("[\\[\\]\\s]", "").split(",");
			for (int i = 0; i < parts.length && i < counts.length; i++) {
				if (parts[i].matches("\\d+")) {
					counts[i] = Integer.parseInt(parts[i]);
				}
			}
		} else if (block.isOfType("Inport")) {
			counts[1] = 1;
		} else if (block.isOfType("Outport")) {
			counts[0] = 1;
		}
		for (int i = 1; i <= counts[0]; i++) {
			new SimulinkInPort(block, String.valueOf(i));
		}
		for (int i = 1; i <= counts[1]; i++) {
			new SimulinkOutPort(block, String.valueOf(i));
		}
		if (counts[2] > 0) {
			new SimulinkInPort(block, "enable");
		}
		if (counts[3] > 0) {
			new SimulinkInPort(block, "trigger");
		}
		if (counts[4] > 0) {
			new SimulinkOutPort(block, "state");
		}
		if (counts[7] > 0) {
			new SimulinkInPort(block, "ifaction");
		}
		if (counts[8] > 0) {
			new SimulinkInPort(block, "Reset");
		}
	}

	/** Returns the out port with the given index, creating it if needed. */
	private static SimulinkOutPort getOrCreateOutPort(SimulinkBlock block, String index) {
		SimulinkOutPort port = block.getOutPort(index);
		if (port == null) {
			port = new SimulinkOutPort(block, index);
		}
		return port;
	}

	/** Returns the in port with the given index, creating it if needed. */
	private static SimulinkInPort getOrCreateInPort(SimulinkBlock block, String index) {
		SimulinkInPort port = block.getInPort(index);
		if (port == null) {
			port = new SimulinkInPort(block, index);
		}
		return port;
	}

	/**
	 * Builds the lines of a line or branch section. The source port is taken from the section itself or, for
	 * branches, from the enclosing line.
	 */
	private void buildLine(Section line, SimulinkOutPort inheritedSrc, SimulinkBlock system,
			Map<String, SimulinkBlock> blocksBySid) {
		SimulinkOutPort src = inheritedSrc;
		String[] srcEndpoint = getEndpoint(line, "Src", system, blocksBySid);
		if (srcEndpoint != null) {
			SimulinkBlock block = findBlock(srcEndpoint[0], system, blocksBySid);
			if (block != null) {
				src = getOrCreateOutPort(block, srcEndpoint[1]);
			}
		}

		String[] dstEndpoint = getEndpoint(line, "Dst", system, blocksBySid);
		boolean hasBranches = !line.getChildren("Branch").isEmpty();
		if (dstEndpoint != null) {
			SimulinkBlock block = findBlock(dstEndpoint[0], system, blocksBySid);
			SimulinkInPort dst = null;
			if (block != null) {
				dst = getOrCreateInPort(block, dstEndpoint[1]);
			}
			addLine(src, dst, line);
		} else if (!hasBranches) {
			addLine(src, null, line);
		}
		for (Section branch : line.getChildren("Branch")) {
			buildLine(branch, src, system, blocksBySid);
		}
	}

	/** Creates a line unless an endpoint is missing and unconnected lines are not preserved. */
	private void addLine(SimulinkOutPort src, SimulinkInPort dst, Section section) {
		if ((src == null || dst == null) && !parameters.isPreserveUnconnectedLines()) {
			return;
		}
		if (src == null && dst == null) {
			return;
		}
		SimulinkLine line = new SimulinkLine(src, dst);
		String name = section.params.get("Name");
		if (name != null) {
			line.setParameter("Name", name);
		}
	}

	/**
	 * Returns the block reference (name or SID) and port index of an endpoint, read from either "SrcBlock"/"SrcPort"
	 * or "Src" (e.g. "5#out:1") for the prefix "Src"; <code>null</code> if the section has no such endpoint.
	 */
	private static String[] getEndpoint(Section section, String prefix, SimulinkBlock system,
			Map<String, SimulinkBlock> blocksBySid) {
		String block = section.params.get(prefix + "Block");
		if (block != null) {
			return new String[] { block, StringUtils.defaultIfNull(section.params.get(prefix + "Port"), "1") };
		}
		String endpoint = section.params.get(prefix);
		if (endpoint == null) {
			return null;
		}
		int hashIndex = endpoint.lastIndexOf('#');
		if (hashIndex < 0) {
			return null;
		}
		String port = endpoint.substring(hashIndex + 1);
		int colonIndex = port.indexOf(':');
		if (colonIndex >= 0) {
			port = port.substring(colonIndex + 1);
		}
		return new String[] { endpoint.substring(0, hashIndex), port };
	}

	/** Finds a block of the system by SID or name. */
	private static SimulinkBlock findBlock(String reference, SimulinkBlock system,
			Map<String, SimulinkBlock> blocksBySid) {
		SimulinkBlock block = blocksBySid.get(reference);
		if (block == null) {
			block = system.getSubBlock(reference);
		}
		return block;
	}

	/** Parses an XML document into a section tree. */
	private Section parseXml(byte[] content) throws SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document document = documentBuilder.parse(new ByteArrayInputStream(content));
			return toSection(document.getDocumentElement());
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SimulinkModelBuildingException("Invalid XML in " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Converts an XML element to a section. Attributes and "P" child elements become parameters, children of
	 * "Children" elements are added directly, all other child elements become child sections.
	 */
	private static Section toSection(Element element) {
		Section section = new Section(element.getTagName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			section.params.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		addChildren(section, element.getChildNodes());
		return section;
	}

	/** Adds the children of an XML element to the section (see {@link #toSection(Element)}). */
	private static void addChildren(Section section, NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (!(nodes.item(i) instanceof Element)) {
				continue;
			}
			Element child = (Element) nodes.item(i);
			if ("P".equals(child.getTagName()) && child.hasAttribute("Name")) {
				section.params.put(child.getAttribute("Name"), child.getTextContent());
			} else if ("Children".equals(child.getTagName())) {
				addChildren(section, child.getChildNodes());
			} else {
				section.children.add(toSection(child));
			}
		}
	}

	/** Closes the input stream. */
	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	/** A section of a model file: a name, parameters and child sections. */
	private static class Section {

		/** The name of the section (e.g. "Block"). */
		private final String name;

		/** The parameters of the section. */
		private final Map<String, String> params = new LinkedHashMap<>();

		/** The child sections. */
		private final List<Section> children = new ArrayList<>();

		/** Constructor. */
		private Section(String name) {
			this.name = name;
		}

		/** Returns the first child with the given name or <code>null</code>. */
		private Section findChild(String childName) {
			for (Section child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}

		/** Returns all children with the given name. */
		private List<Section> getChildren(String childName) {
			List<Section> result = new ArrayList<>();
			for (Section child : children) {
				if (child.name.equals(childName)) {
					result.add(child);
				}
			}
			return result;
		}
	}

	/**
	 * Parser for the MDL text format: <code>Name { ... }</code> opens a section, <code>Name value</code> sets a
	 * parameter. Quoted values may continue with further quoted strings on the following lines.
	 */
	private static class MdlParser {

		/** The text. */
		private final String text;

		/** The current position. */
		private int position = 0;

		/** Constructor. */
		private MdlParser(String text) {
			this.text = text;
		}

		/** Parses the text into a root section holding the top level sections. */
		private Section parse() {
			Section root = new Section("");
			parseContent(root);
			return root;
		}

		/** Parses parameters and sections into the given section until a closing brace or the end. */
		private void parseContent(Section section) {
			while (true) {
				skipWhitespace();
				if (position >= text.length()) {
					return;
				}
				char c = text.charAt(position);
				if (c == '}') {
					position++;
					return;
				}
				if (c == '#') {
					skipToLineEnd();
					continue;
				}
				String key = readKey();
				if (key.isEmpty()) {
					position++;
					continue;
				}
				skipSpacesOnLine();
				if (position < text.length() && text.charAt(position) == '{') {
					position++;
					Section child = new Section(key);
					parseContent(child);
					section.children.add(child);
				} else {
					section.params.put(key, readValue());
				}
			}
		}

		/** Reads a key (up to the next whitespace or brace). */
		private String readKey() {
			int start = position;
			while (position < text.length() && !Character.isWhitespace(text.charAt(position))
					&& text.charAt(position) != '{' && text.charAt(position) != '}') {
				position++;
			}
			return text.substring(start, position);
		}

		/** Reads a value: one or more quoted strings, or the rest of the line up to a closing brace. */
		private String readValue() {
			if (position < text.length() && text.charAt(position) == '"') {
				StringBuilder value = new StringBuilder();
				while (position < text.length() && text.charAt(position) == '"') {
					value.append(readQuoted());
					int afterString = position;
					skipWhitespace();
					if (position >= text.length() || text.charAt(position) != '"') {
						position = afterString;
						break;
					}
				}
				return value.toString();
			}
			int start = position;
			while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r'
					&& text.charAt(position) != '}') {
				position++;
			}
			return text.substring(start, position).trim();
		}

		/** Reads a quoted string, resolving escape sequences. */
		private String readQuoted() {
			StringBuilder value = new StringBuilder();
			position++;
			while (position < text.length() && text.charAt(position) != '"') {
				char c = text.charAt(position);
				if (c == '\\' && position + 1 < text.length()) {
					position++;
					char escaped = text.charAt(position);
					if (escaped == 'n') {
						value.append('\n');
					} else if (escaped == 't') {
						value.append('\t');
					} else {
						value.append(escaped);
					}
				} else {
					value.append(c);
				}
				position++;
			}
			position++;
			return value.toString();
		}

		/** Skips all whitespace. */
		private void skipWhitespace() {
			while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
		}

		/** Skips spaces and tabs on the current line. */
		private void skipSpacesOnLine() {
			while (position < text.length() && (text.charAt(position) == ' ' || text.charAt(position) == '\t')) {
				position++;
			}
		}

		/** Moves to the end of the current line. */
		private void skipToLineEnd() {
			while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
				position++;
			}
		}
	}

	/**
	 * Reads the Stateflow section into charts and links them to the Stateflow blocks of the model. Handles both the
	 * flat MDL layout (parents given by "treeNode"/"linkNode") and the nested XML layout.
	 */
	private static class StateflowReader {

		/** The model. */
		private final SimulinkModel model;

		/** The chart, state, junction and transition sections with their structural parent section. */
		private final List<Section[]> elements = new ArrayList<>();

		/** The created charts, states and junctions by ID. */
		private final Map<String, Object> objectsById = new HashMap<>();

		/** The created states and junctions by chart ID and SSID ("chartId:ssid"). */
		private final Map<String, StateflowNodeBase> nodesBySsid = new HashMap<>();

		/** The ID of the parent chart or state of each chart, state, junction or transition section, by its ID. */
		private final Map<String, String> parentIdById = new HashMap<>();

		/** The sections by ID. */
		private final Map<String, Section> sectionsById = new HashMap<>();

		/** Constructor. */
		private StateflowReader(SimulinkModel model) {
			this.model = model;
		}

		/** Reads the charts of the given Stateflow section. */
		private void read(Section stateflow) {
			collect(stateflow, null);
			Map<String, String> blockIdByChartId = mapChartsToBlocks(stateflow);

			StateflowMachine machine = new StateflowMachine();
			for (Section[] element : elements) {
				if ("chart".equals(element[0].name)) {
					String id = getId(element[0]);
					String resolvedId = blockIdByChartId.getOrDefault(id,
							StringUtils.defaultIfNull(element[0].params.get("name"), id));
					StateflowChart chart = new StateflowChart(id, resolvedId);
					copyParameters(element[0], chart);
					objectsById.put(id, chart);
					machine.addChart(chart);
					SimulinkBlock block = findBlockById(resolvedId);
					if (block instanceof StateflowBlock) {
						((StateflowBlock) block).setChart(chart);
					}
				}
			}
			for (Section[] element : elements) {
				String id = getId(element[0]);
				StateflowNodeBase node = null;
				if ("state".equals(element[0].name)) {
					node = new StateflowState(id);
				} else if ("junction".equals(element[0].name)) {
					node = new StateflowJunction(id);
				}
				if (node != null) {
					copyParameters(element[0], node);
					objectsById.put(id, node);
					String ssid = element[0].params.get("SSID");
					if (ssid != null) {
						nodesBySsid.put(getChartId(id) + ":" + ssid, node);
					}
				}
			}
			for (Section[] element : elements) {
				String id = getId(element[0]);
				Object object = objectsById.get(id);
				if (object instanceof StateflowNodeBase) {
					Object container = getContainer(element);
					if (container instanceof StateflowChart) {
						((StateflowChart) container).addNode((StateflowNodeBase) object);
					} else if (container instanceof StateflowState) {
						((StateflowState) container).addNode((StateflowNodeBase) object);
					}
					// creates the sub viewer of subchart states, even if they are empty
					getContainer(id);
				} else if ("transition".equals(element[0].name)) {
					addTransition(element, id);
				}
			}
			if (!machine.getCharts().isEmpty()) {
				model.setStateflowMachine(machine);
			}
		}

		/** Creates a transition and adds it to its container. */
		private void addTransition(Section[] element, String id) {
			String chartId = getChartId(id);
			StateflowTransition transition = new StateflowTransition(id,
					findEndpoint(element[0].findChild("src"), chartId), findEndpoint(element[0].findChild("dst"), chartId));
			copyParameters(element[0], transition);
			Object container = getContainer(element);
			if (container instanceof StateflowChart) {
				((StateflowChart) container).addTransition(transition);
			} else if (container instanceof StateflowState) {
				((StateflowState) container).addTransition(transition);
			}
		}

		/** Finds the node referenced by a transition endpoint section (by "id" or "SSID"). */
		private StateflowNodeBase findEndpoint(Section endpoint, String chartId) {
			if (endpoint == null) {
				return null;
			}
			String id = endpoint.params.get("id");
			if (id != null && objectsById.get(id) instanceof StateflowNodeBase) {
				return (StateflowNodeBase) objectsById.get(id);
			}
			String ssid = endpoint.params.get("SSID");
			if (ssid != null) {
				return nodesBySsid.get(chartId + ":" + ssid);
			}
			return null;
		}

		/**
		 * Returns the chart or state that holds the element. For subchart states, their sub viewer is returned
		 * (created on first use).
		 */
		private Object getContainer(Section[] element) {
			return getContainer(getParentId(element));
		}

		/**
		 * Returns the chart or state with the given ID. For subchart states, their sub viewer is returned (created on
		 * first use).
		 */
		private Object getContainer(String parentId) {
			Object parent = objectsById.get(parentId);
			if (parent instanceof StateflowState) {
				StateflowState state = (StateflowState) parent;
				Section stateSection = sectionsById.get(parentId);
				if (stateSection != null && "SUBCHART".equals(stateSection.params.get("superState"))) {
					if (state.getSubViewer() == null) {
						state.setSubViewer(new StateflowChart(state.getId(),
								getResolvedId(stateSection) + "/" + state.getName()));
					}
					return state.getSubViewer();
				}
			}
			return parent;
		}

		/** Returns the resolved ID of the chart (or sub viewer) that holds the given element. */
		private String getResolvedId(Section section) {
			for (Section[] element : elements) {
				if (element[0] == section) {
					Object container = getContainer(element);
					if (container instanceof StateflowChart) {
						return ((StateflowChart) container).getResolvedId();
					}
					if (container instanceof StateflowState) {
						return getResolvedId(sectionsById.get(((StateflowState) container).getId()));
					}
				}
			}
			return "";
		}

		/** Returns the ID of the parent chart or state of an element. */
		private String getParentId(Section[] element) {
			if (element[1] != null) {
				return getId(element[1]);
			}
			String link = element[0].params.get("treeNode");
			if (link == null || "transition".equals(element[0].name) || "junction".equals(element[0].name)) {
				link = element[0].params.get("linkNode");
			}
			if (link == null) {
				return element[0].params.get("chart");
			}
			return link.replaceAll("[\\[\\]]", "").trim().split("[\\s,]+")[0];
		}

		/** Returns the ID of the chart that (transitively) holds the element with the given ID. */
		private String getChartId(String id) {
			String current = id;
			for (int depth = 0; current != null && depth < 1000; depth++) {
				Section section = sectionsById.get(current);
				if (section == null || "chart".equals(section.name)) {
					return current;
				}
				current = parentIdById.get(current);
			}
			return current;
		}

		/** Collects the chart, state, junction and transition sections with their structural parents. */
		private void collect(Section section, Section parent) {
			for (Section child : section.children) {
				if (Set.of("chart", "state", "junction", "transition").contains(child.name)) {
					elements.add(new Section[] { child, parent });
					String id = getId(child);
					sectionsById.put(id, child);
					parentIdById.put(id, getParentId(new Section[] { child, parent }));
					if (!"transition".equals(child.name)) {
						collect(child, child);
					}
				} else if (!Set.of("src", "dst").contains(child.name)) {
					collect(child, parent);
				}
			}
		}

		/** Maps chart IDs to the IDs of the Stateflow blocks, using the "instance" sections and the chart names. */
		private Map<String, String> mapChartsToBlocks(Section stateflow) {
			Map<String, String> result = new HashMap<>();
			for (Section[] element : elements) {
				if ("chart".equals(element[0].name)) {
					String name = element[0].params.get("name");
					SimulinkBlock block = findBlockByPath(name);
					if (block != null) {
						result.put(getId(element[0]), block.getId());
					}
				}
			}
			collectInstances(stateflow, result);
			return result;
		}

		/** Maps chart IDs to block IDs by the "instance" sections found below the given section. */
		private void collectInstances(Section section, Map<String, String> result) {
			for (Section child : section.children) {
				if ("instance".equals(child.name)) {
					SimulinkBlock block = findBlockByPath(child.params.get("name"));
					String chartId = child.params.get("chart");
					if (block != null && chartId != null) {
						result.put(chartId.trim(), block.getId());
					}
				} else {
					collectInstances(child, result);
				}
			}
		}

		/** Finds a block by its path, with or without the model name at the front. */
		private SimulinkBlock findBlockByPath(String path) {
			if (path == null) {
				return null;
			}
			SimulinkBlock block = findBlockById(path);
			if (block == null) {
				block = findBlockById(model.getId() + "/" + path);
			}
			return block;
		}

		/** Finds a block by its ID (full path starting with the model name). */
		private SimulinkBlock findBlockById(String id) {
			List<String> names = new ArrayList<>();
			StringBuilder current = new StringBuilder();
			for (int i = 0; i < id.length(); i++) {
				char c = id.charAt(i);
				if (c == '/' && i + 1 < id.length() && id.charAt(i + 1) == '/') {
					current.append('/');
					i++;
				} else if (c == '/') {
					names.add(current.toString());
					current.setLength(0);
				} else {
					current.append(c);
				}
			}
			names.add(current.toString());
			if (names.isEmpty() || !names.get(0).equals(model.getName())) {
				return null;
			}
			SimulinkBlock block = model;
			for (int i = 1; i < names.size() && block != null; i++) {
				block = block.getSubBlock(names.get(i));
			}
			return block;
		}

		/** Returns the ID of a Stateflow section. */
		private static String getId(Section section) {
			String id = section.params.get("id");
			if (id == null) {
				id = section.params.get("SSID");
			}
			return StringUtils.emptyIfNull(id).trim();
		}

		/** Copies the simple parameters of a section to an element. */
		private static void copyParameters(Section section,
				SimulinkElementBase element) {
			for (Map.Entry<String, String> parameter : section.params.entrySet()) {
				element.setParameter(parameter.getKey(), parameter.getValue());
			}
		}
	}
}
