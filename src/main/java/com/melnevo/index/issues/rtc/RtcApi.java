package com.melnevo.index.issues.rtc;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads work items from the reportable REST interface of a Rational Team Concert (RTC) server
 * (<code>rpt/repository/workitem</code>), authenticating with user name and password. Results spanning several pages
 * are followed through their <code>next</code> links.
 */
public class RtcApi {

	/** The server type used in error messages. */
	private static final String SERVER_TYPE = "RTC";

	/** Timeout of a request: five minutes. */
	private static final long TIMEOUT_MILLISECONDS = 5 * 60 * 1000;

	/** The fields read of each work item. */
	private static final String FIELDS = "id|itemId|summary|description|creationDate|modified|resolutionDate"
			+ "|state/name|owner/name|creator/name|type/name|parent/id|allExtensions/(key|displayValue)"
			+ "|auditableLinks/(name|sourceRef/referencedItem/itemId|targetRef/referencedItem/itemId)";

	/** The base URL of the server (e.g. <code>https://host/ccm</code>), without trailing slash. */
	private final String url;

	/** The user name. */
	private final String userName;

	/** The password. */
	private final String password;

	/** Constructor. */
	public RtcApi(String url, String userName, String password) {
		this.url = url.replaceAll("/+$", "");
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Returns the work items of the project areas that were modified at or after the given time, restricted to the
	 * given item types (all if empty) and the additional filter condition (none if empty). Of the custom attributes,
	 * only the given ones are kept; of the links, the parent and those of the given link types.
	 */
	public List<WorkItem> fetchModifiedWorkItems(List<String> projects, long modifiedSince,
			PairList<String, Boolean> customFields, Set<String> itemTypes, String additionalFieldFilter,
			List<String> linkTypes) throws BugTrackerException {
		String condition = "modified>=" + Instant.ofEpochMilli(modifiedSince);
		condition += or("projectArea/name", projects);
		condition += or("type/id", itemTypes);
		if (additionalFieldFilter != null && !additionalFieldFilter.isEmpty()) {
			condition += " and " + additionalFieldFilter;
		}
		String query = url + "/rpt/repository/workitem?fields=" + URLEncoder
				.encode("workitem/workItem[" + condition + "]/(" + FIELDS + ")", StandardCharsets.UTF_8);
		List<WorkItem> workItems = new ArrayList<>();
		while (query != null) {
			Element root = fetch(query);
			for (Element workItem : children(root, "workItem")) {
				workItems.add(parseWorkItem(workItem, customFields.extractFirstList(), linkTypes));
			}
			query = "next".equals(root.getAttribute("rel")) && !root.getAttribute("href").isEmpty()
					? root.getAttribute("href") : null;
		}
		return workItems;
	}

	/** Returns the condition that the field has one of the values, or none if there are no values. */
	private static String or(String field, Collection<String> values) {
		if (values.isEmpty()) {
			return "";
		}
		return " and (" + values.stream().map(value -> field + "='" + value.replace("'", "''") + "'")
				.collect(Collectors.joining(" or ")) + ")";
	}

	/** Fetches the URL and returns the root element of the answer. */
	private Element fetch(String query) throws BugTrackerException {
		try {
			URI uri = new URI(query);
			HttpClientContext context = HttpClientUtils.getContext(url, userName, password, null);
			try (CloseableHttpClient httpClient = HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLISECONDS).build();
					CloseableHttpResponse response = HttpClientUtils.executeGet(httpClient, uri, context)) {
				HttpClientUtils.checkStatusCode(response.getStatusLine(), SERVER_TYPE, uri, BugTrackerException::new);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				return factory.newDocumentBuilder()
						.parse(new InputSource(new StringReader(EntityUtils.toString(response.getEntity()))))
						.getDocumentElement();
			}
		} catch (URISyntaxException | IOException | ParserConfigurationException | SAXException e) {
			throw new BugTrackerException("Could not read work items from " + SERVER_TYPE + ": " + e.getMessage(), e);
		}
	}

	/** Creates the work item of a <code>workItem</code> element. */
	private WorkItem parseWorkItem(Element element, List<String> customFields, List<String> linkTypes) {
		Map<String, String> customAttributes = new HashMap<>();
		for (Element extension : children(element, "allExtensions")) {
			String key = text(extension, "key");
			if (customFields.contains(key)) {
				customAttributes.put(key, text(extension, "displayValue"));
			}
		}
		String itemId = text(element, "itemId");
		ListMap<String, String> links = new ListMap<>();
		for (Element link : children(element, "auditableLinks")) {
			String type = text(link, "name");
			String source = text(child(link, "sourceRef"), "referencedItem/itemId");
			String target = text(child(link, "targetRef"), "referencedItem/itemId");
			if (linkTypes.contains(type) && source != null && target != null) {
				links.add(type, itemId.equals(source) ? target : source);
			}
		}
		String id = text(element, "id");
		return new WorkItem(id, itemId, text(element, "summary"), text(element, "description"),
				text(element, "creator/name"), text(element, "owner/name"), text(element, "state/name"),
				text(element, "resolutionDate") != null, parseTime(text(element, "creationDate")),
				parseTime(text(element, "modified")), url + "/resource/itemName/com.ibm.team.workitem.WorkItem/" + id,
				text(element, "type/name"), text(element, "parent/id"), customAttributes, links);
	}

	/** Parses a time of the interface, 0 if there is none. */
	private static long parseTime(String time) {
		if (time == null) {
			return 0;
		}
		return OffsetDateTime.parse(time.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant().toEpochMilli();
	}

	/** Returns the child elements of the element with the given name. */
	private static List<Element> children(Element element, String name) {
		List<Element> children = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/** Returns the first child element with the given name, or null. */
	private static Element child(Element element, String name) {
		if (element == null) {
			return null;
		}
		List<Element> children = children(element, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/** Returns the text of the element at the slash-separated path below the element, or null if there is none. */
	private static String text(Element element, String path) {
		for (String name : path.split("/")) {
			element = child(element, name);
		}
		if (element == null || element.getTextContent().isEmpty()) {
			return null;
		}
		return element.getTextContent();
	}
}
