package seltato;

import java.text.ParseException;

/**
 * Response definitions for user exists.
 */
public class UserExistsResponse extends BaseResponse
    {
       
			  /**
			   * Fields are read and written in the order boolean, server info; label is optional.
			   */
			  private boolean userIdExists;
      private ServerInfo serverInfo;
      private String label;
  
      public UserExistsResponse(boolean userIdExists, String aApplication, int aMajorVersion, String aMinorVersion) {
        this(userIdExists, new ServerInfo(aApplication, aMajorVersion, aMinorVersion));
      }

      public UserExistsResponse(boolean userIdExists, ServerInfo aServerInfo)
      {
        // Both constructors fix tag 18 and context 1.
        super(18, 1);
        this.userIdExists = userIdExists;
        this.serverInfo = aServerInfo;
      }
      /**
       * Initializes this response with the content of the specified abstract
       * syntax notation sequence.
       *
       * @param sequence The sequence to decode.
       */
      @Override
      public int parse(AsnSequence sequence) throws ParseException {
        int i = super.parse(sequence);
        Asn1Object obj = sequence.get(i++);
        // The boolean must come first. The server info is only read once the boolean has been
        // accepted, so the error reports the first field that is wrong.
        if (obj instanceof AsnBoolean)
        {
          userIdExists = ((AsnBoolean)obj).getValue();
          obj = sequence.get(i++);
          if (obj instanceof AsnSequence)
          {
            serverInfo = new ServerInfo((AsnSequence)obj);
          }
          else
          {
            throw new ParseException("Parameter 'serverInfo' is not of type ASNSequenceOrSet", 0);
          }
        }
        else
        {
          throw new ParseException("Parameter 'userIDExists' is not of type ASNBoolean", 0);
        }
        return i;
      }
      /**
       * Serializes this response to the specified sequence.
       *
       * @param sequence The abstract syntax notation sequence to encode data into.
       */
      @Override
      public void encode(AsnSequence sequence) throws ParseException {
        super.encode(sequence);
        sequence.add(AsnBoolean.valueOf(userIdExists));
        // serverInfo must be non-null here; the second constructor stores it as given.
        sequence.add(serverInfo.toAsn());
      }

      @Override
      public void encodeOptional(AsnSequence sequence)
      {
        super.encodeOptional(sequence);
        // The label is written only when set, under tag 125.
        if( label != null )
        {
          sequence.add(new Asn1TaggedObject(new AsnUtf8String(label), 125, true));
        }
      }

      /**
       * Processes tagged values in the request.
       *
       * @param tagged
       *            The tagged value.
       */
      @Override
      public void handleTagged(Asn1TaggedObject tagged) throws ParseException {
        switch (tagged.getTagNumber())
        {
          // Must use the same tag number as encodeOptional so the label round-trips.
          case 125:
            // 12 = universal UTF8String
            AsnUtf8String log = (AsnUtf8String)tagged.getObject(12);
            label = log.toString();
            break;
          default:
            super.handleTagged(tagged);
        }
      }

      /**
       * Gets the {@code ServerInfo} parameter.
       *
       * @return The {@code ServerInfo} parameter in the response.
       */
      public ServerInfo getServerInfo() {
        return serverInfo;
      }

      public void setLabel(String label)
      {
        this.label = label;
      }

    };
