/*
 * Checks which Graph API calls the given client credentials may make. runTests calls each test
 * method, each test sends one GET through the overridden sendRequest, and sendRequest stores the
 * outcome as an HTTP status in results, keyed by the test name without its prefix. getResults
 * returns that live map, so a later run overwrites entries with the same name.
 */
package seltato;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GraphApiPermissionTests
        extends AzureGroupChecker {

  private static String GRAPH_BASE_URL = "https://graph.microsoft.com";
  private HashMap<String, Integer> results;
  private RequestContext config;
  private String testPrefix = "test";

  public GraphApiPermissionTests(String domain, ConnectionSettings connectionSettings, String clientId,
                                 String clientSecret, boolean isDebug) {
    super(domain, connectionSettings, clientId, clientSecret, null, isDebug);
    this.results = new HashMap<String, Integer>();
    this.config = RequestContext.getInstance();
  }

  /**
   * Finds tests by reflection over public methods whose names start with the prefix, inherited
   * ones included, in no fixed order. Each is invoked with no arguments, and an exception from one
   * is logged without stopping the rest.
   */
  public void runTests() {
    String canonicalName = this.getClass().getCanonicalName();
    Class cls = null;
    try {
      cls = Class.forName(canonicalName);
    } catch (ClassNotFoundException e) {
      Log.error(e);
    }
    for (Method method : cls.getMethods( )) {
      if (method.getName().startsWith(this.testPrefix)) {
        try {
          method.invoke(this);
        } catch (Exception ex) {
          Log.error(ex);
        }
      }
    }
  }

  /**
   * The base comes from the setting azure.graph.url, else the default; e.g. the path
   * /groups?$select=id,displayName becomes base + /v1.0/groups?$select=id,displayName.
   */
  private String graphUrl(String path) {
    return config.getConfig().get("azure.graph.url", GRAPH_BASE_URL) + "/v1.0" + path;
  }

  /** Reading users and their profiles needs the permission User.Read.All. */
  public void testGetUsers() {
    sendRequest(graphUrl("/users?$select=id,mail"), "GET", null, null, null, true);
  }

  /** Reading groups and their members needs the permission Group.Read.All. */
  public void testGetGroups() {
    sendRequest(graphUrl("/groups?$select=id,displayName"), "GET", null, null, null, true);
  }

  @Override
  protected HttpResponse sendRequest(String url, String method, Map<String, String> headers, byte[] body,
             String contentType, boolean provideTls) {
    HttpResponse response = null;
    boolean valid = false;
    // caution: make sure to call this method in a calling test method
    String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
    String testName = methodName.replace(this.testPrefix, "");

    Map<String,String> defaultHeaders = Collections.singletonMap("Authorization", "Bearer " + getAccessToken());

    Map<String,String> headerParam;
    // The singleton map cannot be modified, so caller headers are copied into a new map first;
    // Authorization is put last and replaces any value the caller passed.
    if (null == headers) {
      headerParam = defaultHeaders;
    } else {
      headerParam = new HashMap<>();
      headerParam.putAll(headers);
      headerParam.putAll(defaultHeaders);
    }

    boolean useJdk = config.getConfiguration().isUseJdkUrlConnection();
    try {
      response = HttpClient.send(url, method, headerParam, body, contentType, provideTls,
              useJdk, config.getHttpSettings(), this.connectionSettings, debug, null, false);
      valid = true;
    } catch (ServiceException ex) {
      int status = ex.getStatusCode();
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
        Log.info("The Graph API Test '" + methodName + "' failed. The token has been rejected. Status code: '" +
                HttpURLConnection.HTTP_UNAUTHORIZED + "'.");
      } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
        Log.info("The Graph API Test '" + methodName + "' failed due to not having the required permissions. Status code: '" +
                HttpURLConnection.HTTP_FORBIDDEN + "'.");
      }
      this.results.put(testName, status);
    } catch (IOException e) {
      Log.error(e);
    }

    // A call that returns without throwing is recorded as 200.
    if (valid) {
      Log.info("The Graph API Test '" + methodName + "' was successfull. Status code: '" + HttpURLConnection.HTTP_OK + "'.");
      this.results.put(testName, HttpURLConnection.HTTP_OK);
    }

    return response;
  }

  public Map<String, Integer> getResults() {
    if (this.results.isEmpty()) {
      Log.info("No Graph API permission tests have been run yet.");
    }
    return this.results;
  }
}
