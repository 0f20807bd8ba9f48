package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out a tree map. Each node's rectangle is split among its children in proportion to their
 * areas, using rows of children along the shorter side of the rectangle. A row is filled as long
 * as this makes its rectangles less elongated, so the result mixes rows and columns and keeps the
 * rectangles close to squares.
 */
public class MixedTreeMapAlgorithm {

	/** Gives the root the target rectangle and lays out all nodes below it. */
	public void layout(ITreeMapNode root, Rectangle2D target) {
		root.setLayoutRectangle(new Rectangle2D.Double(target.getX(), target.getY(), target.getWidth(),
				target.getHeight()));
		layoutChildren(root);
	}

	/** Lays out the children of the node in its rectangle, then their children. */
	private void layoutChildren(ITreeMapNode node) {
		List<ITreeMapNode> children = new ArrayList<>(node.getChildren());
		if (children.isEmpty()) {
			return;
		}
		children.sort(Comparator.comparingDouble(ITreeMapNode::getArea).reversed());
		double totalArea = children.stream().mapToDouble(child -> Math.max(0, child.getArea())).sum();
		Rectangle2D rectangle = node.getLayoutRectangle();
		if (totalArea <= 0) {
			for (ITreeMapNode child : children) {
				child.setLayoutRectangle(new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), 0, 0));
				layoutChildren(child);
			}
			return;
		}
		double scale = rectangle.getWidth() * rectangle.getHeight() / totalArea;
		Rectangle2D remaining = new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), rectangle.getWidth(),
				rectangle.getHeight());

		int start = 0;
		while (start < children.size()) {
			double side = Math.min(remaining.getWidth(), remaining.getHeight());
			int end = start + 1;
			double rowArea = scaledArea(children.get(start), scale);
			double worst = worstRatio(children, start, end, rowArea, side, scale);
			while (end < children.size()) {
				double nextRowArea = rowArea + scaledArea(children.get(end), scale);
				double nextWorst = worstRatio(children, start, end + 1, nextRowArea, side, scale);
				if (nextWorst > worst) {
					break;
				}
				rowArea = nextRowArea;
				worst = nextWorst;
				end++;
			}
			remaining = placeRow(children.subList(start, end), rowArea, remaining, scale);
			start = end;
		}

		for (ITreeMapNode child : children) {
			layoutChildren(child);
		}
	}

	/** Returns the area of the node scaled to the rectangle. */
	private static double scaledArea(ITreeMapNode node, double scale) {
		return Math.max(0, node.getArea()) * scale;
	}

	/**
	 * Returns the largest ratio of longer to shorter side among the rectangles of the row of the
	 * children from start (inclusive) to end (exclusive), laid along a side of the given length.
	 */
	private static double worstRatio(List<ITreeMapNode> children, int start, int end, double rowArea, double side,
			double scale) {
		if (rowArea <= 0 || side <= 0) {
			return Double.MAX_VALUE;
		}
		double thickness = rowArea / side;
		double worst = 0;
		for (int i = start; i < end; i++) {
			double length = scaledArea(children.get(i), scale) / thickness;
			if (length <= 0) {
				continue;
			}
			worst = Math.max(worst, Math.max(length / thickness, thickness / length));
		}
		return worst;
	}

	/**
	 * Places the row along the shorter side of the remaining rectangle and returns the rectangle
	 * that remains after it.
	 */
	private static Rectangle2D placeRow(List<ITreeMapNode> row, double rowArea, Rectangle2D remaining, double scale) {
		boolean horizontal = remaining.getWidth() >= remaining.getHeight();
		double side = Math.min(remaining.getWidth(), remaining.getHeight());
		double thickness = side > 0 ? rowArea / side : 0;
		double position = horizontal ? remaining.getY() : remaining.getX();
		for (ITreeMapNode node : row) {
			double length = thickness > 0 ? scaledArea(node, scale) / thickness : 0;
			if (horizontal) {
				node.setLayoutRectangle(new Rectangle2D.Double(remaining.getX(), position, thickness, length));
			} else {
				node.setLayoutRectangle(new Rectangle2D.Double(position, remaining.getY(), length, thickness));
			}
			position += length;
		}
		if (horizontal) {
			return new Rectangle2D.Double(remaining.getX() + thickness, remaining.getY(),
					Math.max(0, remaining.getWidth() - thickness), remaining.getHeight());
		}
		return new Rectangle2D.Double(remaining.getX(), remaining.getY() + thickness, remaining.getWidth(),
				Math.max(0, remaining.getHeight() - thickness));
	}
}
