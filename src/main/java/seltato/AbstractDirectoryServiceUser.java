/*
 * Holds a directory user's contact data: the owning directory, an email address and optional
 * names, with each getter wrapping its nullable field in an Optional.
 */
package seltato;

import java.util.Optional;

/**
 * This is the base class from which the directory providers can use to create their "users", i. e. contact points for emails etc.
 */
@SuppressWarnings("serial")
public abstract class AbstractDirectoryServiceUser implements UserAttributes {

    protected Directory directoryService;

    
    protected String emailAddress;
    /**
     * getTitle reads this field, but no code here assigns it, so it stays null unless a subclass
     * sets it.
     */
    protected String displayName;
    protected String givenName;
    protected String surname;
    
    /**
     * The names start as null; given name and surname are set through setFirstName and
     * setLastName.
     */
    protected AbstractDirectoryServiceUser(Directory directoryService, String emailAddress) {
        this.directoryService = directoryService;
        this.emailAddress = emailAddress;
    }
    
    @Override
    public Optional<String> getEmail() {
        return Optional.ofNullable(emailAddress);
    }

    @Override
    public Optional<String> getFirstName() {
        return Optional.ofNullable(givenName);
    }

    @Override
    public void setFirstName(String givenName) {
        this.givenName = givenName;
    }

    @Override
    public Optional<String> getLastName() {
        return Optional.ofNullable(surname);
    }

    @Override
    public void setLastName(String surname) {
        this.surname = surname;
    }

    @Override
    public Optional<String> getTitle() {
        return Optional.ofNullable(displayName);
    }

    @Override
    public String toString() {
        // Prints only the directory and the email, not the names.
        return "BaseDirectoryServiceUser [directoryService=" + directoryService + ", emailAddress=" + emailAddress + "]";
    }

}
