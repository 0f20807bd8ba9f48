package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An entity found by a shallow parser: a typed range of tokens within the token list of a file, with a subtype (e.g.
 * "if", "class", "method"), an optional name and child entities.
 */
public class ShallowEntity {

	/** The type. */
	private final EShallowEntityType type;

	/** The subtype. */
	private final String subtype;

	/** The name (may be <code>null</code>). */
	private final String name;

	/** The token list of the whole file, shared by all entities of the file. */
	private List<IToken> tokens;

	/** Index of the first token of this entity. */
	private int startTokenIndex;

	/** Index after the last token of this entity (exclusive). */
	private int endTokenIndex;

	/** Whether the entity was parsed completely. */
	private final boolean completed;

	/** Whether the entity continues a previous one (e.g. an else continuing an if). */
	private final boolean continued;

	/** The children. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/** The parent (may be <code>null</code>). */
	private ShallowEntity parent;

	/**
	 * Constructor.
	 * 
	 * @param tokens
	 *            the token list of the whole file
	 * @param endTokenIndex
	 *            the index after the entity's last token
	 */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens,
			int startTokenIndex, int endTokenIndex, boolean completed, boolean continued, List<ShallowEntity> children) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
		this.completed = completed;
		this.continued = continued;
		for (ShallowEntity child : children) {
			addChild(child);
		}
	}

	/** Adds a child to this entity. */
	protected void addChild(ShallowEntity child) {
		child.parent = this;
		children.add(child);
	}

	/** Sets the token list and the token range of this entity. */
	protected void setTokenRange(List<IToken> tokens, int startTokenIndex, int endTokenIndex) {
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
	}

	/** Removes all children from this entity. */
	protected void clearChildren() {
		for (ShallowEntity child : children) {
			child.parent = null;
		}
		children.clear();
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype. */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name (may be <code>null</code>). */
	public String getName() {
		return name;
	}

	/** Returns the token list of the whole file. */
	public List<IToken> getAllTokens() {
		return tokens;
	}

	/** Returns the index of the first token of this entity in {@link #getAllTokens()}. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token of this entity in {@link #getAllTokens()}. */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Returns whether the entity was parsed completely. */
	public boolean isCompleted() {
		return completed;
	}

	/** Returns whether the entity continues a previous entity (e.g. an else after an if). */
	public boolean isContinued() {
		return continued;
	}

	/** Returns the children (unmodifiable). */
	public List<ShallowEntity> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Returns whether this entity has children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the parent entity, or <code>null</code> for top-level entities. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity child : children) {
			if (child.type == childType) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the start token index relative to the start of the parent (or the absolute one without parent). */
	public int getRelativeStartTokenIndex() {
		if (parent == null) {
			return startTokenIndex;
		}
		return startTokenIndex - parent.startTokenIndex;
	}

	/** Returns whether the entity has no tokens besides a terminating semicolon. */
	public boolean isEmpty() {
		if (startTokenIndex >= endTokenIndex) {
			return true;
		}
		return endTokenIndex - startTokenIndex == 1 && ";".equals(tokens.get(startTokenIndex).getText());
	}

	/** Returns the tokens in [start, end) of the token list. */
	private UnmodifiableList<IToken> tokenRange(int start, int end) {
		return new UnmodifiableList<>(tokens.subList(start, Math.max(start, end)));
	}

	/** Returns all tokens of this entity, including those of the children. */
	public UnmodifiableList<IToken> includedTokens() {
		return tokenRange(startTokenIndex, endTokenIndex);
	}

	/** Returns the tokens of this entity before its first child (all tokens if it has no children). */
	public UnmodifiableList<IToken> ownStartTokens() {
		if (children.isEmpty()) {
			return includedTokens();
		}
		return tokenRange(startTokenIndex, children.get(0).startTokenIndex);
	}

	/** Returns the tokens of this entity after its last child (empty if it has no children). */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return tokenRange(endTokenIndex, endTokenIndex);
		}
		return tokenRange(children.get(children.size() - 1).endTokenIndex, endTokenIndex);
	}

	/**
	 * Returns the token runs of this entity that belong to none of its children: the start tokens, the tokens
	 * between two children and the end tokens (runs may be empty).
	 */
	public List<UnmodifiableList<IToken>> ownTokens() {
		List<UnmodifiableList<IToken>> result = new ArrayList<>();
		int position = startTokenIndex;
		for (ShallowEntity child : children) {
			result.add(tokenRange(position, child.startTokenIndex));
			position = child.endTokenIndex;
		}
		result.add(tokenRange(position, endTokenIndex));
		return result;
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		if (startTokenIndex >= endTokenIndex) {
			return startTokenIndex < tokens.size() ? tokens.get(startTokenIndex).getLineNumber() + 1 : 1;
		}
		return tokens.get(startTokenIndex).getLineNumber() + 1;
	}

	/** Returns the 1-based line of the last token. */
	public int getEndLine() {
		if (startTokenIndex >= endTokenIndex) {
			return getStartLine();
		}
		return tokens.get(endTokenIndex - 1).getLineNumber() + 1;
	}

	/** Returns the offset of the first token. */
	public int getStartOffset() {
		if (startTokenIndex >= tokens.size()) {
			return tokens.isEmpty() ? 0 : tokens.get(tokens.size() - 1).getEndOffset();
		}
		return tokens.get(startTokenIndex).getOffset();
	}

	/** Returns the offset after the last token (exclusive). */
	public int getEndOffset() {
		if (startTokenIndex >= endTokenIndex) {
			return getStartOffset();
		}
		return tokens.get(endTokenIndex - 1).getEndOffset();
	}

	/**
	 * Traverses this entity and its children depth first with the given visitor. The children of an entity are only
	 * visited if {@link IShallowEntityVisitor#visit(ShallowEntity)} returns <code>true</code>.
	 */
	public void traverse(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			for (ShallowEntity child : new ArrayList<>(children)) {
				child.traverse(visitor);
			}
		}
		visitor.endVisit(this);
	}

	/** Traverses each of the given entities with the visitor (see {@link #traverse(IShallowEntityVisitor)}). */
	public static void traverse(Collection<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : entities) {
			entity.traverse(visitor);
		}
	}

	/**
	 * Returns a deep copy of this entity and its children that refers to the given token list instead of the original
	 * one (the token indices are kept).
	 */
	public ShallowEntity deepCloneWithoutCloningTokens(List<IToken> newTokens) {
		List<ShallowEntity> clonedChildren = new ArrayList<>();
		for (ShallowEntity child : children) {
			clonedChildren.add(child.deepCloneWithoutCloningTokens(newTokens));
		}
		return new ShallowEntity(type, subtype, name, newTokens, startTokenIndex, endTokenIndex, completed, continued,
				clonedChildren);
	}

	/**
	 * Maps the token indices of this entity and its children with the given function. Used by preprocessors that
	 * remove tokens from the shared token list.
	 */
	public void remapTokenIndices(IntUnaryOperator newIndexOfOld) {
		startTokenIndex = newIndexOfOld.applyAsInt(startTokenIndex);
		endTokenIndex = newIndexOfOld.applyAsInt(endTokenIndex);
		for (ShallowEntity child : children) {
			child.remapTokenIndices(newIndexOfOld);
		}
	}

	/** Returns a one-line description of this entity without its children. */
	public String toLocalString() {
		StringBuilder result = new StringBuilder();
		result.append(type).append(": ").append(subtype);
		if (name != null) {
			result.append(": ").append(name);
		}
		result.append(" (lines ").append(getStartLine()).append('-').append(getEndLine());
		if (!completed) {
			result.append(", incomplete");
		}
		result.append(')');
		return result.toString();
	}

	/** Returns the entity and its children as an indented tree. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTree(builder, "");
		return builder.toString();
	}

	/** Appends this entity and its children with the given indentation. */
	private void appendTree(StringBuilder builder, String indent) {
		builder.append(indent).append(toLocalString()).append('\n');
		for (ShallowEntity child : children) {
			child.appendTree(builder, indent + "  ");
		}
	}
}
