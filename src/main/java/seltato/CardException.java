package seltato;

/**
 * Special exception for card exceptions.
 *
 */
public class CardException extends Exception
{ /**
   * Status word, consisting of SW1 and SW2.
   */
  private int statusWord;
  
  /**
   * Message consisting of the user string, the status word and the description.
   */
  private String fullMessage;

  /**
   * Localized string for the status word.
   */
  private String statusDescription;


  /**
   * Constructor for the card exception.
   * @param sw1       status word SW1
   * @param sw2       status word SW2
   * @param msg       optional, user defined message
   */
  public CardException(int sw1, int sw2, String msg)
  { this((sw1&255)<<8|(sw2&255), msg);
  }


  /**
   * Constructor for the card exception.
   * @param sw        status word
   * @param msg       optional, user defined message
   */
  public CardException(int sw, String msg)
  { statusWord = sw;
    fullMessage = null;
    
    // sw holds SW1 in the high byte. The (sw1, sw2) constructor masks each with 255, so a byte
    // 0x90 passed as -112 still gives 0x9000. Known words map to fixed localized texts.
    switch (sw)
    { case 0x6282: fullMessage = ButtonTexts.get(94000001); break;
      case 0x6283: fullMessage = ButtonTexts.get(94000002); break;
      case 0x6284: fullMessage = ButtonTexts.get(94000003); break;
      case 0x6300: fullMessage = ButtonTexts.get(94000004); break;
      case 0x6400: fullMessage = ButtonTexts.get(94000005); break;
      case 0x6401: fullMessage = ButtonTexts.get(94000006); break;
      case 0x6402: fullMessage = ButtonTexts.get(94000007); break;
      case 0x64A1: fullMessage = ButtonTexts.get(94000008); break;
      case 0x64A2: fullMessage = ButtonTexts.get(94000009); break;
      case 0x64A3: fullMessage = ButtonTexts.get(94000010); break;
      case 0x64A8: fullMessage = ButtonTexts.get(94000011); break;
      case 0x6581: fullMessage = ButtonTexts.get(94000012); break;
      case 0x6700: fullMessage = ButtonTexts.get(94000013); break;
      case 0x6882: fullMessage = ButtonTexts.get(94000014); break;
      case 0x6981: fullMessage = ButtonTexts.get(94000015); break;
      case 0x6982: fullMessage = ButtonTexts.get(94000016); break;
      case 0x6983: fullMessage = ButtonTexts.get(94000017); break;
      case 0x6984: fullMessage = ButtonTexts.get(94000018); break;
      case 0x6985: fullMessage = ButtonTexts.get(94000019); break;
      case 0x6986: fullMessage = ButtonTexts.get(94000020); break;
      case 0x6987: fullMessage = ButtonTexts.get(94000021); break;
      case 0x6988: fullMessage = ButtonTexts.get(94000022); break;
      case 0x6A00: fullMessage = ButtonTexts.get(94000023); break;
      case 0x6A80: fullMessage = ButtonTexts.get(94000024); break;
      case 0x6A81: fullMessage = ButtonTexts.get(94000025); break;
      case 0x6A82: fullMessage = ButtonTexts.get(94000026); break;
      case 0x6A83: fullMessage = ButtonTexts.get(94000027); break;
      case 0x6A84: fullMessage = ButtonTexts.get(94000028); break;
      case 0x6A88: fullMessage = ButtonTexts.get(94000029); break;
      case 0x6B00: fullMessage = ButtonTexts.get(94000030); break;
      case 0x6D00: fullMessage = ButtonTexts.get(94000031); break;
      case 0x6E00: fullMessage = ButtonTexts.get(94000032); break;
      case 0x6F00: fullMessage = ButtonTexts.get(94000033); break;
      case 0x6F01: fullMessage = ButtonTexts.get(94000034); break;
      case 0x6F02: fullMessage = ButtonTexts.get(94000035); break;
      case 0x6F03: fullMessage = ButtonTexts.get(94000036); break;
      case 0x6F05: fullMessage = ButtonTexts.get(94000037); break;
      case 0x6F07: fullMessage = ButtonTexts.get(94000038); break;
      case 0x6F08: fullMessage = ButtonTexts.get(94000039); break;
      case 0x6F0A: fullMessage = ButtonTexts.get(94000040); break;
      case 0x6F0B: fullMessage = ButtonTexts.get(94000041); break;
      case 0x6F81: fullMessage = ButtonTexts.get(94000042); break;
      case 0x9000: fullMessage = ButtonTexts.get(94000000); break;
      default:
        // 63Cx carries a counter in the low nibble, e.g. 0x63C3 appends "= 3". 6Cxx carries a
        // byte, e.g. 0x6C10 appends "= 16". Any other word is shown in hex.
        if ((statusWord & 0xFFF0) == 0x63C0)
        { fullMessage = ButtonTexts.get(94000043) + " = " + (statusWord&0xF);
        }
        else if ((statusWord & 0xFF00) == 0x6C00)
        { fullMessage = ButtonTexts.get(94000044) + " = " + (statusWord&0xFF);
        }
        else
        { fullMessage = ButtonTexts.get(94000045) + ": " + Integer.toHexString(sw);
        }
        break;
     }
     // statusDescription keeps the status text alone, before the user message is prepended.
     statusDescription = fullMessage;
     // A null msg appears as the text "null". getMessage later prefixes the hex status word, e.g.
     // "6982 ".
     fullMessage = msg + " " + ButtonTexts.get(94000046) + ": " + fullMessage;
  }
  
  
  /**
   * Return the status word.
   * @return status word/
   */
  public int getStatusWord()
  { return statusWord;
  }
  
  
  /**
   * Return the message behind the exception.
   * (@see java.lang.Throwable#getMessage)
   */
  @Override
  public String getMessage()
  { return Integer.toHexString(statusWord) + " " + fullMessage;
  }


  /**
   * Return the status word as localized string.
   * @return status word.
   */
  public String getStatusDescription()
  { return statusDescription;
  }
}
