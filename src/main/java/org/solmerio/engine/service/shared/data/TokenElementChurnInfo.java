package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The kind of change of an element (by uniform path). Ordered by uniform path. */
@ExportToJavaScript
public class TokenElementChurnInfo implements Comparable<TokenElementChurnInfo>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders by uniform path, then by change type. */
	private static final Comparator<TokenElementChurnInfo> ORDER = Comparator
			.comparing((TokenElementChurnInfo info) -> info.uniformPath).thenComparing(info -> info.changeType);

	/** The uniform path of the element. */
	public final String uniformPath;

	/** The kind of change. */
	public final ERepositoryChangeType changeType;

	/** Constructor. */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TokenElementChurnInfo other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TokenElementChurnInfo)) {
			return false;
		}
		TokenElementChurnInfo other = (TokenElementChurnInfo) obj;
		return uniformPath.equals(other.uniformPath) && changeType == other.changeType;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, changeType);
	}
}
