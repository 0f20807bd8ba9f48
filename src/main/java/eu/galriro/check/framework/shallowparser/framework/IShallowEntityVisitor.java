package eu.galriro.check.framework.shallowparser.framework;

/**
 * A visitor for {@link ShallowEntity#traverse(IShallowEntityVisitor) traversing} a tree of shallow entities depth
 * first.
 */
public interface IShallowEntityVisitor {

	/**
	 * Called when an entity is entered.
	 * 
	 * @return whether the children of the entity are to be visited
	 */
	boolean visit(ShallowEntity entity);

	/** Called when an entity (and its visited children) is left. */
	void endVisit(ShallowEntity entity);
}
