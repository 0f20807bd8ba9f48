package com.melnevo.index.dataflow;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.ReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Constructs control flow graphs from the shallow entities of an element: first one graph for the top-level
 * statements of the file, then one per method (outer methods before inner ones). Each statement becomes a node whose
 * reads and writes are found with token heuristics; branches, loops, switches, <code>try</code> blocks and jumps
 * (<code>return</code>, <code>throw</code>, <code>break</code>, <code>continue</code>) shape the edges.
 */
public class CFGConstructor {

	/** The statements whose head is followed by a body that runs once or not at all. */
	private static final Set<String> BLOCK_STATEMENTS = Set.of("anonymous block", "synchronized", "lock", "fixed",
			"using", "with", "else", "else if", "catch", "finally", "try");

	/** The statements that loop over their body. */
	private static final Set<String> LOOP_STATEMENTS = Set.of("while", "for", "foreach");

	/**
	 * Returns the control flow graphs of the element (the file's graph first, then the methods' graphs), or an empty
	 * list if the language has no dataflow heuristics.
	 */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities, ILogger logger) {
		List<ControlFlowGraph> graphs = new ArrayList<>();
		if (!DataFlowHeuristicFactory.supportsLanguage(language) || entities == null) {
			logger.debug("No control flow graphs for " + uniformPath + " in language " + language);
			return graphs;
		}
		Set<String> globalVariables = new LinkedHashSet<>();
		List<ShallowEntity> methods = new ArrayList<>();
		collectGlobalsAndMethods(entities, globalVariables, methods);

		ControlFlowNode fileRoot = ControlFlowNode.createSynthetic();
		new Builder().sequence(entities, Collections.singletonList(fileRoot));
		graphs.add(new ControlFlowGraph(uniformPath, entities, fileRoot, globalVariables));

		for (ShallowEntity method : methods) {
			ControlFlowNode root = new ControlFlowNode(method.ownStartTokens());
			addParameterWrites(method.ownStartTokens(), root.getReadWriteInfo());
			new Builder().sequence(method.getChildren(), Collections.singletonList(root));
			Set<String> usedGlobals = new LinkedHashSet<>();
			for (IToken token : method.includedTokens()) {
				if (token.getType() == ETokenType.IDENTIFIER && globalVariables.contains(token.getText())) {
					usedGlobals.add(token.getText());
				}
			}
			graphs.add(new ControlFlowGraph(method.getName(), Collections.singletonList(method), root, usedGlobals));
		}
		return graphs;
	}

	/** Collects the names of the attributes (fields, global variables) and the methods with a body, outer first. */
	private static void collectGlobalsAndMethods(List<ShallowEntity> entities, Set<String> globalVariables,
			List<ShallowEntity> methods) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getName() != null) {
				globalVariables.add(entity.getName());
			} else if (entity.getType() == EShallowEntityType.METHOD && entity.hasChildren()) {
				methods.add(entity);
			}
		}
		for (ShallowEntity entity : entities) {
			collectGlobalsAndMethods(entity.getChildren(), globalVariables, methods);
		}
	}

	/** Adds a definition for each parameter in the first parenthesis of the method head. */
	private static void addParameterWrites(List<IToken> head, ReadWriteInfo info) {
		int open = indexOfType(head, ETokenType.LPAREN, 0);
		if (open < 0) {
			return;
		}
		int depth = 0;
		String lastIdentifier = null;
		boolean inDefaultValue = false;
		for (int i = open + 1; i < head.size(); i++) {
			ETokenType type = head.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LT || type == ETokenType.LBRACK) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.GT || type == ETokenType.RBRACK) && depth > 0) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.RPAREN)) {
				if (lastIdentifier != null) {
					info.addDefinition(new VariableWrite(lastIdentifier, EVariableWriteType.OTHER));
				}
				lastIdentifier = null;
				inDefaultValue = false;
				if (type == ETokenType.RPAREN) {
					return;
				}
			} else if (depth == 0 && type == ETokenType.EQ) {
				inDefaultValue = true;
			} else if (depth == 0 && !inDefaultValue && type == ETokenType.IDENTIFIER) {
				lastIdentifier = head.get(i).getText();
			}
		}
	}

	/** Returns the index of the first token of the type at or after the start, or -1. */
	private static int indexOfType(List<IToken> tokens, ETokenType type, int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/** A statement that <code>break</code> (and possibly <code>continue</code>) jumps out of. */
	private static class JumpTarget {

		/** The node <code>continue</code> jumps to, or <code>null</code> for a switch. */
		private final ControlFlowNode continueTarget;

		/** The nodes that break out of the statement. */
		private final List<ControlFlowNode> breaks = new ArrayList<>();

		/** Constructor. */
		private JumpTarget(ControlFlowNode continueTarget) {
			this.continueTarget = continueTarget;
		}
	}

	/** Builds the nodes and edges of one graph. */
	private static class Builder {

		/** The enclosing loops and switches, innermost first. */
		private final Deque<JumpTarget> jumpTargets = new ArrayDeque<>();

		/** The switch heads of the enclosing switch bodies, innermost first. */
		private final Deque<ControlFlowNode> switchHeads = new ArrayDeque<>();

		/**
		 * Builds the statements in order, the first reached from the given nodes; returns the nodes that flow on to
		 * whatever follows the statements.
		 */
		private List<ControlFlowNode> sequence(List<ShallowEntity> entities, List<ControlFlowNode> predecessors) {
			List<ControlFlowNode> current = new ArrayList<>(predecessors);
			for (int i = 0; i < entities.size(); i++) {
				ShallowEntity entity = entities.get(i);
				String subtype = entity.getSubtype();
				if (entity.getType() == EShallowEntityType.META && ("case".equals(subtype)
						|| "default".equals(subtype)) && !switchHeads.isEmpty()) {
					current.add(switchHeads.peek());
					continue;
				}
				if (entity.getType() != EShallowEntityType.STATEMENT || "empty statement".equals(subtype)) {
					continue;
				}
				if ("if".equals(subtype)) {
					i = buildIf(entities, i, current);
				} else if (LOOP_STATEMENTS.contains(subtype) && entity.hasChildren()) {
					current = buildLoop(entity, current);
				} else if ("do".equals(subtype)) {
					current = buildDo(entity, current);
				} else if ("switch".equals(subtype)) {
					current = buildSwitch(entity, current);
				} else if ("try".equals(subtype)) {
					i = buildTry(entities, i, current);
				} else if (BLOCK_STATEMENTS.contains(subtype)) {
					ControlFlowNode head = node(entity.ownStartTokens(), current);
					current = sequence(entity.getChildren(), Collections.singletonList(head));
				} else {
					current = buildSimpleStatement(entity, current);
				}
			}
			return current;
		}

		/**
		 * Builds the <code>if</code> at the index with its <code>else if</code> and <code>else</code> siblings, replacing
		 * the content of <code>current</code> by the exits; returns the index of the last sibling used.
		 */
		private int buildIf(List<ShallowEntity> entities, int index, List<ControlFlowNode> current) {
			List<ControlFlowNode> exits = new ArrayList<>();
			ControlFlowNode condition = conditionNode(entities.get(index), current);
			exits.addAll(sequence(entities.get(index).getChildren(), Collections.singletonList(condition)));
			int last = index;
			boolean hasElse = false;
			while (last + 1 < entities.size() && !hasElse) {
				ShallowEntity next = entities.get(last + 1);
				if ("else if".equals(next.getSubtype())) {
					condition = conditionNode(next, Collections.singletonList(condition));
					exits.addAll(sequence(next.getChildren(), Collections.singletonList(condition)));
				} else if ("else".equals(next.getSubtype())) {
					exits.addAll(sequence(next.getChildren(), Collections.singletonList(condition)));
					hasElse = true;
				} else {
					break;
				}
				last++;
			}
			if (!hasElse) {
				exits.add(condition);
			}
			current.clear();
			current.addAll(exits);
			return last;
		}

		/** Builds a loop with its condition in the head; returns the exits. */
		private List<ControlFlowNode> buildLoop(ShallowEntity loop, List<ControlFlowNode> predecessors) {
			ControlFlowNode head = conditionNode(loop, predecessors);
			JumpTarget target = new JumpTarget(head);
			jumpTargets.push(target);
			for (ControlFlowNode end : sequence(loop.getChildren(), Collections.singletonList(head))) {
				end.addSuccessor(head);
			}
			jumpTargets.pop();
			List<ControlFlowNode> exits = new ArrayList<>(target.breaks);
			exits.add(head);
			return exits;
		}

		/** Builds a <code>do</code> loop with its condition at the end; returns the exits. */
		private List<ControlFlowNode> buildDo(ShallowEntity loop, List<ControlFlowNode> predecessors) {
			ControlFlowNode start = node(loop.ownStartTokens(), predecessors);
			ControlFlowNode condition = new ControlFlowNode(loop.ownEndTokens());
			addReadsAndNullChecks(loop.ownEndTokens(), condition);
			JumpTarget target = new JumpTarget(condition);
			jumpTargets.push(target);
			for (ControlFlowNode end : sequence(loop.getChildren(), Collections.singletonList(start))) {
				end.addSuccessor(condition);
			}
			jumpTargets.pop();
			condition.addSuccessor(start);
			List<ControlFlowNode> exits = new ArrayList<>(target.breaks);
			exits.add(condition);
			return exits;
		}

		/** Builds a switch, whose case labels are reached from the head; returns the exits. */
		private List<ControlFlowNode> buildSwitch(ShallowEntity switchEntity, List<ControlFlowNode> predecessors) {
			ControlFlowNode head = conditionNode(switchEntity, predecessors);
			JumpTarget target = new JumpTarget(null);
			jumpTargets.push(target);
			switchHeads.push(head);
			List<ControlFlowNode> exits = new ArrayList<>(sequence(switchEntity.getChildren(), new ArrayList<>()));
			switchHeads.pop();
			jumpTargets.pop();
			exits.addAll(target.breaks);
			exits.add(head);
			return exits;
		}

		/**
		 * Builds the <code>try</code> at the index with its <code>catch</code> and <code>finally</code> siblings (a catch
		 * may be entered from the start or the end of the try body), replacing the content of <code>current</code> by
		 * the exits; returns the index of the last sibling used.
		 */
		private int buildTry(List<ShallowEntity> entities, int index, List<ControlFlowNode> current) {
			ControlFlowNode head = node(entities.get(index).ownStartTokens(), current);
			List<ControlFlowNode> bodyExits = sequence(entities.get(index).getChildren(), Collections.singletonList(head));
			List<ControlFlowNode> catchEntries = new ArrayList<>(bodyExits);
			catchEntries.add(head);
			List<ControlFlowNode> exits = new ArrayList<>(bodyExits);
			int last = index;
			while (last + 1 < entities.size() && "catch".equals(entities.get(last + 1).getSubtype())) {
				ShallowEntity catchEntity = entities.get(last + 1);
				ControlFlowNode catchHead = node(catchEntity.ownStartTokens(), catchEntries);
				exits.addAll(sequence(catchEntity.getChildren(), Collections.singletonList(catchHead)));
				last++;
			}
			if (last + 1 < entities.size() && "finally".equals(entities.get(last + 1).getSubtype())) {
				ShallowEntity finallyEntity = entities.get(last + 1);
				ControlFlowNode finallyHead = node(finallyEntity.ownStartTokens(), exits);
				exits = sequence(finallyEntity.getChildren(), Collections.singletonList(finallyHead));
				last++;
			}
			current.clear();
			current.addAll(exits);
			return last;
		}

		/** Builds a simple statement (with jumps); returns the nodes that flow on. */
		private List<ControlFlowNode> buildSimpleStatement(ShallowEntity statement, List<ControlFlowNode> predecessors) {
			List<IToken> tokens = statement.includedTokens();
			ControlFlowNode node = node(tokens, predecessors);
			addWrites(statement, tokens, node.getReadWriteInfo());
			boolean uninitializedDeclaration = "local variable".equals(statement.getSubtype())
					&& indexOfType(tokens, ETokenType.EQ, 0) < 0;
			if (!uninitializedDeclaration) {
				addReadsAndNullChecks(tokens, node);
			}
			String first = tokens.isEmpty() ? "" : tokens.get(0).getText();
			if ("return".equals(first) || "throw".equals(first)) {
				return new ArrayList<>();
			}
			if ("break".equals(first) && !jumpTargets.isEmpty()) {
				jumpTargets.peek().breaks.add(node);
				return new ArrayList<>();
			}
			if ("continue".equals(first)) {
				for (JumpTarget target : jumpTargets) {
					if (target.continueTarget != null) {
						node.addSuccessor(target.continueTarget);
						return new ArrayList<>();
					}
				}
			}
			return new ArrayList<>(Collections.singletonList(node));
		}

		/** Creates a node for the head of the entity with its condition and reads, reached from the predecessors. */
		private ControlFlowNode conditionNode(ShallowEntity entity, List<ControlFlowNode> predecessors) {
			ControlFlowNode node = node(entity.ownStartTokens(), predecessors);
			addReadsAndNullChecks(entity.ownStartTokens(), node);
			return node;
		}

		/** Creates a node for the tokens, reached from the predecessors. */
		private ControlFlowNode node(List<IToken> tokens, List<ControlFlowNode> predecessors) {
			ControlFlowNode node = new ControlFlowNode(tokens);
			for (ControlFlowNode predecessor : predecessors) {
				predecessor.addSuccessor(node);
			}
			return node;
		}
	}

	/**
	 * Adds the write of the statement: the declared variable of a local variable declaration, the variable assigned at
	 * the top level (<code>x = ...</code>, <code>x += ...</code>) or incremented. The kind of value follows from the
	 * right-hand side: a null literal, another literal or a <code>new</code> expression, a single variable, or other.
	 */
	private static void addWrites(ShallowEntity statement, List<IToken> tokens, ReadWriteInfo info) {
		int assignment = -1;
		int depth = 0;
		for (int i = 0; i < tokens.size() && assignment < 0; i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.EQ || type == ETokenType.PLUSEQ
					|| type == ETokenType.MINUSEQ)) {
				assignment = i;
			}
		}
		boolean declaration = "local variable".equals(statement.getSubtype()) && statement.getName() != null;
		if (assignment < 0) {
			// a declaration without initializer writes no value of its own
			if (!declaration) {
				addIncrementWrite(tokens, info);
			}
			return;
		}
		String variable = declaration ? statement.getName() : assignedVariable(tokens.subList(0, assignment));
		if (variable == null) {
			return;
		}
		VariableWrite write;
		if (tokens.get(assignment).getType() != ETokenType.EQ) {
			write = new VariableWrite(variable, EVariableWriteType.OTHER);
		} else {
			write = writeOfValue(variable, valueTokens(tokens, assignment + 1));
		}
		if (declaration) {
			info.addDefinition(write);
		} else {
			info.addWrite(write);
		}
	}

	/** Adds a write for <code>x++</code>, <code>++x</code>, <code>x--</code> or <code>--x</code> as the statement. */
	private static void addIncrementWrite(List<IToken> tokens, ReadWriteInfo info) {
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType first = tokens.get(i).getType();
			ETokenType second = tokens.get(i + 1).getType();
			if (first == ETokenType.IDENTIFIER && (second == ETokenType.PLUSPLUS || second == ETokenType.MINUSMINUS)
					&& (i == 0 || !isMemberAccess(tokens.get(i - 1).getType()))) {
				info.addWrite(new VariableWrite(tokens.get(i).getText(), EVariableWriteType.OTHER));
				return;
			}
			if ((first == ETokenType.PLUSPLUS || first == ETokenType.MINUSMINUS) && second == ETokenType.IDENTIFIER
					&& (i + 2 >= tokens.size() || !isMemberAccess(tokens.get(i + 2).getType()))) {
				info.addWrite(new VariableWrite(tokens.get(i + 1).getText(), EVariableWriteType.OTHER));
				return;
			}
		}
	}

	/** Returns the variable of a left-hand side that is a plain variable (e.g. <code>x</code>), or <code>null</code>. */
	private static String assignedVariable(List<IToken> leftSide) {
		if (leftSide.size() == 1 && leftSide.get(0).getType() == ETokenType.IDENTIFIER) {
			return leftSide.get(0).getText();
		}
		return null;
	}

	/** Returns the tokens of the right-hand side from the start to the end of the statement (without ';'). */
	private static List<IToken> valueTokens(List<IToken> tokens, int start) {
		int end = tokens.size();
		if (end > start && tokens.get(end - 1).getType() == ETokenType.SEMICOLON) {
			end--;
		}
		return tokens.subList(Math.min(start, end), end);
	}

	/** Returns the write of the value given by the tokens to the variable. */
	private static VariableWrite writeOfValue(String variable, List<IToken> value) {
		if (value.size() == 1) {
			IToken token = value.get(0);
			if (token.getType() == ETokenType.NULL_LITERAL) {
				return new VariableWrite(variable, EVariableWriteType.NULL);
			}
			if (token.getType() == ETokenType.STRING_LITERAL && token.getText().length() <= 2) {
				return new VariableWrite(variable, EVariableWriteType.EMPTY);
			}
			if (token.getType().isLiteral()) {
				return new VariableWrite(variable, EVariableWriteType.VALUE);
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				return VariableWrite.copyOf(variable, token.getText());
			}
		}
		if (!value.isEmpty() && value.get(0).getType() == ETokenType.NEW) {
			return new VariableWrite(variable, EVariableWriteType.VALUE);
		}
		return new VariableWrite(variable, EVariableWriteType.OTHER);
	}

	/**
	 * Adds the reads of the tokens to the node: each identifier that is neither written first, called, a member nor
	 * a type of a declaration; identifiers followed by member access are dereferenced. Variables compared with a
	 * null literal become the null-checked variables of the node's condition.
	 */
	private static void addReadsAndNullChecks(List<IToken> tokens, ControlFlowNode node) {
		ReadWriteInfo info = node.getReadWriteInfo();
		Set<String> written = new LinkedHashSet<>();
		for (VariableWrite write : info.getAllWrites()) {
			written.add(write.getChangedVariable());
		}
		int assignment = indexOfType(tokens, ETokenType.EQ, 0);
		Set<String> nullChecked = new LinkedHashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			ETokenType previous = i > 0 ? tokens.get(i - 1).getType() : null;
			ETokenType next = i + 1 < tokens.size() ? tokens.get(i + 1).getType() : null;
			if (isMemberAccess(previous) || next == ETokenType.LPAREN || next == ETokenType.IDENTIFIER) {
				continue;
			}
			String name = token.getText();
			if (written.contains(name) && i < assignment) {
				continue;
			}
			if (isMemberAccess(next)) {
				info.addDereference(name);
			} else {
				info.addRead(name);
			}
			if (isNullComparison(tokens, i)) {
				nullChecked.add(name);
			}
		}
		if (!nullChecked.isEmpty()) {
			node.setCondition(new Condition(tokens, nullChecked));
		}
	}

	/** Returns whether the identifier at the index is compared (<code>==</code> or <code>!=</code>) with null. */
	private static boolean isNullComparison(List<IToken> tokens, int index) {
		boolean nullAfter = index + 2 < tokens.size() && isEqualityOperator(tokens.get(index + 1).getType())
				&& tokens.get(index + 2).getType() == ETokenType.NULL_LITERAL;
		boolean nullBefore = index >= 2 && isEqualityOperator(tokens.get(index - 1).getType())
				&& tokens.get(index - 2).getType() == ETokenType.NULL_LITERAL;
		return nullAfter || nullBefore;
	}

	/** Returns whether the type is <code>==</code> or <code>!=</code>. */
	private static boolean isEqualityOperator(ETokenType type) {
		return type == ETokenType.EQEQ || type == ETokenType.NOTEQ;
	}

	/** Returns whether the type is a member access operator (<code>.</code> or <code>-&gt;</code>). */
	private static boolean isMemberAccess(ETokenType type) {
		return type == ETokenType.DOT || type == ETokenType.ARROW;
	}
}
