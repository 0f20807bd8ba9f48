package org.solmerio.lib.commons.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate. It is meant only for connections whose server
 * the user chose to trust explicitly (e.g. with self-signed certificates).
 */
public class TrustAllCertificatesManager implements X509TrustManager {

	/** Accepts every client certificate. */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every certificate is trusted
	}

	/** Accepts every server certificate. */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every certificate is trusted
	}

	/** Returns no accepted issuers. */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
