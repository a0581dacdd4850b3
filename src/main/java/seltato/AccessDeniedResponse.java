package seltato;

/**
 * SecPKI protocol response, which contains an error information,
 * which is the result of a non retryable error.
 */
public class AccessDeniedResponse extends SecPKIResponseBase
{ 
 private static final long serialVersionUID = 100004L;

 public AccessDeniedResponse()
  {
  }

 /**
  * Code and message are handed unchanged to SecPKIResponseBase.
  */
 public AccessDeniedResponse(int errorCode, String errorMessage)
  {
   super(errorCode, errorMessage);
  }
}
