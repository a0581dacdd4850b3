/*
 * An Azure AD user record that adds only a constructor to its base.
 */
package seltato;

public class AzureAdDirectoryServiceUser extends AbstractDirectoryServiceUser {

    public AzureAdDirectoryServiceUser(Directory directoryService, String emailAddress) {
        super(directoryService, emailAddress);
    }

}
