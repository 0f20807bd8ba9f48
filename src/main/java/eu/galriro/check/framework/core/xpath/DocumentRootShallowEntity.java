package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

/**
 * The artificial root of the shallow entities of one file: the document node of XPath selections. Its children are
 * the top-level entities of the file.
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** Subtype of document roots. */
	private static final String SUBTYPE = "document root";

	/** Constructor. */
	public DocumentRootShallowEntity(String name) {
		super(EShallowEntityType.MODULE, SUBTYPE, name, Collections.emptyList(), 0, 0, true, false,
				Collections.emptyList());
	}

	/** Sets the top-level entities of the file as the children of this root, replacing earlier children. */
	public void setChildren(List<ShallowEntity> children) {
		clearChildren();
		if (children.isEmpty()) {
			setTokenRange(Collections.emptyList(), 0, 0);
			return;
		}
		for (ShallowEntity child : children) {
			addChild(child);
		}
		setTokenRange(children.get(0).getAllTokens(), children.get(0).getStartTokenIndex(),
				children.get(children.size() - 1).getEndTokenIndex());
	}
}
