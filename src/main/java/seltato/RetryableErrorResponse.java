package seltato;

/**
 * SecPKI protocol response, which contains an error information,
 * but can be retried at a later point to success. A retryable error
 * could be a technical error or a timeout which resolves automatically
 * at a later point in time.
 */
public class RetryableErrorResponse extends SecPKIResponseBase
{ 
 private static final long serialVersionUID = 100001L;

 public RetryableErrorResponse()
  {
  }

 /**
  * Code and message are handed unchanged to SecPKIResponseBase; the empty constructor passes
  * neither.
  */
 public RetryableErrorResponse(int errorCode, String errorMessage)
  {
   super(errorCode, errorMessage);
  }
}
