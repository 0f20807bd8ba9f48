package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Evaluates XPath expressions on trees of {@link ShallowEntity shallow entities}. Element names are the entity types
 * (e.g. <code>STATEMENT</code>); the document node is the {@link DocumentRootShallowEntity} (or the topmost ancestor).
 * <p>
 * Supported: absolute and relative location paths with <code>/</code> and <code>//</code>, the axes child, descendant,
 * descendant-or-self, self, parent, ancestor, preceding-sibling and following-sibling, the node tests
 * <code>NAME</code>, <code>*</code> and <code>node()</code>, <code>.</code> and <code>..</code>, predicates (numeric or
 * boolean), union <code>|</code>, <code>and</code>, <code>or</code>, <code>=</code>, <code>!=</code>, parentheses,
 * and the functions <code>not</code>, <code>count</code>, <code>position</code>, <code>last</code>,
 * <code>true</code>, <code>false</code> and the entity functions <code>subtype('s')</code>,
 * <code>name-matches('regex')</code>, <code>anytoken('TYPE', ...)</code> and <code>modifiers('m')</code>. Between
 * boolean operands, <code>|</code> means "or".
 */
public final class ShallowEntityXPath {

	/** The expression text. */
	private final String expression;

	/** The current parse position. */
	private int position = 0;

	/** The document node of the evaluation. */
	private final ShallowEntity documentNode;

	/** The pre-order index of every entity below the document node. */
	private final Map<ShallowEntity, Integer> documentOrder = new IdentityHashMap<>();

	/** Constructor. */
	private ShallowEntityXPath(String expression, ShallowEntity contextEntity) {
		this.expression = expression;
		ShallowEntity top = contextEntity;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		this.documentNode = top;
		index(top);
	}

	/** Records the pre-order indices of the entity and its descendants. */
	private void index(ShallowEntity entity) {
		documentOrder.put(entity, documentOrder.size());
		for (ShallowEntity child : entity.getChildren()) {
			index(child);
		}
	}

