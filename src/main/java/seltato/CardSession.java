package seltato;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * A session with a signing key and its certificate chain, the key's certificate first. The key
 * comes from a PKCS#12 file or from PEM text (certificates and an unencrypted PKCS#8 private key);
 * the key name, when set, selects the entry of a PKCS#12 file by its alias.
 */
public class CardSession {

  /** A private key and its certificate chain, the key's certificate first. */
  public static class KeyEntry {
    private final PrivateKey key;
    private final CertificateParser[] chain;

    KeyEntry(PrivateKey key, CertificateParser[] chain) {
      this.key = key;
      this.chain = chain;
    }

    public CertificateInfo getCertificateInfo() {
      return chain.length == 0 ? null : new CertificateInfo(String.valueOf(chain[0].getSubjectName()));
    }
  }

  private KeyEntry keyEntry;
  private String label;

  protected CardSession() {
  }

  /**
   * A session with the key of a PKCS#12 file without password.
   *
   * @param keyData the PKCS#12 file as key
   * @param label the alias of the key in the file, null for the first key
   * @param random not needed for a key in a file
   */
  public CardSession(KeyData keyData, String label, Random random) throws ServiceException {
    this.label = label;
    initKeystoreContent(keyData.getKey(), null, null, null, false, null, Clock.systemUTC());
  }

  /** The alias of the key, null for the first key. */
  protected String getKeyName() {
    return label;
  }

  /** The alias by which the key is looked up in a PKCS#12 file. */
  protected String getDecodedKey() {
    return getKeyName();
  }

  /**
   * Opens the keystore file: PEM text or a PKCS#12 file opened with the password. When the file
   * holds no certificate, the chain is read from the files that the options name.
   */
  protected void initKeystore(CertOptionsProvider options, String filename, String password, ConfigProperties config, Clock clock) throws ServiceException {
    byte[] content = readFile(filename, "keystore");
    boolean isPem = new String(content, StandardCharsets.US_ASCII).trim().startsWith("-----BEGIN");
    initKeystoreContent(content, null, password, null, isPem, config, clock);
    if (keyEntry.chain.length == 0 && options != null) {
      List<CertificateParser> chain = new ArrayList<>();
      for (int i = 0; options.getKeyFileName(i) != null; i++) {
        byte[] cert = readFile(options.getKeyFileName(i), options.getCertFileName(i));
        chain.addAll(parseCertificates(cert, options.getCertFileName(i)));
      }
      keyEntry = new KeyEntry(keyEntry.key, chain.toArray(new CertificateParser[0]));
    }
  }

