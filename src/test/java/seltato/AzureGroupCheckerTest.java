/*
 * Exercises AzureGroupChecker directly against a local GraphApiServer that holds one group, staff,
 * containing alice, plus bob, who has only a mail attribute. The first test goes from a group name
 * to its id and then to membership. The second covers profile lookup, a missing user, a missing
 * group and an email prefix search.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Graph API client against the Graph stand-in (stubs/GraphApiServer). */
class AzureGroupCheckerTest {

	private static GraphApiServer graph;
	/**
	 * The group id that addGroup returned, which is compared with the id the checker resolves by
	 * name.
	 */
	private static String staffId;

	@BeforeAll
	static void startGraph() throws Exception {
		graph = new GraphApiServer(0);
		graph.addUser("alice@example.org", Map.of("mail", "alice@example.org", "givenName", "Alice", "surname", "Smith"));
		// Bob has no given name or surname, only a mail, and belongs to no group.
		graph.addUser("bob@example.org", Map.of("mail", "bob@example.org"));
		staffId = graph.addGroup("staff", "alice@example.org");
		Properties p = new Properties();
		p.setProperty("azure.graph.url", "http://127.0.0.1:" + graph.getPort());
		p.setProperty("azure.login.url", "http://127.0.0.1:" + graph.getPort());
		RequestContext.setInstance(new RequestContext(new ConfigProperties(p)));
	}

	@AfterAll
	static void stopGraph() {
		graph.stop();
	}

	/**
	 * Each call builds a new checker with the same tenant, client id and secret.
	 */
	private static AzureGroupChecker client() {
		return new AzureGroupChecker("tenant", null, "client", "secret", null, false);
	}

	@Test
	void groupCheckOfAnOidcLoginWithAppToken() throws Exception {
		AzureGroupChecker checker = client();
		String groupId = checker.getGroupId("staff");
		assertEquals(staffId, groupId);
		assertTrue(checker.isUserInGroup("alice@example.org", groupId));
		assertFalse(checker.isUserInGroup("bob@example.org", groupId));
		// Alice belongs only to staff, so her list of member groups is that single id.
		assertArrayEquals(new String[] { staffId }, checker.getMemberGroupIds("alice@example.org"));
	}

	@Test
	void profilesAndMissingEntries() throws Exception {
		AzureGroupChecker checker = client();
		assertEquals("Smith", checker.findProfile("alice@example.org").getLastName());
		// An unknown user gives null rather than an exception.
		assertNull(checker.findProfile("carol@example.org"));
		// For a group name that does not exist, findGroupId throws a GraphApiException carrying
		// error code 2.
		assertEquals(2, assertThrows(GraphApiException.class, () -> checker.findGroupId("nobody")).getErrorCode());
		// Of the two mails, only bob's starts with "bo", so exactly one result comes back.
		assertArrayEquals(new String[] { "bob@example.org" }, checker.findEmailsStartingWith("bo"));
	}
}
