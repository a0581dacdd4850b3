package seltato;

import java.util.Optional;

/**
 * Getters return Optional for absent values, while setters take plain strings.
 */
public interface UserAttributes {
  public abstract Optional<String> getEmail();


  Optional<String> getPhone();


  void setEmail(String email);


  Optional<String> getDepartment();


  void setPhone(String phone);


  Optional<String> getTitle();
}
