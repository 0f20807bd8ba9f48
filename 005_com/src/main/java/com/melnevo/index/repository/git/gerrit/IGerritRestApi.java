package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** The Gerrit REST API which will be used as a REST client for the data provider. */
public interface IGerritRestApi {
	final String CONTENT_TYPE_JSON_HEADER = "content-type: application/json";
	final String ACCEPT_JSON_HEADER = "accept: application/json";

	/**
	 * @return a json-encoded version of a map on string to ProjectInfo.
	 */
	@GET("a/projects/")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ResponseBody> getProjects();

	/**
     * Queries changes visible to the caller. The query string must be provided by the q parameter.
     * 
     * @param query the request query
     * @return A list of {@link ChangeInfo}
	 */
	@GET("a/changes/")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<List<ChangeInfo>> queryChanges(@Query(value = "q", encoded = true) String query);

	/**
     * Retrieves a change with all revisions and their files. 
	 * @param changeId the change id
     * @return ChangeInfo
	 */
	@GET("a/changes/{changeId}/?o=ALL_REVISIONS&o=ALL_FILES")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ChangeInfo> getChange(@Path("changeId") String changeId);
	
	/**
	 * Path values are URL-encoded by Retrofit because encoded defaults to false. The ReviewInput
	 * body needs the Gson converter, so this method only works through the client that has one.
	 */
	@POST("a/changes/{changeId}/revisions/{commitHash}/review")
	@Headers({ CONTENT_TYPE_JSON_HEADER, ACCEPT_JSON_HEADER })
	Call<ReviewInfo> uploadReview(@Path("changeId") String changeId, @Path("commitHash") String commitHash, @Body() ReviewInput reviewInput);
}
