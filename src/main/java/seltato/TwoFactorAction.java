package seltato;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * An operation carried out for a SecSign ID. execute reports its failures as SeltaToException.
 */
public interface TwoFactorAction {
	public String getDescription();

	public void execute(final SecSignID secSignId, final RequestContext rc, final SecPkiService secPki, final Connection conn) throws SeltaToException;

}