	/**
	 * Returns the entities selected by the expression evaluated with the given entity as context node, in document
	 * order.
	 * 
	 * @throws CheckException
	 *             if the expression is invalid or does not select entities
	 */
	public static List<ShallowEntity> select(ShallowEntity contextEntity, String expression) throws CheckException {
		ShallowEntityXPath xpath = new ShallowEntityXPath(expression, contextEntity);
		try {
			IExpression parsed = xpath.parseOr();
			xpath.skipSpace();
			if (xpath.position < expression.length()) {
				throw xpath.error("Unexpected text");
			}
			Object result = parsed.evaluate(new EvaluationContext(contextEntity, 1, 1));
			if (!(result instanceof List)) {
				throw new CheckException("XPath expression does not select entities: " + expression);
			}
			@SuppressWarnings("unchecked")
			List<ShallowEntity> entities = (List<ShallowEntity>) result;
			return new ArrayList<>(entities);
		} catch (XPathSyntaxException e) {
			throw new CheckException(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- evaluation model

	/** The context of an evaluation: node, position and size of the node list. */
	private static final class EvaluationContext {

		/** The context node. */
		private final ShallowEntity node;

		/** The 1-based position. */
		private final int position;

		/** The size of the context node list. */
		private final int size;

		/** Constructor. */
		private EvaluationContext(ShallowEntity node, int position, int size) {
			this.node = node;
			this.position = position;
			this.size = size;
		}
	}

	/** A parsed expression. Results are node lists, Booleans, Doubles or Strings. */
	@FunctionalInterface
	private interface IExpression {

		/** Evaluates the expression. */
		Object evaluate(EvaluationContext context) throws XPathSyntaxException;
	}

	/** A parsed location step: maps one context node to the selected nodes. */
	@FunctionalInterface
	private interface IStep {

		/** Applies the step to one context node. */
		List<ShallowEntity> apply(ShallowEntity node) throws XPathSyntaxException;
	}

	/** Thrown for invalid expressions. */
	private static final class XPathSyntaxException extends Exception {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		private XPathSyntaxException(String message) {
			super(message);
		}
	}

	/** Creates a syntax exception for the current position. */
	private XPathSyntaxException error(String message) {
		return new XPathSyntaxException(
				message + " at position " + position + " of XPath expression '" + expression + "'");
	}

	// ---------------------------------------------------------------- conversions

	/** Converts a value to a boolean. */
	private static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Double) {
			double number = (Double) value;
			return number != 0 && !Double.isNaN(number);
		}
		if (value instanceof String) {
			return !((String) value).isEmpty();
		}
		return !((List<?>) value).isEmpty();
	}

	/** Converts a value to a number. */
	private static double toNumber(Object value) {
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		return toNumber(toStringValue(value));
	}

	/** Returns the string value of a value. */
	private static String toStringValue(Object value) {
		if (value instanceof List) {
			List<?> nodes = (List<?>) value;
			if (nodes.isEmpty()) {
				return "";
			}
			String name = ((ShallowEntity) nodes.get(0)).getName();
			return name == null ? "" : name;
		}
		if (value instanceof Double) {
			double number = (Double) value;
			if (number == Math.rint(number) && !Double.isInfinite(number)) {
				return Long.toString((long) number);
			}
		}
		return String.valueOf(value);
	}

	/** Returns the node list of a value. */
	@SuppressWarnings("unchecked")
	private List<ShallowEntity> toNodes(Object value) throws XPathSyntaxException {
		if (!(value instanceof List)) {
			throw error("Node set expected");
		}
		return (List<ShallowEntity>) value;
	}

	/** Compares two values for (in)equality following XPath's rules. */
	private static boolean compare(Object left, Object right, boolean equal) {
		if (left instanceof List && right instanceof List) {
			for (Object leftNode : (List<?>) left) {
				for (Object rightNode : (List<?>) right) {
					if (toStringValue(List.of(leftNode)).equals(toStringValue(List.of(rightNode))) == equal) {
						return true;
					}
				}
			}
			return false;
		}
		if (left instanceof List || right instanceof List) {
			Object other = left instanceof List ? right : left;
			List<?> nodes = (List<?>) (left instanceof List ? left : right);
			if (other instanceof Boolean) {
				return (toBoolean(nodes) == (Boolean) other) == equal;
			}
			for (Object node : nodes) {
				if (compare(toStringValue(List.of(node)), other, equal)) {
					return true;
				}
			}
			return false;
		}
		boolean result;
		if (left instanceof Boolean || right instanceof Boolean) {
			result = toBoolean(left) == toBoolean(right);
		} else if (left instanceof Double || right instanceof Double) {
			result = toNumber(left) == toNumber(right);
		} else {
			result = left.equals(right);
		}
		return result == equal;
	}

	/** Sorts the nodes into document order and removes duplicates. */
	private List<ShallowEntity> inDocumentOrder(List<ShallowEntity> nodes) {
		Map<ShallowEntity, Boolean> seen = new IdentityHashMap<>();
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity node : nodes) {
			if (seen.put(node, Boolean.TRUE) == null) {
				result.add(node);
			}
		}
		result.sort((a, b) -> Integer.compare(documentOrder.getOrDefault(a, Integer.MAX_VALUE),
				documentOrder.getOrDefault(b, Integer.MAX_VALUE)));
		return result;
	}

	// ---------------------------------------------------------------- lexing helpers

