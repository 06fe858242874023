// Test-scope TLS setup for the local replacement server: one self-signed certificate for "localhost" per JVM,
// written to a PKCS12 trust store under the build directory that the test run trusts through the
// javax.net.ssl.trustStore properties (OkHttp builds each client's trust manager from them).
package nng.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

final class LocalTls {

    private static final String PASSWORD = "localtest";
    private static HeldCertificate certificate;

    private LocalTls() {}

    /** The server side socket factory; the first call also installs the trust store. */
    static synchronized SSLSocketFactory serverSocketFactory() throws Exception {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("localhost", certificate.certificate());
            File file = new File(buildDir(), "nng-server-truststore-" + ProcessHandle.current().pid() + ".p12");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, PASSWORD.toCharArray());
            }
            file.deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        }
        return new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
    }

    /** The build directory: the parent of the test classes folder that holds the test key, else target/. */
    private static File buildDir() {
        URL key = LocalTls.class.getResource("/NHNAPIGatewayKey.properties");
        try {
            return new File(key.toURI()).getParentFile().getParentFile();
        } catch (Exception e) {
            return new File("target");
        }
    }
}
