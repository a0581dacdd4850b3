/*
 * Runs the Graph permission probe against a local HTTP server that grants only User.Read.All, and
 * checks that the probe records HTTP 200 for the user query and 403 for the group query.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The Graph permission probe against the Graph stand-in (stubs/GraphApiServer). */
class GraphPermissionProbeTest {

	@Test
	void reportsTheGrantedAndTheRefusedPermissions() throws Exception {
		// Port 0 lets the server pick a free port, which getPort() reads back for the URLs below.
		GraphApiServer graph = new GraphApiServer(0);
		try {
			graph.addUser("alice@example.org", Map.of("mail", "alice@example.org"));
			graph.addGroup("staff", "alice@example.org");
			graph.grant("User.Read.All");
			Properties p = new Properties();
			p.setProperty("azure.graph.url", "http://127.0.0.1:" + graph.getPort());
			p.setProperty("azure.login.url", "http://127.0.0.1:" + graph.getPort());
			// Both the Graph and the login URL point at the same local server, and the context is
			// installed before the probe is built.
			RequestContext.setInstance(new RequestContext(new ConfigProperties(p)));
			GraphApiPermissionTests probe = new GraphApiPermissionTests("tenant", null, "client", "secret", false);
			probe.runTests();
			assertEquals(Map.of("GetUsers", 200, "GetGroups", 403), probe.getResults());
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			graph.stop();
		}
	}
}
