/*
 * Supplies validators for check report generation by delegating to the factory that the request
 * context returns for each connection, and reports that it uses no cache and works offline.
 */
package seltato;

import java.sql.Connection;

/**
 * Validator factory used for check report generation.
 */
public class ChainValidatorProvider implements ValidatorFactory {

  RequestContext context;

  public ChainValidatorProvider(final RequestContext context) {
    this.context = context;
  }

  @Override
  public CertificateChainValidator getChainValidator(final Long chainId, final Connection connection) {
    try {
      return context.getValidatorFactory(connection).getChainValidator(chainId, connection);
    } catch (Exception e) {
      Log.error("Could not get certificate chain validator for check report generation.");
      Log.error(e);
      // Any exception, even one from fetching the context's factory, is logged and gives null, so
      // callers must check for null.
      return null;
    }
  }

  @Override
  public OcspValidator getRevocationChecker(final Connection connection) {
    // Unlike getChainValidator, this method lets exceptions reach the caller.
    return context.getValidatorFactory(connection).getRevocationChecker();
  }

  @Override
  public boolean usesCache() {
    return false;
  }

  @Override
  public boolean isOnline() {
    return false;
  }
}
