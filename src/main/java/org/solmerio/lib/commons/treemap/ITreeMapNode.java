package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.List;

/** A node of a tree map: it has an area, children and, after layout, a rectangle. */
public interface ITreeMapNode {

	/** Returns the children (empty for a leaf). */
	List<? extends ITreeMapNode> getChildren();

	/** Returns the area of the node, which for inner nodes is the sum of the areas of the children. */
	double getArea();

	/** Returns the rectangle that the layout gave this node, or null before layout. */
	Rectangle2D getLayoutRectangle();

	/** Sets the rectangle of this node. */
	void setLayoutRectangle(Rectangle2D rectangle);
}
