/*
 * Shared constants for the REST handlers: a default limit, small sets of role numbers, and arrays
 * of field names and of fully qualified REST operation names, grouped by kind. The operation names
 * have the dotted form welroren.secsignid.rest.v1.<Resource>.<method>. The groups overlap:
 * USER_LOCK_OPERATIONS holds the last six entries of USER_STATUS_OPERATIONS and
 * SECSIGNID_STATUS_OPERATIONS holds its first five, so an operation added to one group may need
 * adding to the others. The String arrays are plain arrays, so any code that reaches them can
 * reassign their elements.
 */
package seltato;

import java.util.Set;

/**
 * Fields of an interface are implicitly public, static and final, so any class that implements
 * this interface can use them without qualification.
 */
public interface RestConstants {

    /**
     * Long.valueOf(150) lies outside the cached range of -128 to 127, so comparing this value with
     * == tests identity rather than value; use equals.
     */
    Long DEFAULT_LIMIT = Long.valueOf( 150L );

    /**
     * Each set's name lists its role numbers: ROLES_134 holds 1, 3 and 4.
     */
    Set<Integer> ROLES_1   = CollectionHelpers.asUnmodifiableSet( new Integer[] {1} );

    Set<Integer> ROLES_34  = CollectionHelpers.asUnmodifiableSet( new Integer[] {3, 4} );

    /**
     * Role 7 appears in no other set here.
     */
    Set<Integer> ROLES_7   = CollectionHelpers.asUnmodifiableSet( new Integer[] {7} );

    /**
     * Union of ROLES_1 and ROLES_34, built separately, so a change to either of those sets does
     * not carry over here.
     */
    Set<Integer> ROLES_134 = CollectionHelpers.asUnmodifiableSet( new Integer[] {1, 3, 4} );

    Set<Integer> ROLES_15  = CollectionHelpers.asUnmodifiableSet( new Integer[] {1, 5} );

    /**
     * ROLES_34 plus role 5.
     */
    Set<Integer> ROLES_345  = CollectionHelpers.asUnmodifiableSet( new Integer[] {3, 4, 5} );

    /**
     * Union of ROLES_1 and ROLES_345, and the widest of these sets.
     */
    Set<Integer> ROLES_1345 = CollectionHelpers.asUnmodifiableSet( new Integer[] {1, 3, 4, 5} );


    /** User name field only */
    String[] USERNAME_ONLY = new String[] {"Username"};

    /** Basic fields related to SecSign ID */
    String[] USER_FIELDS = new String[] {"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};

    /** Basic fields related to SecSign ID */
    String[] USER_UPDATE_FIELDS = new String[] {"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

    /** Mobile device operations */
    String[] MOBILE_DEVICE_OPERATIONS = new String[] {"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
                                                      "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
                                                      "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
                                                      "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices"};

    /** SecSign ID User account status modification operations (lock, unlock) */
    String[] USER_STATUS_OPERATIONS = new String[] {"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                                                    "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
                                                    "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
                                                    "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
                                                    "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
                                                    "welroren.secsignid.rest.v1.User.updateUserStatus",
                                                    "welroren.secsignid.rest.v1.User.lockUser",
                                                    "welroren.secsignid.rest.v1.User.unlockUser",
                                                    "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
                                                    "welroren.secsignid.rest.v1.PINAccount.lockUser",
                                                    "welroren.secsignid.rest.v1.PINAccount.unlockUser"};

    /** Web login PIN account status modification operations (lock, unlock) */
    String[] USER_LOCK_OPERATIONS = new String[] {"welroren.secsignid.rest.v1.User.updateUserStatus",
                                                  "welroren.secsignid.rest.v1.User.lockUser",
                                                  "welroren.secsignid.rest.v1.User.unlockUser",
                                                  "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
                                                  "welroren.secsignid.rest.v1.PINAccount.lockUser",
                                                  "welroren.secsignid.rest.v1.PINAccount.unlockUser"};

    /** SecSign ID status operations only */
    String[] SECSIGNID_STATUS_OPERATIONS = new String[] {"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                                                         "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
                                                         "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
                                                         "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
                                                         "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically"};

    /** Password operations */
    String[] PASSWORD_OPERATIONS = new String[] {"welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
                                                 "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
                                                 "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"};

    /** External login attribute update operations */
    String[] EXT_LOGIN_OPERATIONS = new String[] {"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
                                                  "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
                                                  "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
                                                  "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
                                                  "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
                                                  "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber"};

}// end of interface
