package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * One entry of the metadata blob. Absent keys leave the other fields null, but statusReports is
 * always a list, possibly empty.
 */
public class MetadataPayload {

  /**
   * The Metadata Statement object of the metadata authenticator described by this blob and/or null.
   */
  private AuthenticatorMetadata metadataStatement;

  /**
   * A list of MetadataStatement objects representing authenticator models that produce biometric user verifications and the FIDO Biometric Certification
   * status of these models.
   */
  private List<MetadataStatement> biometricStatusReports;

  /**
   * A list of StatusReport objects.
   */
  private List<StatusReport> statusReports;

  /**
   * An URL containing a list of known rogue authenticators keys.
   */
  private String rogueListUrl;

  /**
   * A base 64 encoded hash of the rogue list authenticator keys.
   */
  private String rogueListHash;

  /**
   * Constructs a new metadata object from a json object from the FIDO Alliance.
   *
   * @param json The json object to be used.
   */
  public MetadataPayload(final JsonObject json) throws JsonException {
    // Stays null when the key is absent, which getMetadataStatement passes on.
    if (json.has("metadataStatement")) {
      metadataStatement = new AuthenticatorMetadata(json.getJsonObject("metadataStatement"));
    }

    // Unlike statusReports, this list stays null when the key is absent, so
    // getBiometricStatusReports can return null.
    if (json.has("biometricStatusReports")) {
      biometricStatusReports = new LinkedList<>();

      final JsonArray stmts = json.getJsonArray("biometricStatusReports");

      for (int i = 0; i < stmts.length(); i++) {
        biometricStatusReports.add(new MetadataStatement(stmts.getJsonObject(i)));
      }
    }

    // The list is created even when the array is null, so the has... loops need no null check and
    // all return false for a payload without status reports.
    statusReports = new LinkedList<>();
    final JsonArray statusReportsJson = json.getJsonArray("statusReports");

    if (statusReportsJson != null) {
      for (int i = 0; i < statusReportsJson.length(); i++) {
        statusReports.add(new StatusReport(statusReportsJson.getJsonObject(i)));
      }
    }

    // The JSON key ends in upper-case "URL", unlike the field name.
    if (json.has("rogueListURL")) {
      rogueListUrl = json.getString("rogueListURL");
    }

    if (json.has("rogueListHash")) {
      rogueListHash = json.getString("rogueListHash");
    }
  }

  /**
   * Returns the metadataStatement or <code>null</code>.
   *
   * @return the metadataStatement or <code>null</code>.
   */
  public AuthenticatorMetadata getMetadataStatement() {
    return metadataStatement;
  }

  /**
   * Returns the bio metric status reports.
   *
   * @return the bio metric status reports.
   */
  public List<MetadataStatement> getBiometricStatusReports() {
    return biometricStatusReports;
  }

  /**
   * Returns the status reports.
   *
   * @return the status reports.
   */
  public List<StatusReport> getStatusReports() {
    return statusReports;
  }

  /**
   * Returns the rogue list URL or <code>""</code>.
   *
   * @return the rogue list URL or <code>""</code>.
   */
  public String getRogueListUrl() {
    // Callers get "" rather than null when the key was absent.
    return rogueListUrl != null ? rogueListUrl : "";
  }

  /**
   * Returns the rogue list hash or <code>""</code>.
   *
   * @return the rogue list hash or <code>""</code>.
   */
  public String getRogueListHash() {
    return rogueListHash != null ? rogueListHash : "";
  }

  /**
   * Returns whether FIDO_CERTIFIED or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED or higher certification exists or not.
   */
  public boolean hasFidoCertified() {
    // Each has... list holds the named level and every level above it, so the checks nest. A
    // report with "FIDO_CERTIFIED_L2" makes hasFidoCertified, hasLevel1OrHigher,
    // hasLevel1PlusOrHigher and hasLevel2OrHigher true and hasLevel2PlusOrHigher false.
    final List<String> certs = Arrays.asList("FIDO_CERTIFIED", "FIDO_CERTIFIED_L1", "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus",
                                             "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus");

    // Any single matching report is enough, so the order of reports does not matter. Status
    // strings are compared exactly, including case.
    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether FIDO_CERTIFIED_L1 or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED_L1 or higher certification exists or not.
   */
  public boolean hasLevel1OrHigher() {
    // Plain "FIDO_CERTIFIED" is left out here and from all higher checks, so it counts only for
    // hasFidoCertified.
    final List<String> certs = Arrays.asList("FIDO_CERTIFIED_L1", "FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3",
                                             "FIDO_CERTIFIED_L3plus");

    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether FIDO_CERTIFIED_L1plus or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED_L1plus or higher certification exists or not.
   */
  public boolean hasLevel1PlusOrHigher() {
    final List<String> certs = Arrays.asList("FIDO_CERTIFIED_L1plus", "FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3",
                                             "FIDO_CERTIFIED_L3plus");

    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether FIDO_CERTIFIED_L2 or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED_L2 or higher certification exists or not.
   */
  public boolean hasLevel2OrHigher() {
    final List<String> certs = Arrays.asList("FIDO_CERTIFIED_L2", "FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus");

    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether FIDO_CERTIFIED_L2plus or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED_L2plus or higher certification exists or not.
   */
  public boolean hasLevel2PlusOrHigher() {
    final List<String> certs = Arrays.asList("FIDO_CERTIFIED_L2plus", "FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus");

    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether FIDO_CERTIFIED_L3 or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED_L3 or higher certification exists or not.
   */
  public boolean hasLevel3OrHigher() {
    final List<String> certs = Arrays.asList("FIDO_CERTIFIED_L3", "FIDO_CERTIFIED_L3plus");

    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether FIDO_CERTIFIED_L3plus or higher certification exists or not.
   *
   * @return whether FIDO_CERTIFIED_L3plus or higher certification exists or not.
   */
  public boolean hasLevel3PlusOrHigher() {
    // Only the top level matches, so there is nothing above it to list.
    final List<String> certs = Collections.singletonList("FIDO_CERTIFIED_L3plus");

    for (final StatusReport rep : statusReports) {
      if (certs.contains(rep.getStatus())) {
        return true;
      }
    }

    return false;
  }
}
