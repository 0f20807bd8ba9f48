package org.solmerio.lib.commons.visitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** Traverses trees given by a root and a function that returns the children of a node. */
public class VisitorUtils {

	/**
	 * Returns all nodes of the tree in depth-first pre-order (a node before its children, children
	 * in their order).
	 */
	public static <T> List<T> listAllDepthFirst(T root, Function<? super T, ? extends Collection<? extends T>> children) {
		List<T> result = new ArrayList<>();
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			result.add(node);
			List<T> nodeChildren = new ArrayList<>(childrenOf(node, children));
			for (int i = nodeChildren.size() - 1; i >= 0; i--) {
				stack.push(nodeChildren.get(i));
			}
		}
		return result;
	}

	/** Calls the visitor for each leaf (a node without children) of the tree, depth-first. */
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<? extends T>> children,
			Consumer<? super T> visitor) {
		for (T node : listAllDepthFirst(root, children)) {
			if (childrenOf(node, children).isEmpty()) {
				visitor.accept(node);
			}
		}
	}

	/** Returns the children of the node, treating null as none. */
	private static <T> Collection<? extends T> childrenOf(T node,
			Function<? super T, ? extends Collection<? extends T>> children) {
		Collection<? extends T> result = children.apply(node);
		if (result == null) {
			return new ArrayList<>();
		}
		return result;
	}
}
