package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStore;

/** The log of errors of the JavaScript user interface that concern no project. */
@Index(name = JavaScriptErrorIndex.INDEX_NAME)
public class JavaScriptErrorIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-error-log";

	/** Constructor. */
	public JavaScriptErrorIndex(IStore store) {
		super(store);
	}
}
