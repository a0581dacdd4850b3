/*
 * Specializes AbstractDao for ActiveUser: the constructor forwards context and settings unchanged,
 * and create() gives the base class a new, empty ActiveUser each time.
 */
package seltato;

import welroren.user.bo.ActiveUser;

public class ActiveUserLoader
extends AbstractDao<ActiveUser> {


  public ActiveUserLoader (RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }


  @Override
  protected ActiveUser create () {
    return new ActiveUser();
  }


} // of class
