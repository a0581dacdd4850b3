package seltato;

/**
 * SecPKI protocol response, which contains an error information,
 * which is the result of a protocol problem/violation.
 */
public class ProtocolErrorResponse extends SecPKIResponseBase
{ 
 private static final long serialVersionUID = 100003L;

 public ProtocolErrorResponse()
  {
  }

 /**
  * Code and message are handed unchanged to SecPKIResponseBase.
  */
 public ProtocolErrorResponse(int errorCode, String errorMessage)
  {
   super(errorCode, errorMessage);
  }
}
