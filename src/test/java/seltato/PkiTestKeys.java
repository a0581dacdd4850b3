/*
 * Runs the JDK's keytool as a child process to write RSA keys and certificates into a temporary
 * PKCS#12 file, then loads the key and certificate into memory and deletes the files. The first
 * constructor makes a self-signed certificate. The second copies the issuer's store to a new file,
 * adds the subject's key, has keytool sign its request with the issuer's key, and packs the
 * subject's key and certificate into a store of its own. Both use PASSWORD for store and key, and
 * keytool's -validity 2 makes each certificate valid for two days.
 */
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

    /**
     * Store and key password of every PKCS#12 made here; callers need it to open pkcs12.
     */
    static final String PASSWORD = "secret";

    /**
     * PKCS#12 bytes whose one entry has the alias key in both constructors.
     */
    final byte[] pkcs12;
    final PrivateKey privateKey;
    final X509Certificate certificate;

    PkiTestKeys(String subject, String... extensions) throws Exception {
        File dir = Files.createTempDirectory("pki").toFile();
        File file = new File(dir, "key.p12");
        // keytool is taken from the running JVM's java.home, so it need not be on the PATH.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD));
        // Each extension string becomes its own -ext option in keytool's syntax, for example
        // BC=ca:true.
        for (String extension : extensions) {
            command.add("-ext");
            command.add(extension);
        }
        ProcessBuilder keytool = new ProcessBuilder(command);
        // Merges stderr into stdout so a single read drains all output and the process cannot
        // stall on a full pipe.
        keytool.redirectErrorStream(true);
        Process process = keytool.start();
        String output = new String(process.getInputStream().readAllBytes());
        // Waits only after all output is read; a non-zero exit throws with keytool's output.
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

    /** A new key whose certificate the issuer's key signs (keytool -gencert, with the extensions). */
    PkiTestKeys(String subject, PkiTestKeys issuer, String... extensions) throws Exception {
        File dir = Files.createTempDirectory("pki").toFile();
        File file = new File(dir, "key.p12");
        // The issuer's store is the working file, so -gencert finds the issuer under alias key
        // while the subject's key is added under alias subject.
        Files.write(file.toPath(), issuer.pkcs12);
        keytool(file, "-genkeypair", "-alias", "subject", "-keyalg", "RSA", "-keysize", "2048", "-dname", subject);
        keytool(file, "-certreq", "-alias", "subject", "-file", dir + "/subject.csr");
        java.util.List<String> gencert = new java.util.ArrayList<>(java.util.List.of("-gencert", "-alias", "key", "-validity", "2",
                "-infile", dir + "/subject.csr", "-outfile", dir + "/subject.cer"));
        for (String extension : extensions) {
            gencert.add("-ext");
            gencert.add(extension);
        }
        // Signs subject.csr with the issuer's key into subject.cer, putting the extensions on the
        // issued certificate.
        keytool(file, gencert.toArray(new String[0]));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new java.io.FileInputStream(file), PASSWORD.toCharArray());
        privateKey = (PrivateKey) store.getKey("subject", PASSWORD.toCharArray());
        certificate = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Files.readAllBytes(new File(dir, "subject.cer").toPath())));
        // A fresh store holding only the subject's key, renamed key, with its certificate alone as
        // the chain, so the issuer's private key is not in pkcs12.
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("key", privateKey, PASSWORD.toCharArray(), new java.security.cert.Certificate[] { certificate });
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        own.store(bytes, PASSWORD.toCharArray());
        pkcs12 = bytes.toByteArray();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Runs keytool with the given arguments and then the shared store options; a non-zero exit
     * throws with keytool's output.
     */
    private static void keytool(File store, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(java.util.List.of(args));
        command.addAll(java.util.List.of("-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
