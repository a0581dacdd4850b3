/*
 * Attributes of the users that DirectoryUser.getUsers lists, with each getter returning an
 * Optional.
 */
package seltato;

import java.util.Optional;

public interface UserAttributes {
  public abstract Optional<String> getEmail();


  Optional<String> getFirstName();


  void setFirstName(String email);


  Optional<String> getLastName();


  void setLastName(String phone);


  Optional<String> getTitle();
}
