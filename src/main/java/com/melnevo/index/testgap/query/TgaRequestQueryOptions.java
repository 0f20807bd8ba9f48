package com.melnevo.index.testgap.query;

import javax.ws.rs.QueryParam;

/** The query parameters of a test gap request that select the code to assess. */
public class TgaRequestQueryOptions {

	/** The uniform path prefix of the code to assess; all code if not given. */
	@QueryParam("uniformPath")
	private String uniformPath;

	/** Returns the uniform path prefix of the code to assess. */
	public String getUniformPath() {
		if (uniformPath == null) {
			return "";
		}
		return uniformPath;
	}
}
