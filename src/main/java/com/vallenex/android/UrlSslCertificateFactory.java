/*
 * Wraps a TLS socket factory so that server certificates are checked against the trust anchors in
 * the given KeyStore. The constructor builds an SSLContext whose trust managers come from that
 * store, takes its socket factory as the delegate and reads both cipher-suite lists once. Every
 * createSocket overload then forwards unchanged to the delegate, so socket behaviour is the
 * platform's and only trust selection differs.
 */
package com.vallenex.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class UrlSslCertificateFactory extends SSLSocketFactory {
	private final String defaultCipherSuites[], supportedCipherSuites[];
	private final SSLSocketFactory mDelegate;

	UrlSslCertificateFactory(KeyStore ks) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
		final SSLContext ctx = SSLContext.getInstance("TLS");
		// The platform's default trust algorithm is used, so only the source of trusted
		// certificates changes and not how chains are validated.
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// Null key managers mean no client certificate is offered; null randomness lets the
		// platform pick its default source.
		ctx.init(null, tmf.getTrustManagers(), null);
		mDelegate = ctx.getSocketFactory();
		// Both lists are read once here, and the getters return these same array objects on each
		// call instead of asking the delegate again.
		defaultCipherSuites = mDelegate.getDefaultCipherSuites();
		supportedCipherSuites = mDelegate.getSupportedCipherSuites();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return defaultCipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return supportedCipherSuites;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		return mDelegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return mDelegate.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return mDelegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		return mDelegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return mDelegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return mDelegate.createSocket(address, port, localAddress, localPort);
	}
}
