package seltato;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Makes a PKCS#12 soft key with a self-signed RSA certificate for the PKI tests, with the JDK's keytool.
 */
final class PkiTestKeys {

    static final String PASSWORD = "secret";

    final byte[] pkcs12;
    final PrivateKey privateKey;
    final X509Certificate certificate;

    PkiTestKeys(String subject, String... extensions) throws Exception {
        File dir = Files.createTempDirectory("pki").toFile();
        File file = new File(dir, "key.p12");
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD));
        for (String extension : extensions) {
            command.add("-ext");
            command.add(extension);
        }
        ProcessBuilder keytool = new ProcessBuilder(command);
        keytool.redirectErrorStream(true);
        Process process = keytool.start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        pkcs12 = Files.readAllBytes(file.toPath());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new java.io.ByteArrayInputStream(pkcs12), PASSWORD.toCharArray());
        privateKey = (PrivateKey) store.getKey("key", PASSWORD.toCharArray());
        certificate = (X509Certificate) store.getCertificate("key");
        file.delete();
        dir.delete();
    }
}
