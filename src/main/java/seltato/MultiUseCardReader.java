package seltato;

/**
 * Specialization of the multi purpose reader for limited uses.
 *
 */
public class MultiUseCardReader extends AbstractMultiCardReader implements MultiUseCounter
{ /**
   * Maximum uses of the card.
   */
  private final int maxUses;
  
  
  /**
   * Counter for all uses since the last change or import of the key.
   */
  private int usesCount;
  
  
  /**
   * Construct the class for the given card session.
   * @param cardSession
   * @param maxUses
   * @throws CardException
   * @throws ServiceException
   */
  protected MultiUseCardReader(CardHandle cardSession, int maxUses) throws CardException, ServiceException
  { super(cardSession);
    this.maxUses = maxUses;
    // Counting starts at maxUses, so remainingUses is 0 and digest signing is refused until
    // importKey, transmitCommand or resetUses changes the count.
    usesCount = maxUses;
  }
  
  
  /* (non-Javadoc)
   * @see seltato.AbstractMultiCardReader#getCardName()
   */
  @Override
  public String getCardName()
  { return super.getCardName() + " multi";
  }


  /* (non-Javadoc)
   * @see seltato.AbstractMultiCardReader#importKey(byte[])
   */
  @Override
  public void importKey(byte[] keyBin) throws CardException, ServiceException
  { usesCount = 0;
    // The count is cleared before the import runs, so it stays cleared even if the import then
    // throws.
    super.importKey(keyBin);
  }


  /* (non-Javadoc)
   * @see seltato.AbstractMultiCardReader#transmitCommand(seltato.CommandApdu)
   */
  @Override
  public void transmitCommand(CommandApdu command) throws CardException, ServiceException
  { usesCount = 0;
    // Every transmitted command also clears the count, which leaves maxUses remaining uses.
    super.transmitCommand(command);
  }


  /* (non-Javadoc)
   * @see seltato.AbstractMultiCardReader#resetUses()
   */
  @Override
  public void resetUses() throws CardException, ServiceException
  { usesCount = maxUses;
    super.resetUses();
  }


  /* (non-Javadoc)
   * @see seltato.AbstractMultiCardReader#sign(byte[], byte[], int, boolean, boolean)
   */
  @Override
  protected byte[] sign(final byte[] data, byte[] oid4Hash, int rsaLength, boolean rsaPSS, boolean hashIsDigest)
  throws CardException,
         ServiceException
  { if (hashIsDigest)
    { if (usesCount >= maxUses)
      { throw new ServiceException(ButtonTexts.format(12000014, ""+maxUses));
      }
      // Only signing with hashIsDigest counts. The check comes before the increment, so at most
      // maxUses such signatures pass until the count is cleared.
      ++usesCount;  
    }
    return super.sign(data, oid4Hash, rsaLength, rsaPSS, false);
  }


  /* (non-Javadoc)
   * @see seltato.MultiUseCounter#remainingUses()
   */
  @Override
  public int remainingUses()
  { return maxUses - usesCount;
  }
}
