package com.melnevo.core.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Helper functions for calling REST services via Retrofit. */
public class RestClientUtils {

	/** The SSL context to use, or <code>null</code> to use the default one. */
	private static SSLContext sslContext;

	/** Sets the SSL context used for all clients created afterwards (e.g. to trust all certificates). */
	public static synchronized void overwriteSslContext(SSLContext context) {
		sslContext = context;
	}

	/**
	 * Creates a Retrofit instance for the REST API at the given base URL, authenticating with HTTP basic
	 * authentication.
	 * 
	 * @param clientName
	 *            the name of the client, sent as user agent.
	 */
	public static Retrofit get(String baseUrl, String username, String password, String clientName) {
		String credentials = Credentials.basic(username, password);
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
				chain.request().newBuilder().header("Authorization", credentials).header("User-Agent", clientName)
						.build()));
		configureSsl(clientBuilder);

		String url = baseUrl;
		if (!url.endsWith("/")) {
			url += "/";
		}
		return new Retrofit.Builder().baseUrl(url).client(clientBuilder.build())
				.addConverterFactory(GsonConverterFactory.create()).build();
	}

	/**
	 * Creates an HTTP client for the server at the given URL. Without a user name, no credentials are sent; with
	 * {@link ERestClientAuthenticationMode#BASIC} they are sent when the server asks for them, with
	 * {@link ERestClientAuthenticationMode#BASIC_FALLBACK} with every request. The cookies (each "name=value") are
	 * sent with every request, and the given interceptor (may be <code>null</code>) sees every response.
	 *
	 * @throws URISyntaxException
	 *             if the URL is invalid
	 */
	public static OkHttpClient createHttpClient(String url, String userName, String password,
			List<String> cookieNamesAndValues, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode,
			Interceptor interceptor) throws URISyntaxException {
		new URI(url);
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds,
				TimeUnit.SECONDS);
		if (cookieNamesAndValues != null && !cookieNamesAndValues.isEmpty()) {
			String cookieHeader = String.join("; ", cookieNamesAndValues);
			clientBuilder.addInterceptor(
					chain -> chain.proceed(chain.request().newBuilder().header("Cookie", cookieHeader).build()));
		}
		if (userName != null && !userName.isEmpty()) {
			String credentials = Credentials.basic(userName, password == null ? "" : password);
			if (authenticationMode == ERestClientAuthenticationMode.BASIC_FALLBACK) {
				clientBuilder.addInterceptor(chain -> chain
						.proceed(chain.request().newBuilder().header("Authorization", credentials).build()));
			} else {
				clientBuilder.authenticator((route, response) -> {
					if (response.request().header("Authorization") != null) {
						// the credentials were already sent and rejected
						return null;
					}
					return response.request().newBuilder().header("Authorization", credentials).build();
				});
			}
		}
		if (interceptor != null) {
			clientBuilder.addInterceptor(interceptor);
		}
		configureSsl(clientBuilder);
		return clientBuilder.build();
	}

	/**
	 * Throws an exception naming the server, the status code and the error body if the given response is not
	 * successful.
	 *
	 * @throws IOException
	 *             if the response is not successful
	 */
	public static void throwErrorOnUnsuccessfulResponse(Response<?> response, String serverName) throws IOException {
		if (!response.isSuccessful()) {
			throw new IOException("Request to " + serverName + " " + response.raw().request().url()
					+ " failed with status " + response.code() + ": " + readErrorBody(response));
		}
	}

	/** Uses the overwritten SSL context, if any, for the given client. */
	private static synchronized void configureSsl(OkHttpClient.Builder clientBuilder) {
		if (sslContext == null) {
			return;
		}
		clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), getDefaultTrustManager());
	}

	/** Returns the default trust manager of the JVM. */
	private static X509TrustManager getDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new IllegalStateException("No default trust manager available: " + e.getMessage(), e);
		}
		throw new IllegalStateException("No default X509 trust manager available");
	}

	/**
	 * Executes the given call and returns the body of the response.
	 * 
	 * @throws IOException
	 *             if the call fails or the response is not successful.
	 */
	public static <T> T execute(Call<T> call) throws IOException {
		Response<T> response = call.execute();
		if (!response.isSuccessful()) {
			throw new IOException("Request " + call.request().url() + " failed with status " + response.code() + ": "
					+ readErrorBody(response));
		}
		return response.body();
	}

	/**
	 * Executes the given call repeatedly, waiting the given interval between the calls, until the condition holds
	 * for the response, and returns the body of that response.
	 * 
	 * @throws ServiceCallException
	 *             if a call fails, the condition throws an exception or the waiting is interrupted.
	 */
	public static <T> T executeRepeatedly(Call<T> call, IResponseCondition<T> condition, long interval,
			TimeUnit timeUnit) throws ServiceCallException {
		Call<T> currentCall = call;
		try {
			while (true) {
				Response<T> response = currentCall.execute();
				if (!response.isSuccessful()) {
					throw new ServiceCallException("Request " + call.request().url() + " failed with status "
							+ response.code() + ": " + readErrorBody(response));
				}
				if (condition.isFulfilled(response)) {
					return response.body();
				}
				timeUnit.sleep(interval);
				currentCall = call.clone();
			}
		} catch (IOException e) {
			throw new ServiceCallException("Request " + call.request().url() + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted while waiting for " + call.request().url(), e);
		}
	}

	/** Returns the error body of the given response (empty if there is none). */
	private static String readErrorBody(Response<?> response) throws IOException {
		ResponseBody errorBody = response.errorBody();
		if (errorBody == null) {
			return "";
		}
		return errorBody.string();
	}

	/**
	 * A condition on a response.
	 * 
	 * @param <T>
	 *            the type of the body of the response.
	 */
	@FunctionalInterface
	public interface IResponseCondition<T> {

		/** Returns whether the condition holds for the given response. */
		boolean isFulfilled(Response<T> response) throws IOException;
	}
}
