package seltato;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class implements an interface for HTTPS Client connections to validate
 * the HTTPS certificate chain against the Java system trust store and the
 * Mozilla CA list.
 */
public class CertChainValidator implements ChainValidator {
  // Validator and trusted certificates of the Java system trust store.
  private static CertificateChainValidator javaTrustValidator;
  private static HashSet<ByteKey> javaTrustAnchors;

  // Validator and trusted certificates of the Mozilla CA list.
  private static CertificateChainValidator mozillaTrustValidator;
  private static HashSet<ByteKey> mozillaTrustAnchors;

  /**
   * Attempt to validate a chain of certificates for the host.
   * @param chain chain of certificates to authenticate up to a host.
   * @param host the hostname of the certificate to check.
   */
  @Override
  public void validate(final CertificateParser[] chain, final String host) throws IOException {
    validateChain(chain, host, false);
  }

  /**
   * Attempt to validate a chain of certificates for the host. If the chain
   * is not trusted, missing intermediate certificates are downloaded from
   * the CA Issuer URLs of the AIA extension and the chain is checked again.
   * @param chain chain of certificates to authenticate up to a host.
   * @param host the hostname of the certificate to check.
   * @param aiaChecked if we already checked the CA Issuer in the AIA extension recursively.
   */
  public static void validateChain(final CertificateParser[] chain, final String host, boolean aiaChecked)
      throws IOException {
    IOException mostLikelyException = null;
    CertificateChainValidator jvmValidator = getJavaValidator();
    if (jvmValidator != null) {
      TrustStoreValidator javaTrustStoreValidator = new TrustStoreValidator(jvmValidator, javaTrustAnchors);
      try {
        javaTrustStoreValidator.validate(chain, host);
        Log.debug("The HTTPS cert chain is trusted by the java system trust store");
        return;
      } catch (IOException e) {
        mostLikelyException = e;
        Log.info("The HTTPS cert chain is not trusted by the java system trust store: " + e);
      }
    } else {
      Log.info("No certificates found in the java system trust store to validate the https cert chain.");
    }
    CertificateChainValidator mozillaValidator = getMozillaValidator();
    if(mozillaValidator != null) {
      TrustStoreValidator javaTrustStoreValidator = new TrustStoreValidator(mozillaValidator, mozillaTrustAnchors);
      try {
        javaTrustStoreValidator.validate(chain, host);
        Log.info("The HTTPS cert chain is trusted by the mozilla trust store");
        return;
      } catch (IOException e) {
        mostLikelyException = e;
        Log.info("The HTTPS cert chain is not trusted by the mozilla trust store: " + e);
      }
    } else {
      Log.info("No certificates found in the mozilla trust store to validate the https cert chain.");
    }
    if (mostLikelyException != null) {
      Log.warning("The HTTPS cert chain is not trusted!");
    } else {
      Log.info("There are no root certificates in the java system trust or the mozilla ca list. Will skip the HTTPS certificate validation!");
      return;
    }

    if (!aiaChecked) {
      // Only do this once.
      // if there is a AIA Extension, download intermediate CA Issuer certificates.
      if (chain != null && chain.length > 0) {
        Log.info("Looking for AIA extension in certs to find URLs to missing intermediate certs.");
        List<CertificateParser> updateStep = CollectionHelpers.asList(chain);
        List<CertificateParser> result = CollectionHelpers.asList(chain);
        // Record of downloaded CA Issuers in AIA extension to prevent loops.
        Set<String> downloadedCertIssuers = new HashSet<>();
        // No-op chain validator for the download connection.
        ChainValidator aiaCertDownloadValidator = (c, h) -> {};
        // For each cert in chain, download CA Issuers in AIA Extension.
        while (!updateStep.isEmpty()) {
          CertificateParser certificate = updateStep.remove(0);
          Log.debug("Checking certificate \"" + certificate.getSubjectName() + "\"");
          CertExtension[] aiaExtensions = certificate.getExtensions(Asn1ObjectId.of(Asn1ObjectId.AUTHORITY_INFO_ACCESS));
          if (aiaExtensions != null) {
            Log.debug("Found AIA extension.");
            for (CertExtension aia : aiaExtensions) {
              if (((AuthorityInfoAccess) aia).getCaIssuerUrls() != null) {
                for (String caIssuerUrl : ((AuthorityInfoAccess) aia).getCaIssuerUrls()) {
                  String caIssuerUrlTrim = caIssuerUrl.trim();
                  if (caIssuerUrlTrim != null && downloadedCertIssuers.contains(caIssuerUrlTrim)) {
                    Log.debug("New CA Issuer in AIA extension already checked: " + caIssuerUrlTrim);
                    continue;
                  } else if (caIssuerUrlTrim != null && !caIssuerUrlTrim.isEmpty() && caIssuerUrlTrim.toLowerCase().startsWith("http")) {
                    downloadedCertIssuers.add(caIssuerUrlTrim);
                    Log.debug("Downloading CA Issuer in AIA extension: " + caIssuerUrlTrim);
                    try {
                      ConnectionSettings connectionSettings;
                      int retries;
                      int retryDelayMillis;
                      if (ValidationSettings.getInstance() != null) {
                        connectionSettings = ValidationSettings.getInstance().getConnectionSettings();
                        retries = ValidationSettings.getInstance().getRetryCount();
                        retryDelayMillis = ValidationSettings.getInstance().getMaxAttempts();
                      } else {
                        connectionSettings = new ConnectionSettings(new Random());
                        retries = 1;
                        retryDelayMillis = 4;
                      }
                      HttpClient httpClient = new HttpRequest(caIssuerUrlTrim, "GET",
                          connectionSettings, retries, retryDelayMillis,
                          aiaCertDownloadValidator, false, 10000, null, null, null, false);
                      httpClient.execute();
                      HttpResponse response = httpClient.getResponse(false);
                      CertificateParser certFromUrl = new CertificateParser(response.getBody());
                      Log.debug("Successfully downloaded new certificate: " + certFromUrl.getSubjectName());
                      if (!result.contains(certFromUrl)) {
                        result.add(certFromUrl);
                        updateStep.add(certFromUrl);
                      } else {
                        Log.debug("This certificate is already included in the cert chain. Will skip it");
                      }
                    } catch (Exception e) {
                      Log.exception(e);
                      Log.warning("Can't get certificate from URL " + caIssuerUrlTrim + ": " + e.getMessage());
                      // Ignore, can't get the URL, not much we can do.
                    }
                  } else {
                    Log.debug("Not a valid CA Issuer in AIA extension: " + caIssuerUrlTrim);
                  }
                }
              } else {
                Log.debug("AIA extension does not contain CA Issuer URL.");
              }
            }
          }
        }
        if (result.size() > chain.length) {
          Log.info("Found " + (result.size() - chain.length) + " CA Issuer in AIA extension. Will add them to the cert chain and check it again.");
          validateChain(result.toArray(new CertificateParser[0]), host, true);
        } else {
          Log.info("Found no CA Issuer in AIA extension");
          throw mostLikelyException;
        }
      } else {
        Log.debug("cert chain is empty");
        throw mostLikelyException;
      }
    } else {
      throw mostLikelyException;
    }
  }