  /**
   * Opens the key from the content: PEM text (certificates and private key) or a PKCS#12 file
   * opened with the password. The chain content, PEM or DER, adds certificates after those of the
   * content. Of several keys without a key name, the first whose certificate is valid at the
   * clock's time is taken, else the first.
   */
  protected void initKeystoreContent(byte[] certFileContent, byte[] certChainFileContent, String password, String encryptPassword, boolean isPem,
      ConfigProperties config, Clock clock) throws ServiceException {
    if (certFileContent == null) {
      throw new ServiceException("No key or certificate given.");
    }
    List<CertificateParser> chain = new ArrayList<>();
    PrivateKey key = null;
    try {
      if (isPem) {
        for (HttpResponse block : Base64Util.decodePem(certFileContent)) {
          if ("CERTIFICATE".equals(block.getFileName())) {
            chain.add(new CertificateParser(block.getData()));
          } else if ("PRIVATE KEY".equals(block.getFileName())) {
            key = readPkcs8(block.getData());
          }
        }
      } else {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(certFileContent), password == null ? null : password.toCharArray());
        String alias = getDecodedKey();
        if (alias == null) {
          Date now = new Date(clock.millis());
          for (String name : Collections.list(store.aliases())) {
            if (!store.isKeyEntry(name)) {
              continue;
            }
            if (alias == null) {
              alias = name;
            }
            CertificateParser cert = new CertificateParser(store.getCertificate(name).getEncoded());
            if (!now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter())) {
              alias = name;
              break;
            }
          }
        }
        if (alias == null || !store.containsAlias(alias)) {
          throw new ServiceException("The PKCS#12 file holds no key" + (alias == null ? "." : " named '" + alias + "'."));
        }
        if (store.isKeyEntry(alias) && password != null) {
          key = (PrivateKey) store.getKey(alias, password.toCharArray());
        }
        Certificate[] certs = store.getCertificateChain(alias);
        if (certs == null) {
          certs = new Certificate[] { store.getCertificate(alias) };
        }
        for (Certificate cert : certs) {
          chain.add(new CertificateParser(cert.getEncoded()));
        }
      }
      if (certChainFileContent != null) {
        chain.addAll(parseCertificates(certChainFileContent, "certificate chain"));
      }
    } catch (ServiceException e) {
      throw e;
    } catch (Exception e) {
      throw new ServiceException("Cannot open the key: " + e.getMessage(), e);
    }
    keyEntry = new KeyEntry(key, chain.toArray(new CertificateParser[0]));
  }

  public KeyEntry getKeyEntry() {
    return keyEntry;
  }

  /** The key's certificate, or null when the key has none. */
  public CertificateParser getCertificate() {
    return keyEntry == null || keyEntry.chain.length == 0 ? null : keyEntry.chain[0];
  }

  /** The certificates of the key, the key's certificate first. */
  public CertificateParser[] getAppletInfos() {
    return keyEntry == null ? new CertificateParser[0] : keyEntry.chain.clone();
  }

  /** Whether a private key is open to sign with. */
  public boolean isAvailable() {
    return keyEntry != null && keyEntry.key != null;
  }

  /**
   * Signs a hash: an RSA key signs the DigestInfo (PKCS#1 v1.5), an EC key the hash value.
   *
   * @param flag the channel's flag, which a key in a file does not need
   */
  public byte[] sign(byte[] hashValue, byte[] digestInfo, HashAlgorithm hash, boolean flag) throws ServiceException {
    if (!isAvailable()) {
      throw new ServiceException("No private key is open to sign with.");
    }
    try {
      boolean rsa = "RSA".equals(keyEntry.key.getAlgorithm());
      Signature signature = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSA");
      signature.initSign(keyEntry.key);
      signature.update(rsa ? digestInfo : hashValue);
      return signature.sign();
    } catch (Exception e) {
      throw new ServiceException("Cannot sign with the key: " + e.getMessage(), e);
    }
  }

  private static PrivateKey readPkcs8(byte[] der) throws Exception {
    for (String algorithm : new String[] { "RSA", "EC" }) {
      try {
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
      } catch (java.security.spec.InvalidKeySpecException e) {
        // try the next algorithm
      }
    }
    throw new ServiceException("The private key is neither an RSA nor an EC key.");
  }

  private static List<CertificateParser> parseCertificates(byte[] content, String what) throws ServiceException {
    List<CertificateParser> certs = new ArrayList<>();
    try {
      if (new String(content, StandardCharsets.US_ASCII).contains("-----BEGIN")) {
        for (HttpResponse block : Base64Util.decodePem(content)) {
          if ("CERTIFICATE".equals(block.getFileName())) {
            certs.add(new CertificateParser(block.getData()));
          }
        }
      } else {
        certs.add(new CertificateParser(content));
      }
    } catch (Exception e) {
      throw new ServiceException("Cannot read the certificate of " + what + ": " + e.getMessage(), e);
    }
    return certs;
  }

  private static byte[] readFile(String filename, String what) throws ServiceException {
    if (filename == null) {
      throw new ServiceException("No file configured for " + what + ".");
    }
    try {
      return Files.readAllBytes(Paths.get(filename));
    } catch (Exception e) {
      throw new ServiceException("Cannot read the file '" + filename + "' of " + what + ": " + e.getMessage(), e);
    }
  }
}
