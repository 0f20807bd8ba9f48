package com.melnevo.core.tfs;

import java.net.URI;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Connection to the REST API of a TFS/Azure DevOps project collection, authenticating with basic authentication. */
public class TfsHttpConnection {

	/** The URL of the project collection. */
	private final URI serverAddress;

	/** The user name. */
	private final String username;

	/** The password or personal access token. */
	private final String password;

	/** How requests that timed out are repeated. */
	private final TimeoutRetryInterceptor.TimeoutRetryPolicy retryPolicy;

	/** Constructor. */
	public TfsHttpConnection(URI serverAddress, String username, String password,
			TimeoutRetryInterceptor.TimeoutRetryPolicy retryPolicy) {
		this.serverAddress = serverAddress;
		this.username = username;
		this.password = password;
		this.retryPolicy = retryPolicy;
	}

	/** @see #serverAddress */
	public URI getServerAddress() {
		return serverAddress;
	}

	/** Creates a client for the changesets API. */
	public IChangesetsRestClient createChangesetsRestClient() {
		return createRetrofit().create(IChangesetsRestClient.class);
	}

	/** Creates the Retrofit instance for the REST API of the project collection. */
	protected Retrofit createRetrofit() {
		String credentials = Credentials.basic(username, password);
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(chain -> chain
						.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
				.addInterceptor(new TimeoutRetryInterceptor(retryPolicy)).build();
		String baseUrl = serverAddress.toString();
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return new Retrofit.Builder().baseUrl(baseUrl).client(client)
				.addConverterFactory(GsonConverterFactory.create()).build();
	}
}
