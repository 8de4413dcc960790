package com.meldetec.utils.security.ssl_pinning;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Certificate pinning: the web service is trusted only when it presents the certificate that the
 * app ships in its assets.
 */
public final class CertificateManager {

	/** X.509 certificate of the web service, PEM or DER */
	private static final String CERTIFICATE = "certs/server.crt";

	private CertificateManager() {
	}

	/**
	 * Trust managers whose only trusted certificate is the pinned one.
	 *
	 * @param context a context, to read the assets
	 * @return the trust managers for SSLContext.init
	 */
	public static TrustManager[] getTrustManager(Context context)
			throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		Certificate certificate;
		InputStream input = context.getAssets().open(CERTIFICATE);
		try {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(input);
		} finally {
			input.close();
		}

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setCertificateEntry("server", certificate);

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		return factory.getTrustManagers();
	}
}
