package seltato;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import welroren.bo.Country;

/** Countries, and the country of an IPv4 address from the IP ranges of CountryWhoIsIP. */
public class CountryDao extends AbstractDao<Country> {

	public CountryDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected Country create() {
		return new Country();
	}

	public Country getCountry(Long countryId, Connection connection) throws SQLException, ServiceException {
		return findById(countryId, connection);
	}

	/** The name of the country, or null if there is no such country. */
	public String getCountryName(Long countryId, Connection connection) throws SQLException, ServiceException {
		Country country = getCountry(countryId, connection);
		return country == null ? null : country.getName();
	}

	/** The ID of the country whose IP range holds the address, or -1 if none does or it is no IPv4 address. */
	public long getCountryId(InetAddress address, Connection connection) throws SQLException {
		if (!(address instanceof Inet4Address))
			return -1;
		long ip = 0;
		for (byte b : address.getAddress())
			ip = (ip << 8) | (b & 0xff);
		try (PreparedStatement st = connection.prepareStatement(
				"SELECT CountryId FROM CountryWhoIsIP WHERE startIpNum <= ? AND EndIpNum >= ? ORDER BY startIpNum DESC")) {
			st.setLong(1, ip);
			st.setLong(2, ip);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}
}
