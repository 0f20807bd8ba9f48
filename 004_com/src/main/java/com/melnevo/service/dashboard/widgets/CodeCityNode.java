package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Represents a node in a treemap for Dashboard visualization. This extends {@link TreeMapNode} with an additional
 * building height property.
 */
@ExportToJavaScript
public class CodeCityNode extends TreeMapNode {

	/** Normalized height of the code city building. */
	private final double buildingHeight;
	private final String heightValue;

	/** Constructor. */
	public CodeCityNode(String id, double area, double buildingHeight, String colorValue, String heightValue,
			Color color) {
		super(id, area, colorValue, color);
		this.buildingHeight = buildingHeight;
		this.heightValue = heightValue;
	}

	/*
	 * Note: This method "downshrinks" a given building by a specified factor. If child nodes exist, these are shrunk
	 * accordingly, but this occurs with respect to the parent's center as reference point.
	 */
	/**
	 * Downshrinks the code city recursively and scales children accordingly.
	 *
	 * @param shrinkFactor
	 *            The factor the bounding rectangles should be shrunk to, must be between 0 and 1
	 */
	public void shrink(double shrinkFactor) {
		// The bounds are strict: a factor of 0 would collapse every rectangle, and a factor of 1
		// would leave them unchanged.
		CCSMAssert.isTrue(shrinkFactor > 0 && shrinkFactor < 1, "Shink factor must be between 0 and 1!");
		// Starts with no offset and unit scale, so the root is shrunk about its own center.
		this.shrink(shrinkFactor, 0, 0, 1, 1);
	}

	/**
	 * Calculates the new shrunk coordinates, while taking into account the offset and factor of an additional upper
	 * parental reference frame. This parameter is set upfront, as the children should be shrunk accordingly with the
	 * parent's frame as reference point as well.
	 *
	 * @param shrinkFactor
	 *            The factor the bounding rectangles should be shrunk to, must be between 0 and 1
	 * @param xCoordOffset
	 *            The offset in x direction accumulated from the parent frames
	 * @param yCoordOffset
	 *            The offset in y direction accumulated from the parent frames
	 * @param xScale
	 *            The scale in x direction accumulated from the parent frames
	 * @param yScale
	 *            The scale in y direction accumulated from the parent frames
	 */
	private void shrink(double shrinkFactor, double xCoordOffset, double yCoordOffset, double xScale,
			double yScale) {

		// The center is read before x and width are updated below.
		double centerXParentUnshrunk = this.getLayoutRectangle().getCenterX();
		// Shrinking about center c maps x to f*x + (c - f*c). Example: center 100 and factor 0.5
		// give an offset of 50, so x=80 becomes 90. The parent's scale is applied because c is in
		// unshrunk coordinates.
		xCoordOffset += (centerXParentUnshrunk - shrinkFactor * centerXParentUnshrunk) * xScale;
		xScale *= shrinkFactor;

		double centerYParentUnshrunk = this.getLayoutRectangle().getCenterY();
		yCoordOffset += (centerYParentUnshrunk - shrinkFactor * centerYParentUnshrunk) * yScale;
		yScale *= shrinkFactor;

		// Applies the combined transform of all ancestors and this node to the node's original
		// coordinates.
		x = xScale * x + xCoordOffset;
		width *= xScale;
		y = yScale * y + yCoordOffset;
		height *= yScale;

		// Children receive the accumulated offset and scale, so each one shrinks about its own
		// center inside the parent's shrunk frame.
		for (CodeCityNode codeCityNode : (Iterable<CodeCityNode>) (Iterable<?>) this.getChildren()) {
			codeCityNode.shrink(shrinkFactor, xCoordOffset, yCoordOffset, xScale, yScale);
		}

	}


}