  /**
   * Create a Certificate Chain Validator for Mozilla's root CAs
   */
  public synchronized static CertificateChainValidator getMozillaValidator() {
    if (mozillaTrustValidator != null) {
      return mozillaTrustValidator;
    }
    try {
      Hashtable contents = new Hashtable<>();
      mozillaTrustAnchors = new HashSet<>();
      IconSource iconSource = null;
      if(ValidationSettings.getInstance() != null) {
        iconSource = ValidationSettings.getInstance().getCaSource();
      }
      if(iconSource == null) {
        try {
          iconSource = new IconSource("SecSigner.jar");
        } catch(Exception e) {
          Log.exception(e);
        }
      }
      if(iconSource == null) {
        Log.warning("Can't load Mozilla CA list from jar file because the jar file is not found");
        return null;  // We have no root CAs
      }

      byte[] cacert0 = iconSource.readResource("cacert.pem");
      if(cacert0 == null) {
        Log.warning("Can't load Mozilla CA list from jar file because cacert.pem is not found");
        return null;  // We have no root CAs
      }
      // Parse the PEM certificates of cacert.pem.
      HttpResponse[] httpResponses = Base64Util.parsePem(cacert0);
      // Add each of the certificates to the trust anchors to use.
      for (HttpResponse resp : httpResponses) {
        mozillaTrustAnchors.add(new ByteKey(resp.getBody()));
        CertificateParser cert = new CertificateParser(resp.getBody(), true);
        TrustAnchorTable.addTrustAnchor(contents, cert, null, null, null);
        Log.trace("Imported trusted cert " + cert.getSubject().toDisplayString()
            + " into Mozilla CA list Cert Chain Validator");
      }
      Log.debug("Loaded " + httpResponses.length + " certificates from Mozilla CA list");
      if (httpResponses.length > 0) {
        mozillaTrustValidator = new CertificateChainValidator(new KeyUsageUtils(contents, null, null));
        return mozillaTrustValidator;
      } else {
        // There aren't any certificates in the list.
        return null;
      }
    } catch (Exception e) {
      Log.exception(e);
      Log.error("Can't read Mozilla CA list from jar: " + e);
      return null;
    }
  }

