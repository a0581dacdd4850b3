/*
 * Extends the client version sequence with an old and a new device hash, a new device ID and a
 * device index. encode writes these four after the parent's elements, and parse reads them back in
 * the same order from the index the parent returns. parse throws only from the parent step: a
 * wrong-typed element is logged and its field keeps its current value, and an exception during the
 * reads is logged and ends parsing.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class DeviceHashChangeSequence extends ClientVersionInfoSequence {

    private byte[] oldDeviceHash;
    private byte[] newDeviceHash;
    private String newDeviceId;
    private long deviceIndex;

    public DeviceHashChangeSequence(int aTag, int aContext)
    {
      super(aTag,aContext);
    }

    /**
     * Serializes this request to the specified sequence.
     *
     * @param sequence
     *            The abstract syntax notation sequence to encode data into.
     */
    @Override
    public void encode(AsnSequence sequence) throws ParseException {
      // Parent elements come first, so parse finds these four at the index its parent call
      // returns.
      super.encode(sequence);
      sequence.add(new Asn1OctetString(oldDeviceHash));
      sequence.add(new Asn1OctetString(newDeviceHash));
      sequence.add(new AsnUtf8String(newDeviceId));
      sequence.add(new Asn1Integer(BigInteger.valueOf(deviceIndex)));
    }

    /**
     * Parses the input sequence of data.
     * Initializes this request with the content of the specified abstract syntax
     * notation sequence.
     */
    @Override
    public int parse(AsnSequence aSequence) throws ParseException {
      int i = super.parse(aSequence);
      try
      {
        // i is incremented before get runs, so a read that throws still counts in the returned
        // index.
        Asn1Object element = aSequence.get(i++);
        if (element instanceof Asn1OctetString)
        {
          oldDeviceHash = ((Asn1OctetString)element).getOctets();
        }
        else
        {
          Log.error("getRequiredParameters: The parameter oldDeviceHash is not an ASNOctetString");
        }

        element = aSequence.get(i++);
        if (element instanceof Asn1OctetString)
        {
          newDeviceHash = ((Asn1OctetString)element).getOctets();
        }
        else
        {
          Log.error("getRequiredParameters: The parameter newDeviceHash is not an ASNOctetString");
        }

        element = aSequence.get(i++);
        if (element instanceof AsnUtf8String)
        {
          newDeviceId = element.toString();
        }
        else
        {
          Log.error("getRequiredParameters: The parameter newDeviceHash is not an ASNOctetString");
        }

        element = aSequence.get(i++);
        if (element instanceof Asn1Integer)
        {
          deviceIndex = ((Asn1Integer)element).getValue().longValue();
        }
        else
        {
          Log.error("getRequiredParameters: The parameter deviceIndex is not an ASNInteger");
        }
      }
      catch (Exception e)
      {
        // Caught exceptions are only logged; fields after the failing read keep their values and i
        // is returned as advanced so far.
        Log.error("exception while parsing parameters: "+e);
      }
      return i;
    }

    /**
     * Gets the old device hash.
     */
    public byte[] getOldDeviceHash()
    {
      // Returns the stored array itself, not a copy.
      return oldDeviceHash;
    }
    /**
     * Gets the new device hash.
     */
    public byte[] getNewDeviceHash()
    {
      return newDeviceHash;
    }

  /**
   * Gets the new device id.
   */
  public String getNewDeviceId()
  {
    return newDeviceId;
  }
    public long getDeviceIndex()
    {
      return deviceIndex;
    }
  }
