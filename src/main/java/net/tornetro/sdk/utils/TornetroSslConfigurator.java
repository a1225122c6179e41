/*
 * Makes HTTPS connections to one service domain and its subdomains trust only the certificate
 * authority embedded below as PEM text. configureConnection filters connections by scheme and
 * host. It builds the shared SSLSocketFactory the first time one is needed and installs it on the
 * connection. All other connections keep the platform's default trust, and setup errors surface as
 * IllegalStateException.
 */
package net.tornetro.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@Singleton
public class TornetroSslConfigurator {

    private final String caCertificatePem =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDJjCCAg4CCQCsiE+lyYoS5jANBgkqhkiG9w0BAQsFADBVMQswCQYDVQQGEwJJ\n" +
                    "TDEPMA0GA1UECAwGSXNyYWVsMR0wGwYDVQQKDBRUZW5zZXJhIE5ldHdvcmtzIEx0\n" +
                    "ZDEWMBQGA1UEAwwNKi50ZW5zZXJhLm5ldDAeFw0xNTEyMjMwODUwNTVaFw0zNTEy\n" +
                    "MTgwODUwNTVaMFUxCzAJBgNVBAYTAklMMQ8wDQYDVQQIDAZJc3JhZWwxHTAbBgNV\n" +
                    "BAoMFFRlbnNlcmEgTmV0d29ya3MgTHRkMRYwFAYDVQQDDA0qLnRlbnNlcmEubmV0\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwduPyjsb3IiVsSTIvV+G\n" +
                    "IDsFWLUUXZXWLZk8DSiVh1GFKkBHld7CP2YEl0pWd1tf4aXIf+OAV4uJ1mV0Rnei\n" +
                    "lFnoZkcgfgaTII1gn3d1AZLgiJ6Lck5pwXymtpNoGsLbv+AxsgQFZZRA9FA0Yauy\n" +
                    "NO23N7KUjUrX8T9QMO4ZUGoA1RPWgidPV2TmfsmA6rCQP8mAg9x/h/OdXSAuYrOt\n" +
                    "RjioUYohc+XW1RPO2gg+T6yxzVUU9lGC3n+qKZonr2jkirzG1YKCPqDuTYub23RU\n" +
                    "qmWxMLjUT3hOaAuXES74PpgZiuwaiN7/EbG4aCVpl/l4/2v/l9n2PXldVvhclT57\n" +
                    "YQIDAQABMA0GCSqGSIb3DQEBCwUAA4IBAQCbSyPkUA+w+zmvwShxWTN7Lho68AhX\n" +
                    "wadUvFA0eMeUvVdd7Eexwn0wHkGYoz38UoPHrbtRkRK4A2cRTO0ABdnpYKTNmJSv\n" +
                    "NCKTwXFSnkgMcctDc8eJRCm+vK3+xTAeGERiYO1VIHNITkpkA8G63OSnI25JmrjH\n" +
                    "vCOX6XzIvMJmW/lDvaGyUpFJGLelXhljMsTi/dTJ20AiLtyT2ttoOpy/5kuOJ+kQ\n" +
                    "pfJ/aLIfGb/3O1R6rDuC1BOCQ+Z7HLhRR8s5nGzbkbefJfvnfDncNGhJm88Tcm9e\n" +
                    "4W6SUkiKrdXqcfjOngqo4xsOSzCklAay1NkyPU7NpLRU9+WBM8lLMcdr\n" +
                    "-----END CERTIFICATE-----\n";

    /**
     * Built lazily under lock and reused for every matching connection; it stays null until a
     * build succeeds.
     */
    private SSLSocketFactory socketFactory = null;

    private final Object lock = new Object();

    @Inject
    public TornetroSslConfigurator() {
    }

    /**
     * Parses the PEM text into an X.509 certificate and stores it as the only entry of a fresh,
     * empty KeyStore. It then initialises a TLS context whose trust managers accept only chains
     * leading to that certificate, with no client key material. Any failure leaves socketFactory
     * null, so the next call tries again.
     */
    private void installCaCertificate() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Load the CA from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = new ByteArrayInputStream(caCertificatePem.getBytes());
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream creates an empty key store, which must happen before any
        // entry can be set.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        socketFactory = sslContext.getSocketFactory();
    }

    public void configureConnection(HttpURLConnection conn) {
        String host = conn.getURL().getHost();

        // Plain HTTP connections are returned unchanged.
        if (!(conn instanceof HttpsURLConnection))
            return;

        // Only the exact domain or a dot-prefixed subdomain matches. A host that merely ends with
        // the same letters, without the dot, keeps default trust.
        if (!host.endsWith(".service.example") && !host.equals("service.example"))
            return;

        try {
            // The null check and the build share one lock, so concurrent first calls build the
            // factory only once.
            synchronized (lock) {
                if (socketFactory == null) {
                    installCaCertificate();
                }
            }
        } catch (CertificateException | IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Checked setup failures become unchecked. The caller then gets a runtime exception
            // instead of a connection that silently keeps default trust.
            throw new IllegalStateException(e);
        }

        HttpsURLConnection urlConnection = (HttpsURLConnection) conn;
        // Replaces only this connection's socket factory, not the process-wide default.
        urlConnection.setSSLSocketFactory(socketFactory);
    }
}
