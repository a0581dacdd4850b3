package seltato;

import java.text.ParseException;

/**
 * Message containing {@link ServerInfo}.
 */
public class ServerInfoRequest extends BaseResponse {

  /**
   * Never null after construction; parse replaces it with the decoded value.
   */
  private ServerInfo serverInfo;

  public ServerInfoRequest(String aApplication, int aMajorVersion, String aMinorVersion) {
    // Default tag and context used by callers that give only server details.
    this(16, 1, aApplication, aMajorVersion, aMinorVersion);
  }

  public ServerInfoRequest(int aTag, int aContext, String aApplication, int aMajorVersion, String aMinorVersion) {
    super(aTag, aContext);
    this.serverInfo = new ServerInfo(aApplication, aMajorVersion, aMinorVersion);
  }

  /**
   * Initializes this request with the content of the specified abstract syntax
   * notation sequence.
   * 
   * @param aSequence
   *            The sequence to decode.
   */
  @Override
  public int parse(AsnSequence aSequence) throws ParseException {
    int i = super.parse(aSequence);
    // The server info must directly follow the fields of the superclass and be a nested sequence.
    // Otherwise parsing fails and the constructor's value is kept.
    Asn1Object obj = aSequence.get(i++);
    if (obj instanceof AsnSequence) {
      serverInfo = new ServerInfo((AsnSequence)obj);
    }
    else {
      throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);
    }
    return i;
  }

  /**
   * Serializes this request to the specified sequence.
   * 
   * @param aSequence
   *            The abstract syntax notation sequence to encode data into.
   */
  @Override
  public void encode(AsnSequence aSequence) throws ParseException {
    super.encode(aSequence);
    // Order mirrors parse: base fields first, then the server info.
    aSequence.add(serverInfo.toAsn());
  }

  /**
   * Gets the {@code ServerInfo} parameter.
   *
   * @return information about the server.
   */
  public ServerInfo getServerInfo() {
    return serverInfo;
  }

  
  
}
