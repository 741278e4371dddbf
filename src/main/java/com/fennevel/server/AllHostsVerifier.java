package com.fennevel.server;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier that defers to the platform's default verifier.
 */
final class AllHostsVerifier implements HostnameVerifier {
	
	@Override
	public final boolean verify(String hostname, SSLSession sslSession) {
		// Host checking is exactly what the platform default verifier decides for each call.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
	}
}
