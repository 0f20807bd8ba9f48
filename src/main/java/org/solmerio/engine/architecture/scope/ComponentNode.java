package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.commons.architecture.EStereotype;

/** A component of an architecture, with its code mappings and sub-components. */
public class ComponentNode {

	/** The name of the component, unique in its architecture. */
	private final String name;

	/** The description of the component (may be <code>null</code>). */
	private final String description;

	/** The spec item query mapping spec items to the component (may be empty). */
	private final String specItemMapping;

	/** The code mappings of the component. */
	private final List<ICodeMapping> codeMappings;

	/** The position of the component in the diagram. */
	private final Point position;

	/** The size of the component in the diagram. */
	private final Dimension dimension;

	/** The stereotype of the component. */
	private final EStereotype stereotype;

	/** The sub-components. */
	private final List<ComponentNode> children = new ArrayList<>();

	/** The parent component, or <code>null</code> for the root. */
	private ComponentNode parent;

	/** Constructor. */
	public ComponentNode(String name, String description, String specItemMapping, List<ICodeMapping> codeMappings,
			Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.description = description;
		this.specItemMapping = specItemMapping;
		this.codeMappings = new ArrayList<>(codeMappings);
		this.position = new Point(position);
		this.dimension = new Dimension(dimension);
		this.stereotype = stereotype;
	}

	/** Returns the position of the component in the diagram. */
	public Point getPosition() {
		return new Point(position);
	}

	/** Returns the size of the component in the diagram. */
	public Dimension getDimension() {
		return new Dimension(dimension);
	}

	/** Returns the stereotype of the component. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the parent component, or <code>null</code> for the root. */
	public ComponentNode getParent() {
		return parent;
	}

	/** Returns whether this component is the given one or lies below it. */
	public boolean isSelfOrDescendantOf(ComponentNode other) {
		for (ComponentNode node = this; node != null; node = node.parent) {
			if (node == other) {
				return true;
			}
		}
		return false;
	}

	/** Returns the name of the component. */
	public String getName() {
		return name;
	}

	/** Returns the description of the component (may be <code>null</code>). */
	public String getDescription() {
		return description;
	}

	/** Returns the spec item query mapping spec items to the component (may be empty). */
	public String getSpecItemMapping() {
		return specItemMapping;
	}

	/** Returns the code mappings of the component. */
	public List<ICodeMapping> getCodeMappings() {
		return Collections.unmodifiableList(codeMappings);
	}

	/** Returns the sub-components. */
	public List<ComponentNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Adds a sub-component. */
	public void addChild(ComponentNode child) {
		children.add(child);
		child.parent = this;
	}
}
