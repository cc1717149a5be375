/*
 * Checks that, against an HTTPS server whose self-signed certificate names a different host, the
 * default settings make calls fail, while the two disable flags let calls go through.
 */
package net.jalnotor.cargo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.jalnotor.cargo.common.dto.UnitDTO;
import net.jalnotor.cargo.example.CargoClientExample;
import net.jalnotor.cargo.stub.CargoServerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The SSL settings on the OAuth2 path, against the stand-in serving HTTPS with a self-signed
 * certificate for localhost, reached at 127.0.0.1. Both settings change JVM-wide defaults, which
 * the test puts back.
 */
class SslSettingsTest {

  @Test
  void disabledChecksReachAServerWithAnUntrustedCertificateForAnotherHost(@TempDir Path folder) throws Exception {
    String keystore = folder.resolve("localhost.p12").toString();
    // keytool from the running JDK writes a self-signed RSA key for CN=localhost, valid for two
    // days, into a PKCS12 file in the temp folder.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
    // A non-zero exit means the keystore was not written, so the test stops here.
    assertEquals(0, keytool.waitFor());
    CargoServerStub stub = CargoServerStub.start(0, keystore, "changeit");
    // The JVM-wide defaults are saved before any context is built, so the finally block can put
    // them back.
    SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    Properties settings = new Properties();
    settings.setProperty("cargo.address", "https://127.0.0.1:" + stub.port() + "/api");
    settings.setProperty("cargo.tokenUrl", "https://127.0.0.1:" + stub.port() + "/oauth/token");
    try {
      try (AnnotationConfigApplicationContext checked = CargoClientExample.context(settings)) {
        // With checks on, the untrusted certificate makes the call fail with a runtime exception.
        assertThrows(RuntimeException.class, () -> checked.getBean(UnitClient.class).listAll());
      }
      settings.setProperty("cargo.disableCertValidation", "true");
      settings.setProperty("cargo.disableCnCheck", "true");
      try (AnnotationConfigApplicationContext unchecked = CargoClientExample.context(settings)) {
        UnitClient units = unchecked.getBean(UnitClient.class);
        // This stub is new and used only by this test, so a plain name cannot clash.
        UnitDTO unit = units.create("kelvin");
        assertEquals(unit, units.getByUUID(unit.getUuid()));
      }
    } finally {
      // Runs even when an assertion fails, so later tests get the original defaults back and the
      // port is freed.
      HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
      HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
      stub.stop();
    }
  }
}
