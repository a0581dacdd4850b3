/*
 * Stands in for a SecSignWebHandler as a SecSignIdWebConnection: session, server, request,
 * language, org and connection lookups are passed through to the wrapped handler, while the
 * location and extra parameters are its own. The location comes from the normalized constructor
 * URL until setAuthContext supplies a RestRequestHandler2; after that, the handler's REST path is
 * used, and the same object is returned as the request stats. createResolver builds an OrgTheme
 * that reads texts from nested per-name, per-language maps and falls back to a supplier when a
 * level is missing.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import welroren.bo.OrgConfig;

public class ResourceRequestProxy extends SecSignIdWebConnection {
	
	private String url;
	private RestRequestHandler2 authContext;
	private SecSignWebHandler handler;
	/**
	 * One read-only map shared by every instance and handed out unchanged by getExtraParameters,
	 * so callers cannot alter it.
	 */
	private static final Map<String, String> PLACEHOLDER_VALUES;
	
	static {
		Map map = new HashMap<String, String>();
		map.put("%secsignidserverversion%", "preview");
		PLACEHOLDER_VALUES = Collections.unmodifiableMap(map);
	}
	
	public ResourceRequestProxy(String url, SecSignWebHandler handler) {
		super(handler.getServerConnection());
		this.url = url;
		this.handler = handler;
	}
	
	@Override
	public Map<String, String> getExtraParameters() {
		return PLACEHOLDER_VALUES;
	}
	
	@Override
	public HttpRequestUrl getLocation() {
		// While authContext is null, the URL given to the constructor is normalized and used; once
		// an auth context is set, its REST path wins and the stored URL is ignored.
		return this.authContext == null ? new ResourceLocation(StringUtils.normalizeUrl(this.url), null) : new ResourceLocation(this.authContext.getRestPath(), null);
	}
	
	@Override
	public RestRequestHandler2 getRequestStats() {
		return this.authContext;
	}
	
	public void setAuthContext(RestRequestHandler2 authContext) {
		this.authContext = authContext;
	}
	
	@Override
	public AbstractServerSession getSession() {
		return this.handler.getSession();
	}
	
	@Override
	public WebServer getServerContext() {
		return this.handler.getServerContext();
	}
	
	@Override
	public RequestParams getRequestInfo() {
		return this.handler.getRequestInfo();
	}
	
	@Override
	public String getLanguage() {
		return this.handler.getLanguage();
	}
	
	@Override
	public Long getOrgId() {
		return this.handler.getOrgId();
	}
	
	@Override
	public DaoSettings getConnectionProvider() {
		return this.handler.getServerConnection();
	}
	
	@Override
	protected Long getOrgIdFromConfig() {
		// Reads the org id from the handler's server connection rather than through
		// handler.getOrgId; this is the id that createResolver hands to the resolver.
		return this.handler.<WebServerConnection>getServerConnection().getOrgId();
	}
	
	public OrgTheme createResolver(Map<String, ?> map, OrgConfig config) {
		return new ResourceRequestProxy.ConfigValueResolver(this.getOrgIdFromConfig(), map, config);
	}
	
	private class ResourceLocation extends HttpRequestUrl {
		protected ResourceLocation(String url, String fragment) {
			super(url, fragment);
		}
	}
	
	private class ConfigValueResolver extends OrgTheme {
		
		private Map<String, Object> values;
		
		@SuppressWarnings("unchecked")
		public ConfigValueResolver(Long orgId, Map<String, ?> values, OrgConfig config) {
			super(orgId);
			this.values = (Map<String, Object>) values;
			this.config = config;
		}
		
		@Override
		protected String lookupFromDb(Long orgId, String name, Connection dbConnection, Supplier<String> altSupplier) {
			String configValue = OrgConfigLookup.getValue(this.config, orgId);
			if(configValue == null) {
				return altSupplier.get();
			}
			else {
				return this.lookupInMap(this.values, configValue, name, altSupplier);
			}
		}
		
		@Override
		protected String lookupText(String languageCode, String text, String name) {
			// The translation fallback is wrapped in a supplier, so translate runs only when the
			// map lookup misses.
			return this.lookupInMap(this.values, languageCode, name, () -> this.translate(text, name));
		}
		
		/**
		 * Walks map[name][languageCode]["value"]; for example, {"title":{"de":{"value":"Hallo"}}}
		 * with name "title" and code "de" gives "Hallo". The fallback is used only when
		 * MapUtils.getOrCreateMap yields null for either level; once the language level exists,
		 * its "value" entry is returned as is.
		 */
		protected String lookupInMap(Map<String, Object> map, String languageCode, String name, Supplier<String> altSupplier) {
			Map values = MapUtils.getOrCreateMap(map, name);
			if (values == null) {
				return altSupplier.get();
			}
			else {
				Map configuredValue = MapUtils.getOrCreateMap(values, (Object) languageCode);
				if (configuredValue == null) {
					return altSupplier.get();
				}
				else {
					String txt = MapUtils.getString(configuredValue, new String[] { "value" });
					return txt;
				}
			}
		}
	}
}
