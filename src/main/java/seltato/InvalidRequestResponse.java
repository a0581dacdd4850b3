package seltato;

/**
 * SecPKI protocol response, which contains an error information,
 * which is the result of a non retryable error.
 */
public class InvalidRequestResponse extends SecPKIResponseBase
{ 
 /**
  * Uses the same serialVersionUID as AccessDeniedResponse and SecPKIResponseBase.
  */
 private static final long serialVersionUID = 100004L;

 public InvalidRequestResponse()
  {
  }

 public InvalidRequestResponse(int errorCode, String errorMessage)
  {
   super(errorCode, errorMessage);
  }
}
