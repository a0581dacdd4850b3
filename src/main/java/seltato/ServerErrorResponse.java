package seltato;

/**
 * SecPKI protocol response, which contains an error information,
 * which is the result of an serverside error. This type of error
 * might be retryable.
 */
public class ServerErrorResponse extends SecPKIResponseBase
{ 
 /**
  * Same serialVersionUID value as RetryableErrorResponse.
  */
 private static final long serialVersionUID = 100001L;

 public ServerErrorResponse()
  {
  }

 /**
  * Passes code and message unchanged to the base.
  */
 public ServerErrorResponse(int errorCode, String errorMessage)
  {
   super(errorCode, errorMessage);
  }
}
