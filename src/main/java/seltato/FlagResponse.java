/*
 * A SecPKI response that carries one boolean flag, false until setValid is called.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * SecPKI protocol response, which contains a flag response information.
 */
public class FlagResponse extends SecPKIResponse
{
 private static final long serialVersionUID = 100003L;

 private boolean valid;

 public FlagResponse()
  {
  }

 /**
  * Passes the error code and message to the SecPKIResponse base; the flag stays false.
  */
 public FlagResponse(int errorCode, String errorMessage)
  {
   super(errorCode, errorMessage);
  }

 public boolean isValid() {
  return valid;
 }

 public void setValid(boolean valid) {
  this.valid = valid;
 }
}
