package com.melnevo.service.metrics.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Base class for the nodes of a treemap: a named node with an area and a layout rectangle (set by the layout
 * algorithm). The area of inner nodes is the sum of the areas of their children (see
 * {@link #recalculateAreaAggregates()}).
 * 
 * @param <T>
 *            the type of additional data that subclasses attach to nodes ({@link Void} if none).
 */
public abstract class TreeMapNodeBase<T> implements ITreeMapNode {

	/** The identifier of the node (usually its uniform path). */
	private final String id;

	/** The area of the node. */
	private double area;

	/** The child nodes. */
	private final List<TreeMapNodeBase<T>> children = new ArrayList<>();

	/** Left edge of the layout rectangle. */
	protected double x;

	/** Upper edge of the layout rectangle. */
	protected double y;

	/** Width of the layout rectangle. */
	protected double width;

	/** Height of the layout rectangle. */
	protected double height;

	/** Constructor. */
	protected TreeMapNodeBase(String id, double area) {
		this.id = id;
		this.area = area;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** Returns the name of the node: the last segment of its id. */
	public String getName() {
		if (id == null) {
			return "";
		}
		return id.substring(id.lastIndexOf('/') + 1);
	}

	/** {@inheritDoc} */
	@Override
	public double getArea() {
		return area;
	}

	/** @see #area */
	public void setArea(double area) {
		this.area = area;
	}

	/** {@inheritDoc} */
	@Override
	public List<TreeMapNodeBase<T>> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Adds the given child node. */
	public void addChild(TreeMapNodeBase<T> child) {
		children.add(child);
	}

	/** Returns the child with the given name, or <code>null</code> if there is none. */
	public TreeMapNodeBase<T> getChild(String name) {
		for (TreeMapNodeBase<T> child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** Returns whether this node has no children. */
	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** Sets the area of every inner node (recursively) to the sum of the areas of its children. */
	public void recalculateAreaAggregates() {
		if (children.isEmpty()) {
			return;
		}
		double sum = 0;
		for (TreeMapNodeBase<T> child : children) {
			child.recalculateAreaAggregates();
			sum += child.getArea();
		}
		area = sum;
	}

	/** {@inheritDoc} */
	@Override
	public Rectangle2D getLayoutRectangle() {
		return new Rectangle2D.Double(x, y, width, height);
	}

	/** {@inheritDoc} */
	@Override
	public void setLayoutRectangle(Rectangle2D rectangle) {
		x = rectangle.getX();
		y = rectangle.getY();
		width = rectangle.getWidth();
		height = rectangle.getHeight();
	}
}
