package seltato;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class IpRangeMatcherTest {

	@Test
	void matchesAddressesAndNetworks() throws Exception {
		assertTrue(IpRangeMatcher.parse("10.3.0.0/16").matches(InetAddress.getByName("10.3.255.1")));
		assertFalse(IpRangeMatcher.parse("10.3.0.0/16").matches(InetAddress.getByName("10.4.0.1")));
		assertTrue(IpRangeMatcher.parse("203.0.113.0/25").matches(InetAddress.getByName("203.0.113.127")));
		assertFalse(IpRangeMatcher.parse("203.0.113.0/25").matches(InetAddress.getByName("203.0.113.128")));
		assertTrue(IpRangeMatcher.parse("127.0.0.1").matches(InetAddress.getByName("127.0.0.1")));
		assertTrue(IpRangeMatcher.parse("2001:db8::/32").matches(InetAddress.getByName("2001:db8:1::5")));
		assertFalse(IpRangeMatcher.parse("::1").matches(InetAddress.getByName("127.0.0.1")));
	}

	@Test
	void rejectsBadSyntax() {
		for (String bad : new String[] { "10.3.0.0/33", "10.3.0.0/", "300.1.1.1", "example.org", "10.0.0.0/8/8", "" })
			assertNull(IpRangeMatcher.parse(bad), bad);
	}

	@Test
	void aSettingOfOnlyBadNetworksLetsNoClientSendRestRequests() throws Exception {
		java.util.Properties settings = new java.util.Properties();
		settings.setProperty("rest.allowed.networks", "10.3.0.0/33");
		assertFalse(new ClientFilter(new ConfigProperties(settings)).isAllowed(InetAddress.getByName("127.0.0.1")));
	}
}