  /**
   * Create a Certificate Chain Validator for Java's root CAs
   */
  public synchronized static CertificateChainValidator getJavaValidator() {
    if (javaTrustValidator != null) {
      return javaTrustValidator;
    }
    try {
      Hashtable contents = new Hashtable<>();
      javaTrustAnchors = new HashSet<>();
      TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmFactory.init((KeyStore)null);
      for(TrustManager mgr : tmFactory.getTrustManagers()) {
        if(mgr instanceof X509TrustManager) {
          X509Certificate[] certificates = ((X509TrustManager)mgr).
              getAcceptedIssuers();
          for(X509Certificate certificate : certificates) {
            byte[] bytes = certificate.getEncoded();
            javaTrustAnchors.add(new ByteKey(bytes));
            CertificateParser cert = new CertificateParser(bytes, true);
            TrustAnchorTable.addTrustAnchor(contents, cert, null, null, null);
            Log.trace("Imported trusted cert " + cert.getSubject().toDisplayString()
                + " into Java KeyStore Cert Chain Validator");
          }
        }
      }
      Log.debug("Loaded " + javaTrustAnchors.size() + " certificates from Java KeyStore");

      // Add trusted certificates from the properties.
      if (ValidationSettings.getInstance() != null && ValidationSettings.getInstance().getTrustedCertificates() != null) {
        List<byte[]> trustedCertificates = ValidationSettings.getInstance().getTrustedCertificates();
        if (!trustedCertificates.isEmpty()) {
          for (byte[] customCertificate : trustedCertificates) {
            javaTrustAnchors.add(new ByteKey(customCertificate));
            CertificateParser cert = new CertificateParser(customCertificate, true);
            TrustAnchorTable.addTrustAnchor(contents, cert, null, null, null);
            Log.trace("Imported trusted cert " + cert.getSubject().toDisplayString()
                    + " from properties into Java KeyStore Cert Chain Validator");
          }
          Log.debug("Loaded " + trustedCertificates.size() + " certificates from properties");
        }
      }

      if (!contents.isEmpty()) {
        // Only load the trust anchor if there are any certificates.
        javaTrustValidator = new CertificateChainValidator(new KeyUsageUtils(contents, null, null));
        return javaTrustValidator;
      } else {
        return null;
      }
    } catch (Exception e) {
      Log.exception(e);
      Log.error("Can't read Java KeyStore: " + e);
      return null;
    }
  }
}