	/** Skips whitespace. */
	private void skipSpace() {
		while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
			position++;
		}
	}

	/** Returns whether the text follows (after whitespace), without consuming it. */
	private boolean lookingAt(String text) {
		skipSpace();
		return expression.startsWith(text, position);
	}

	/** Consumes the text if it follows. */
	private boolean accept(String text) {
		if (lookingAt(text)) {
			position += text.length();
			return true;
		}
		return false;
	}

	/** Consumes the text or fails. */
	private void expect(String text) throws XPathSyntaxException {
		if (!accept(text)) {
			throw error("Expected '" + text + "'");
		}
	}

	/** Consumes the keyword if it follows as a whole word. */
	private boolean acceptKeyword(String keyword) {
		skipSpace();
		int end = position + keyword.length();
		if (expression.startsWith(keyword, position)
				&& (end >= expression.length() || !isNameChar(expression.charAt(end)))) {
			position = end;
			return true;
		}
		return false;
	}

	/** Whether the character may be part of a name. */
	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-';
	}

	/** Reads a name (letters, digits, '_' and '-'). */
	private String readName() throws XPathSyntaxException {
		skipSpace();
		int start = position;
		while (position < expression.length() && isNameChar(expression.charAt(position))) {
			position++;
		}
		if (start == position) {
			throw error("Name expected");
		}
		return expression.substring(start, position);
	}

	// ---------------------------------------------------------------- parsing

	/** Parses an or-expression (also '|'). */
	private IExpression parseOr() throws XPathSyntaxException {
		IExpression left = parseAnd();
		while (true) {
			if (acceptKeyword("or")) {
				IExpression first = left;
				IExpression second = parseAnd();
				left = context -> toBoolean(first.evaluate(context)) || toBoolean(second.evaluate(context));
			} else if (accept("|")) {
				IExpression first = left;
				IExpression second = parseAnd();
				left = context -> {
					Object firstValue = first.evaluate(context);
					Object secondValue = second.evaluate(context);
					if (firstValue instanceof List && secondValue instanceof List) {
						List<ShallowEntity> union = new ArrayList<>(toNodes(firstValue));
						union.addAll(toNodes(secondValue));
						return inDocumentOrder(union);
					}
					return toBoolean(firstValue) || toBoolean(secondValue);
				};
			} else {
				return left;
			}
		}
	}

	/** Parses an and-expression. */
	private IExpression parseAnd() throws XPathSyntaxException {
		IExpression left = parseEquality();
		while (acceptKeyword("and")) {
			IExpression first = left;
			IExpression second = parseEquality();
			left = context -> toBoolean(first.evaluate(context)) && toBoolean(second.evaluate(context));
		}
		return left;
	}

	/** Parses an (in)equality. */
	private IExpression parseEquality() throws XPathSyntaxException {
		IExpression left = parsePath();
		if (accept("!=")) {
			IExpression first = left;
			IExpression second = parsePath();
			return context -> compare(first.evaluate(context), second.evaluate(context), false);
		}
		if (accept("=")) {
			IExpression first = left;
			IExpression second = parsePath();
			return context -> compare(first.evaluate(context), second.evaluate(context), true);
		}
		return left;
	}

	/** Parses a path or primary expression. */
	private IExpression parsePath() throws XPathSyntaxException {
		skipSpace();
		if (position >= expression.length()) {
			throw error("Expression expected");
		}
		char c = expression.charAt(position);
		IExpression primary = null;
		if (c == '(') {
			position++;
			IExpression inner = parseOr();
			expect(")");
			primary = inner;
		} else if (c == '\'' || c == '"') {
			int end = expression.indexOf(c, position + 1);
			if (end < 0) {
				throw error("Unterminated string");
			}
			String literal = expression.substring(position + 1, end);
			position = end + 1;
			return context -> literal;
		} else if (Character.isDigit(c)) {
			int start = position;
			while (position < expression.length()
					&& (Character.isDigit(expression.charAt(position)) || expression.charAt(position) == '.')) {
				position++;
			}
			double number;
			try {
				number = Double.parseDouble(expression.substring(start, position));
			} catch (NumberFormatException e) {
				throw error("Invalid number");
			}
			return context -> number;
		} else if (isFunctionCall()) {
			primary = parseFunctionCall();
		}

		if (primary != null) {
			List<IExpression> predicates = parsePredicates();
			IExpression base = primary;
			IExpression filtered = predicates.isEmpty() ? base : context -> {
				Object value = base.evaluate(context);
				return applyPredicates(toNodes(value), predicates);
			};
			if (lookingAt("/")) {
				List<IStep> steps = parseRelativeSteps(true);
				return context -> applySteps(toNodes(filtered.evaluate(context)), steps);
			}
			return filtered;
		}
		return parseLocationPath();
	}

	/** Whether a function call (other than a node test) follows. */
	private boolean isFunctionCall() {
		int save = position;
		try {
			if (!Character.isLetter(expression.charAt(position))) {
				return false;
			}
			String name = readName();
			skipSpace();
			return position < expression.length() && expression.charAt(position) == '(' && !"node".equals(name);
		} catch (XPathSyntaxException e) {
			return false;
		} finally {
			position = save;
		}
	}

	/** Parses a function call. */
	private IExpression parseFunctionCall() throws XPathSyntaxException {
		String name = readName();
		expect("(");
		List<IExpression> arguments = new ArrayList<>();
		if (!accept(")")) {
			do {
				arguments.add(parseOr());
			} while (accept(","));
			expect(")");
		}
		switch (name) {
		case "not":
			requireArguments(name, arguments, 1);
			return context -> !toBoolean(arguments.get(0).evaluate(context));
		case "true":
			return context -> Boolean.TRUE;
		case "false":
			return context -> Boolean.FALSE;
		case "position":
			return context -> (double) context.position;
		case "last":
			return context -> (double) context.size;
		case "count":
			requireArguments(name, arguments, 1);
			return context -> (double) toNodes(arguments.get(0).evaluate(context)).size();
		case "subtype":
			requireArguments(name, arguments, 1);
			return context -> toStringValue(arguments.get(0).evaluate(context)).equals(context.node.getSubtype());
		case "name-matches":
			requireArguments(name, arguments, 1);
			return context -> {
				String entityName = context.node.getName();
				if (entityName == null) {
					return false;
				}
				try {
					return Pattern.compile(toStringValue(arguments.get(0).evaluate(context))).matcher(entityName)
							.matches();
				} catch (PatternSyntaxException e) {
					throw error("Invalid regular expression " + e.getPattern());
				}
			};
		case "anytoken":
			return context -> {
				List<String> typeNames = new ArrayList<>();
				for (IExpression argument : arguments) {
					typeNames.add(toStringValue(argument.evaluate(context)));
				}
				for (IToken token : context.node.ownStartTokens()) {
					if (typeNames.contains(token.getType().name())) {
						return true;
					}
				}
				return false;
			};
		case "modifiers":
			return context -> {
				for (IExpression argument : arguments) {
					String modifier = toStringValue(argument.evaluate(context));
					for (IToken token : context.node.ownStartTokens()) {
						if (token.getText().equalsIgnoreCase(modifier)) {
							return true;
						}
					}
				}
				return false;
			};
		default:
			throw error("Unknown function " + name);
		}
	}

	/** Fails if the function has not the given number of arguments. */
	private void requireArguments(String name, List<IExpression> arguments, int count) throws XPathSyntaxException {
		if (arguments.size() != count) {
			throw error("Function " + name + " needs " + count + " argument(s)");
		}
	}

	/** Parses a location path. */
	private IExpression parseLocationPath() throws XPathSyntaxException {
		if (lookingAt("/")) {
			if (lookingAt("//")) {
				List<IStep> steps = parseRelativeSteps(true);
				return context -> applySteps(Collections.singletonList(documentNode), steps);
			}
			position++;
			skipSpace();
			if (position >= expression.length() || !startsStep()) {
				return context -> Collections.singletonList(documentNode);
			}
			List<IStep> steps = parseRelativeSteps(false);
			return context -> applySteps(Collections.singletonList(documentNode), steps);
		}
		List<IStep> steps = parseRelativeSteps(false);
		return context -> applySteps(Collections.singletonList(context.node), steps);
	}

	/** Whether a location step follows. */
	private boolean startsStep() {
		char c = expression.charAt(position);
		return Character.isLetter(c) || c == '*' || c == '.' || c == '@';
	}

	/**
	 * Parses steps separated by '/' or '//'.
	 * 
	 * @param leadingSeparator
	 *            whether the steps start with a separator
	 */
	private List<IStep> parseRelativeSteps(boolean leadingSeparator) throws XPathSyntaxException {
		List<IStep> steps = new ArrayList<>();
		boolean needStep = !leadingSeparator;
		while (true) {
			if (!needStep) {
				if (accept("//")) {
					steps.add(node -> descendantsOrSelf(node));
				} else if (!accept("/")) {
					return steps;
				}
			}
			steps.add(parseStep());
			needStep = false;
		}
	}

	/** Parses one location step. */
	private IStep parseStep() throws XPathSyntaxException {
		if (accept("..")) {
			return node -> node.getParent() == null ? Collections.emptyList()
					: Collections.singletonList(node.getParent());
		}
		if (accept(".")) {
			return Collections::singletonList;
		}
		String axis = "child";
		int save = position;
		if (!lookingAt("*")) {
			String name = readName();
			if (accept("::")) {
				axis = name;
			} else {
				position = save;
			}
		}
		String nodeTest;
		if (accept("*")) {
			nodeTest = "*";
		} else {
			nodeTest = readName();
			if (accept("(")) {
				expect(")");
				if (!"node".equals(nodeTest)) {
					throw error("Unknown node test " + nodeTest + "()");
				}
				nodeTest = "*";
			}
		}
		String axisName = axis;
		String test = nodeTest;
		List<IExpression> predicates = parsePredicates();
		return node -> {
			List<ShallowEntity> candidates = new ArrayList<>();
			for (ShallowEntity candidate : axis(node, axisName)) {
				if (candidate != documentNode || !(documentNode instanceof DocumentRootShallowEntity)) {
					if ("*".equals(test) || candidate.getType().name().equals(test)) {
						candidates.add(candidate);
					}
				}
			}
			return applyPredicates(candidates, predicates);
		};
	}

	/** Parses a sequence of predicates. */
	private List<IExpression> parsePredicates() throws XPathSyntaxException {
		List<IExpression> predicates = new ArrayList<>();
		while (accept("[")) {
			predicates.add(parseOr());
			expect("]");
		}
		return predicates;
	}

	/** Filters the nodes (in axis order) by the predicates. */
	private List<ShallowEntity> applyPredicates(List<ShallowEntity> nodes, List<IExpression> predicates)
			throws XPathSyntaxException {
		List<ShallowEntity> current = nodes;
		for (IExpression predicate : predicates) {
			List<ShallowEntity> next = new ArrayList<>();
			for (int i = 0; i < current.size(); i++) {
				Object value = predicate.evaluate(new EvaluationContext(current.get(i), i + 1, current.size()));
				boolean keep;
				if (value instanceof Double) {
					keep = ((Double) value) == i + 1;
				} else {
					keep = toBoolean(value);
				}
				if (keep) {
					next.add(current.get(i));
				}
			}
			current = next;
		}
		return current;
	}

	/** Applies the steps to the nodes. */
	private List<ShallowEntity> applySteps(List<ShallowEntity> nodes, List<IStep> steps) throws XPathSyntaxException {
		List<ShallowEntity> current = nodes;
		for (IStep step : steps) {
			List<ShallowEntity> next = new ArrayList<>();
			for (ShallowEntity node : current) {
				next.addAll(step.apply(node));
			}
			current = inDocumentOrder(next);
		}
		return current;
	}

	/** Returns the nodes of the axis of the node, in axis order. */
	private List<ShallowEntity> axis(ShallowEntity node, String axis) throws XPathSyntaxException {
		List<ShallowEntity> result = new ArrayList<>();
		switch (axis) {
		case "child":
			return node.getChildren();
		case "descendant":
			for (ShallowEntity child : node.getChildren()) {
				result.addAll(descendantsOrSelf(child));
			}
			return result;
		case "descendant-or-self":
			return descendantsOrSelf(node);
		case "self":
			return Collections.singletonList(node);
		case "parent":
			return node.getParent() == null ? result : Collections.singletonList(node.getParent());
		case "ancestor":
			for (ShallowEntity parent = node.getParent(); parent != null; parent = parent.getParent()) {
				result.add(parent);
			}
			return result;
		case "preceding-sibling":
		case "following-sibling":
			if (node.getParent() == null) {
				return result;
			}
			List<ShallowEntity> siblings = node.getParent().getChildren();
			int index = siblings.indexOf(node);
			if ("preceding-sibling".equals(axis)) {
				for (int i = index - 1; i >= 0; i--) {
					result.add(siblings.get(i));
				}
			} else {
				result.addAll(siblings.subList(index + 1, siblings.size()));
			}
			return result;
		default:
			throw error("Unsupported axis " + axis);
		}
	}

	/** Returns the node and its descendants in document order. */
	private static List<ShallowEntity> descendantsOrSelf(ShallowEntity node) {
		List<ShallowEntity> result = new ArrayList<>();
		result.add(node);
		for (ShallowEntity child : node.getChildren()) {
			result.addAll(descendantsOrSelf(child));
		}
		return result;
	}
}
