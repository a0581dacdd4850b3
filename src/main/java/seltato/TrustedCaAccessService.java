package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * DAO for rows granting an organisation access to a trusted CA, keyed by the pair of CA ID and org
 * ID.
 */
public class TrustedCaAccessService extends AbstractDao<TrustedCAAccess> {

   public TrustedCaAccessService(final RequestContext context, final DaoSettings settings) {
      super(context, settings);
   }

   @Override
   protected TrustedCAAccess create() {
      return new TrustedCAAccess();
   }

   /**
    * Applies the access changes to trusted CAs.
    * 
    * @param data Request object containing the CA IDs to add and delete access right.
    * @param orgId Organisation ID to apply the changes to.
    * @param conn DB connection to use.  
    * @return Returns the result of applying the access changes.
    * @throws ServiceException Thrown on error.
    * @throws FieldValidationException Thrown on invalid data.
    * @throws SQLException Thrown on DB error.
    */
   public AccessResponse applyAccessChanges(final TrustedCaAccessRequest data, final Long orgId, final Connection conn)
         throws SQLException, ServiceException, FieldValidationException {
      final AccessResponse response = new AccessResponse();
      // Add access
      final Integer[] trustedCaIds = data.getTrustedCaIds();
      // Additions run before removals. An ID listed in both arrays is inserted and then deleted in
      // the same call. A null array is skipped.
      if (trustedCaIds != null) {
         // A null element in either array throws NullPointerException when it is unboxed for
         // Long.valueOf.
         for (final Integer caId : trustedCaIds) {
            final TrustedCAAccess bo = new TrustedCAAccess();
            bo.setTrustedCaId(Long.valueOf(caId));
            bo.setOrgId(orgId);
            insert(bo, conn);
         }
      }
      // Remove access
      final Integer[] revokedCaIds = data.getRevokedCaIds();
      if (revokedCaIds != null) {
         for (final Integer caId : revokedCaIds) {
            final TrustedCAAccess bo = new TrustedCAAccess();
            bo.setTrustedCaId(Long.valueOf(caId));
            bo.setOrgId(orgId);
            delete(bo, conn, false);
         }
      }
      // Status 0 "OK" is returned whenever the loops finish. Errors surface as exceptions instead.
      // Nothing here commits or rolls back, so the connection's transaction decides whether
      // earlier inserts stay.
      response.setStatusCode(0);
      response.setStatusMsg("OK");
      return response;
   }

   /**
    * Deletes the access of an organisation to a CA when a matching entry is counted.
    *
    * @param trustedCaId The ID of the CA organisation.
    * @param orgId The ID of the organisation.
    * @param conn DB connection to use.  
    * @throws ServiceException Thrown on error.
    * @throws SQLException Thrown on DB error.
    * @throws FieldValidationException Thrown on data error.
    */
   public void deleteAccessIfExists(final Long trustedCaId, final Long orgId, final Connection conn)
         throws ServiceException, SQLException, FieldValidationException {
      final TrustedCAAccess org2Delete = new TrustedCAAccess();
      org2Delete.setTrustedCaId(trustedCaId);
      org2Delete.setOrgId(orgId);
      // The count uses the same CA and org pair that the delete below uses.
      final Long count = count(org2Delete, conn);
      if (count.longValue() != 0) {
         delete(org2Delete, conn, false);
      }
   }
}
