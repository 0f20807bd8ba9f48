package com.melnevo.service.metrics.treemap;

import java.awt.Rectangle;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/** The dimensions of a treemap to lay out, as query parameters of REST services. */
public class TreeMapDimensionParams {

	/** The width of the treemap. */
	@QueryParam(TreeMapServiceBase.WIDTH_PARAMETER)
	@DefaultValue(TreeMapServiceBase.DEFAULT_WIDTH_STRING)
	private int width;

	/** The height of the treemap. */
	@QueryParam(TreeMapServiceBase.HEIGHT_PARAMETER)
	@DefaultValue(TreeMapServiceBase.DEFAULT_HEIGHT_STRING)
	private int height;

	/** Returns the rectangle the treemap is laid out in. */
	public Rectangle getDimension() {
		return new Rectangle(width, height);
	}
}
