/*
 * Renders the admin dashboard page and removes every section the current session may not see.
 * loadPattern assembles the page from the parent pattern, the menu and the page template.
 * applySiteValues then fills placeholders, checks in a held portfolio lock and finally calls
 * applyPermissions. applyPermissions runs the add...Placeholders helpers to collect the markers of
 * forbidden sections into one set, caches that set in the session and removes those bracketed
 * sections. The helpers read flags the constructor computes (first organization, user contingents)
 * and the workflow configuration that getWorkflowConf loads once per page object; menu contexts
 * and presets are cached as session attributes.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * session, settings, connection, request, pageConfig and siteTexts, used throughout without a
 * declaration here, come from AdminPage or its ancestors.
 */
public class AdminDashboardPage extends AdminPage
{
 	/**
 	 * Any one of these five permissions is enough to keep the template markers;
 	 * addSignaturePortalPlaceholders hides %signatureportal-dashboard-template%, its list and the
 	 * use-template marker only when the session holds none of them.
 	 */
 	private static String[] workflowTemplateEndpoints =
 	{
 			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
 			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
 			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
 			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
 			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
 	};

	/**
	 * Maps a signature type id to a pair: index 0 is the permission the session needs, index 1 is
	 * the marker name without its percent signs. Type 18, for example, needs the remote simple
	 * signature role and controls %signatureportal-remote-simple-signature%. The same table drives
	 * the per-type permission loop, the provider-count loop and the hide-all branch of
	 * addSignaturePortalPlaceholders, so a new type needs an entry here to get a button marker.
	 */
	private final static Map<Integer, String[]> signatureTypes = new HashMap<>();
	/**
	 * Filled once at class load and only read afterwards. HashMap iteration order is unspecified,
	 * which does not matter because every loop over the table only adds to a set.
	 */
	static
	{
		// Remote signature types. Any of these ids that ActionTypeRules.typeIds also lists loses
		// its button when the org has no provider of that type.
		signatureTypes.put(18, new String[]{"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature", "signatureportal-remote-simple-signature"});
		signatureTypes.put(8, new String[]{"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature", "signatureportal-remote-advanced-signature"});
		signatureTypes.put(9, new String[]{"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature", "signatureportal-remote-qualified-signature"});
		signatureTypes.put(17, new String[]{"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature", "signatureportal-remote-digitalseal-signature"});

		// Local signature types, gated by role and by the configuration's type switch only.
		signatureTypes.put(2, new String[]{"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature", "signatureportal-local-simple-signature"});
		signatureTypes.put(3, new String[]{"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature", "signatureportal-local-advanced-signature"});
		signatureTypes.put(4, new String[]{"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature", "signatureportal-local-qualified-signature"});
		signatureTypes.put(5, new String[]{"welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature", "signatureportal-local-digitalseal-signature"});

		// Timestamp and verification entries follow the same role and configuration rule as the
		// signature types.
		signatureTypes.put(19, new String[]{"welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature", "signatureportal-timestamp-signature"});
		signatureTypes.put(1, new String[]{"welroren.secsignid.rest.signatureportal.v1.Signature.Verification", "signatureportal-signature-verification"});

		signatureTypes.put(21, new String[]{"welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature", "signatureportal-general-signature"});
	}

 	/**
 	 * Loaded lazily by getWorkflowConf and then reused for the life of this page object, so the
 	 * portal checks and both preset lookups see the same configuration.
 	 */
 	protected WorkflowConf workflowConf;
 	/**
 	 * Set in the constructor. It stays false when the first-org check throws, which hides the
 	 * schedule, property, licence, log and multiple-org sections that the helpers keep for the
 	 * first organization.
 	 */
 	private boolean onFirstOrg;
 	/**
 	 * False both when contingents are off and when the check throws; in either case all three
 	 * contingent dashboard markers are hidden.
 	 */
 	private boolean contingentsEnabled;
 	/**
 	 * Only computed when contingents are enabled and the session has a user id. Otherwise it stays
 	 * false, which removes %manageusercontingent-dashboard% and keeps %myusercontingent-dashboard%
 	 * when contingents are on.
 	 */
 	private boolean hasUserContingent;

	/**
	 * Computes the three flags that the permission helpers read later during rendering. Each check
	 * has its own try, so one failure leaves the other flag intact and never stops construction; a
	 * failed check leaves its flag false.
	 */
	public AdminDashboardPage(SecSignWebHandler ss, Connection conn)
 	{
 		super(ss,"secsignid-admin-dashboard.html", conn);

		try {
			onFirstOrg = settings.isFirstOrg(getOrgId(), conn);
		} catch (Exception firstOrgEx) {
			Log.error(firstOrgEx);
			Log.warn("Can't check if dashboard page belongs to first org.");
		}

		try {
			contingentsEnabled = SignUpUserContingentUtils.isEnabled(getOrgIdOrDefault());
			// Both the id object and its inner id are checked because hasContingent takes the
			// inner id; sessions without one keep hasUserContingent false.
			if (contingentsEnabled && session.getUserId() != null && session.getUserId().getId() != null) {
				hasUserContingent = new UserContingentDao(settings, getUserData()).hasContingent(session.getUserId().getId(), conn);
			}
		} catch (Exception contingentEx) {
			Log.error(contingentEx);
			Log.warn("Can't check if user contingents are enabled.");
		}
 	}

 	 /**
 	  * Builds the page in a fixed order: parent pattern, page template, menu, template insertion,
 	  * pattern replacement. insertMenu runs before the page template is inserted, so it only sees
 	  * a %menu_template% that the parent pattern carries. Without a session neither the menu nor
 	  * replacePatterns runs and those markers stay in the returned builder.
 	  */
 	 @Override
 	 protected StringBuilder loadPattern()
 	 {
 		long start = System.currentTimeMillis();
 		StringBuilder sb = super.loadPattern();

 		// loadTemplate picks the page config's template, or the FallbackTemplate one when there is
 		// no page config.
 		StringBuilder subContentSb = loadTemplate();
 		if (session != null) insertMenu(sb);
 		insertAtMarker(subContentSb, sb, "%dashboard_template%");

 		if (session != null) replacePatterns(sb);
 		// Wall time of the whole build in milliseconds, written at debug level only.
 		long alles = System.currentTimeMillis() - start;
 		Log.debug("Rendering html page took " + alles + "ms.");

 		return sb;
 	 }

 	 /**
 	  * Builds this page's placeholder map and applies it after the parent's site values.
 	  * applyPermissions runs last on both branches, so section removal works on the substituted
 	  * page. The markers of the sections that stay go last.
 	  */
 	 @Override
 	 protected void applySiteValues(StringBuilder sb)
 	 {
 		 // Collected from the text before any substitution or section removal, and applied again
 		 // by the final statement after applyPermissions has run.
 		 Map<String, String> brackets = StringUtils.findBrackets(sb);
 		 AbstractServerSession serverSession = getSession();
 		 // Without a session or a builder only the parent's values and the permission pass run;
 		 // applyPermissions checks the session itself and does nothing without one.
 		 if (serverSession != null && sb != null)
 		 {
 			// Page-level placeholder map. It is applied only after super.applySiteValues, so the
 			// parent's values are written first and these fill the markers that remain.
 			Map<String, String> sub = new HashMap<>();
 			Long orgId = getOrgId();
			// Without an org the short name becomes an empty string rather than leaving
			// %orgshortname% in the page.
			if (orgId != null) sub.put("%orgshortname%", settings.getOrgShortName(orgId, connection));
 			else sub.put("%orgshortname%", "");

 			Map<String, Object> session_sub = serverSession.buildSessionPlaceholders(settings, connection);
 			// Session placeholders go in first; the page-config or fallback values are merged into
 			// the same map afterwards, and the explicit puts that follow them win for their keys
 			// because Map.put replaces an existing value.
 			DashboardLoginPaths.fillPlaceholders(sub, session_sub, null);

 			if (pageConfig != null)
 			{
 				Map<String, Object> sub2 = pageConfig.buildPlaceholders(settings, connection);
 	 			DashboardLoginPaths.fillPlaceholders(sub, sub2, null);
		 		sub.put("%resturl%", pageConfig.getRestUrl());
		 		sub.put("%itemresturl%", pageConfig.getItemRestUrl());
		 		sub.put("%backurl%", pageConfig.getBackUrl(settings, connection));
		 		// The class name is lower-cased here, so a page config must supply one.
		 		sub.put("%classname%", pageConfig.getClassName().toLowerCase());
		 		sub.put("%patternname%", "");
 			}
 			else
 			{
 				// Without a page config the fallback template supplies the placeholders, and the
 				// rest, item and back URL markers all point at the root path '/'.
 				FallbackTemplate loader = new FallbackTemplate(request);
 				Map<String, Object> sub2 = loader.buildPlaceholders(settings, connection);
 	 			DashboardLoginPaths.fillPlaceholders(sub, sub2, null);

		 		sub.put("%resturl%", "/");
		 		sub.put("%itemresturl%", "/");
		 		sub.put("%backurl%", "/");
		 		sub.put("%classname%", "");
		 		sub.put("%patternname%", "");
 			}

 			// Runs after the map is built but before it is applied; the portfolio check-in below
 			// also happens before the page placeholders are substituted.
 			super.applySiteValues(sb);

 			String className = pageConfig != null ? pageConfig.getClassName() : null;
 			// Any page other than the two editors, including one with no page config, checks in
 			// the portfolio lock held in the session; the two editors leave it untouched.
 			boolean unlock = (!"SignatureEditor".equals(className) && !"WorkflowEditor".equals(className));
 			if (unlock) {
 				Object sp = session.getAttribute("signaturePortalPortfolioLock");
 				if (sp != null) {
 					PortfolioLockResource lockResource = new PortfolioLockResource(request);
 					try {
 						// The attribute must hold a PortfolioLock or the cast throws; the
 						// portfolios of the user recorded in the lock are checked in.
 						lockResource.checkInUserPortfolios(((PortfolioLock) sp).getLockedByUserId(), settings, connection);
 					} catch (RestException | SQLException | ServiceException resEx) {
 						Log.error(resEx);
 					}
 				}
 			}

 			// Applies all page placeholders in one pass over the builder.
 			StringUtils.replaceAll(sb, sub);
 		}
 		else super.applySiteValues(sb);

 		applyPermissions(sb);
 		StringUtils.replaceAll(sb, brackets);
 	 }

 	 /**
 	  * Replaces only the first %menu_template%. ExternHashHolder and SmartcardRenewalSession sessions get
 	  * the placeholder removed and no menu at all.
 	  */
 	 private final void insertMenu(StringBuilder sb)
 	 {
 		 String placeHolder = "%menu_template%";
 		 int idx = sb.indexOf(placeHolder);
 		 // Nothing happens when the page has no menu marker, so no contexts or presets are loaded
 		 // and no session caches are touched.
 		 if (idx > -1)
 		 {
 			// null means the default logout path from DashboardLoginPaths is used below. OIDC
 			// external users get the global identity provider URL, which is itself null when none
 			// is configured or the lookup fails.
 			String logoutURL = null;
 			if (session instanceof OidcExternalUserResource) {
 				logoutURL  = getGlobalLogoutUrl();
 			} else if (session instanceof IdentityBrokerSamlSession) {
 				IdentityBrokerSamlSession samlSession = (IdentityBrokerSamlSession) session;
 				String identifier = samlSession.getIdentifier();
 				// The IdentityBrokerSamlSession logout path is /SamlIdentityBrokerLogout/ followed by the
 				// session identifier, so identifier abc gives /SamlIdentityBrokerLogout/abc.
 				logoutURL = "/SamlIdentityBrokerLogout/" + identifier;
 			} else if (session instanceof ExternHashHolder) {
 				sb.replace(idx, idx + placeHolder.length(), "");
 				return;
 			}
			else if (session instanceof SmartcardRenewalSession) {
				sb.replace(idx, idx + placeHolder.length(), "");
				return;
			}

	 		StringBuilder menuSb = new StringBuilder();
	 		// Header pattern and menu pattern are concatenated so the placeholders of both are
	 		// replaced in one pass.
	 		String headHtml = request.loadPattern("pattern/pattern_menu_header.html").toString();
	 		menuSb.append(headHtml);
	 		String html = request.loadPattern("pattern/pattern_menu.html").toString();
	 		menuSb.append(html);

			Map<String, Object> sub = new HashMap<>();

			if (logoutURL != null) sub.put("%logout_url%", logoutURL);
	 		else sub.put("%logout_url%", DashboardLoginPaths.getLogoutPath());

			// Contexts and presets are only loaded with a signature portal licence; without it the
			// three markers become empty JSON arrays and no session cache is read or written.
			if (settings.getLicenceFeatures().isSignaturePortalEnabled()) {
				Map<String, Object> contextNames = getContextNamesForMenu();
		 		// Two separate lists: workflow presets and direct-signature presets, each cached
		 		// under its own session key by getPresetsForMenu.
		 		Map<String, Object> presets = getPresetsForMenu(false);
		 		Map<String, Object> directPresets = getPresetsForMenu(true);
		 		sub.put("%contextnames%", JsonUtil.toJson(contextNames, false));
		 		sub.put("%presets%", JsonUtil.toJson(presets, false));
		 		sub.put("%directpresets%", JsonUtil.toJson(directPresets, false));
			} else {
				sub.put("%contextnames%", "[]");
		 		sub.put("%presets%", "[]");
		 		sub.put("%directpresets%", "[]");
			}

			// The current language is the key passed to siteTexts.getTextList for the theme links.
			String theme = getLanguage();
			sub.put("%themelinks%", JsonUtil.toJson(siteTexts.getTextList(theme, connection)));

	 		StringUtils.replacePlaceholders(menuSb, sub, false);
	 		// Cutting the marker and inserting at the same index puts the menu exactly where the
	 		// marker stood: a marker at index 120 is 15 characters long, so characters 120 to 134
	 		// are removed and the menu text starts at 120.
	 		sb.replace(idx, idx + placeHolder.length(), "");
	 		sb.insert(idx, menuSb);
 		 }
 	 }

 	 /**
 	  * Returns the page config's template, or the FallbackTemplate one when the page has no
 	  * config; loadPattern inserts the result at %dashboard_template%.
 	  */
 	 protected StringBuilder loadTemplate()
 	 {
 		 StringBuilder ret = null;
 		 if (pageConfig == null) {
			 FallbackTemplate loader = new FallbackTemplate(request);
			 ret = loader.loadTemplate();
		} else ret = pageConfig.loadTemplate();

 		 return ret;
 	 }

 	 /**
 	  * Builds the logout URL of the org's global OIDC identity provider. It returns null when no
 	  * provider is found or the lookup throws, which makes insertMenu fall back to the default
 	  * logout path. Example: provider URL 'base' and identifier 'abc' give
 	  * 'base/OpenIDIdentityBrokerLogout/abc'.
 	  */
 	 private final String getGlobalLogoutUrl() {
 		GlobalIdentityProvDao idpDao = new GlobalIdentityProvDao(settings, getUserData());

 		OidcIdentityProv defaultGlobalSettings = null;
		try {
			defaultGlobalSettings = idpDao.findGlobalIdp(getOrgId(), connection);
		} catch(ServiceException e) {
			// A ServiceException is logged and treated like a missing provider.
			Log.error(e, "Could not fetch global identity provider due to an unexpected Error.");
		}

		if (defaultGlobalSettings == null) return null;

		Log.debug("Global Identity provider found. Resolve logout url");

		String idpURL 	       = OrgConfigService.stripTrailingSlash(defaultGlobalSettings.getUrl());
		String identifier      = defaultGlobalSettings.getIdentifier();
		String urlLogoutPath   = "OpenIDIdentityBrokerLogout/";

		StringBuilder logoutURL = new StringBuilder();
		// The URL passes through OrgConfigService.stripTrailingSlash before the code appends its
		// own separator and the logout path.
		logoutURL.append(idpURL);
		logoutURL.append("/");
		logoutURL.append(urlLogoutPath);
		logoutURL.append(identifier);

		String redirectUrl = logoutURL.toString();
		Log.debug("Call '" + redirectUrl + "' in order to process an Identity Broker logout Call");

 		return redirectUrl;
 	 }

 	 /**
 	  * Collects the markers the session may not see and removes their bracketed sections. Sessions
 	  * that AbstractServerSession.isExternalSession flags, and pages without a session, get no
 	  * removal at all. The set is cached in the session with a timeout, so permission changes for
 	  * the user take effect only once the cached set has expired.
 	  */
 	 private final void applyPermissions(StringBuilder sb)
 	 {
 		if (session != null && !AbstractServerSession.isExternalSession(session))
 		{
		 	// ownDetails is true when a page config exists and the SecSignId request parameter
		 	// equals the session's own login identifier, that is, the user views their own
		 	// account; several helpers relax their checks in that case.
		 	boolean ownDetails = pageConfig != null && StringUtils.isEqual(session.getLoginIdentifier(), request.getParameter("SecSignId"));
		 	// Own-details pages and other pages use separate cache keys because the password,
		 	// detail and user-group helpers build different sets for the two cases.
		 	String sessionAttribute = ownDetails ? "dataProcessRights-ownDetails-DeleteBracket-Set" : "dataProcessRights-DeleteBracket-Set";

		 	if (session.hasAttribute(sessionAttribute))
		 	{
		 		// Reuses the cached set; the cast holds because the value stored under this key
		 		// further down is the HashSet built there.
		 		StringUtils.removeBrackets(sb, (HashSet<String>)session.getAttribute(sessionAttribute));
		 	}
		 	else
		 	{
		 		// Every helper only adds markers, so their order does not change the result and a
		 		// marker added twice is stored once; %emailgroup-list%, for example, can come from
		 		// both the server config and the e-mail pattern helper.
		 		Set<String> hide = new HashSet<>();
		 		long start = System.currentTimeMillis();
		 		addRemoteSignaturePlaceholders(hide);
		 		addServerSessionPlaceholders(hide);
		 		addServerConfigPlaceholders(hide);
		 		addSignatureAnnotationPlaceholders(hide);
		 		addSignaturePortalPlaceholders(hide);
		 		addSealConfigPlaceholders(hide);
		 		addLtaPermissionPlaceholders(hide);
		 		addOrganizationPlaceholders(hide);
		 		addConfirmationItemPlaceholders(hide);
		 		addMobileDevicePlaceholders(hide);
		 		addSecSignIdStatusPlaceholders(hide);
		 		noOpPermissionsA();
		 		addTimestampQuotaPlaceholders(hide);
		 		noOpPermissionsB();
		 		addEmailProcessingPlaceholders(hide);
		 		addCreateSecSignIdPlaceholders(hide);
		 		addSecSignIdPasswordPlaceholders(ownDetails, hide);
		 		addStatisticPlaceholders(hide);
		 		addSecSignIdDetailPlaceholders(ownDetails, hide);
		 		addExtPersonDataPlaceholders(hide);
		 		addPropertyPlaceholders(hide);
		 		addSoftSignUnitPlaceholders(hide);
		 		addPinAccountPlaceholders(hide);
		 		addUserGroupPlaceholders(ownDetails, hide);
		 		// Password policy, data process and data item markers are checked inline, one
		 		// permission per marker.
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", settings, connection)) hide.add("%passwordpolicy-list%");
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", settings, connection)) hide.add("%passwordpolicy-details%");
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy", settings, connection)) hide.add("%update-password-policy%");
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.DataProcess.getDataProcessList", settings, connection)) hide.add("%dataprocess%");
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.DataItem.getDataItemList", settings, connection)) hide.add("%dataitem%");
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.DataItem.createDataItem", settings, connection)) hide.add("%createdataitem%");
		 		if (!session.hasPermission("welroren.secsignid.rest.v1.DataItem.deleteDataItem", settings, connection)) hide.add("%deletedataitem%");
		 		// %trustedlist% needs the certificate import permission; %trustedlist-signunit%
		 		// stays when the session holds either that permission or the soft sign unit
		 		// activation one.
		 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", settings, connection)) hide.add("%trustedlist%");
		 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit", settings, connection)) hide.add("%trustedlist-signunit%");

		 		addTrustCenterPlaceholders(hide);
		 		addCertProfilePlaceholders(hide);
		 		addSmartcardPlaceholders(hide);
		 		addRegistrationAuthorityPlaceholders(hide);
		 		addCertSignReqPlaceholders(hide);
		 		addServerSchedulePlaceholders(hide);
		 		addSamlPlaceholders(hide);
		 		addWorkflowMailInboxPlaceholders(hide);
		 		addFormPlaceholders(hide);
		 		addCustomLayoutPlaceholders(hide);
		 		addUploadDocumentsPlaceholders(hide);
		 		addOidcPlaceholders(hide);
		 		addLdapPlaceholders(hide);
		 		addEnrollmentPlaceholders(hide);
		 		checkServerConnection();
		 		addEMailPatternPlaceholders(hide);
		 		addIdpPlaceholders(hide);
		 		addOidcIdpPlaceholders(hide);
		 		addSamlIdpPlaceholders(hide);
		 		addCafTokenPlaceholders(hide);
		 		addCryptoPlaceholders(hide);
		 		long end = System.currentTimeMillis();
		 		long time = end - start;
		 		Log.debug("Check permissions for user " + session.getUserLabel() + " took " + time + "ms.");

		 		// The cache lifetime is five times the configured cache seconds, in milliseconds:
		 		// 60 seconds gives 60 * 1000 * 5 = 300000 ms. The product is computed in int
		 		// arithmetic, which stays in range for settings up to 429496 seconds.
		 		int cacheMs = settings.getSystemConfig().getCacheSeconds() * 1000 * 5;
		 		// Stored before the removal so the next render on this key reuses the set until
		 		// the timeout.
		 		session.putAttributeWithTimeout(sessionAttribute, hide, cacheMs);
		 		StringUtils.removeBrackets(sb, hide);
		 	}
 		}
 	 }

 	/**
 	 * %ltaccess-allowed% depends on whether the permission is defined in the settings at all, not
 	 * on whether this session holds it; the other two markers follow the session's permissions.
 	 */
 	private final void addLtaPermissionPlaceholders(Collection<String> hide)
 	{
 	 	if (!AbstractServerSession.isPermissionDefined("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", settings)) hide.add("%ltaccess-allowed%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", settings, connection)) hide.add("%signature-ltaaccess-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList", settings, connection)) hide.add("%update-signature-ltaccess%");
 	}

 	/**
 	 * Annotation, certificate config and remote signature configuration markers each follow one
 	 * permission; %remote-signature-config% alone follows the remote signature licence.
 	 */
 	private final void addSignatureAnnotationPlaceholders(Collection<String> hide)
 	{
 		LicenceFeatures licences = settings.getLicenceFeatures();
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", settings, connection)) hide.add("%signature-annot-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails", settings, connection)) hide.add("%signature-annot-details%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", settings, connection)) hide.add("%update-signature-annot%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", settings, connection)) hide.add("%certificate-config%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", settings, connection)) hide.add("%update-certificate-config%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration", settings, connection)) hide.add("%remote-signature-signature-config%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration", settings, connection)) hide.add("%update-remote-signature-signature-config%");
 		if (!licences.isRemoteSignatureEnabled()) hide.add("%remote-signature-config%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration", settings, connection)) hide.add("%remote-signature-history-config%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration", settings, connection)) hide.add("%update-remote-signature-history-config%");
 	}

 	/**
 	 * Decides every signature portal marker. The licence-based hides at the top apply to every
 	 * session. Licensed sessions that are not ExternHashHolder then go through the type, provider,
 	 * dashboard, setting and permission checks. All other sessions get a fixed list plus every
 	 * signature type button hidden.
 	 */
 	private final void addSignaturePortalPlaceholders(Collection<String> hide)
 	{

 		LicenceFeatures licences = settings.getLicenceFeatures();
 		if (!licences.isSignaturePortalEnabled())	hide.add("%signatureportal%");
 		if (!licences.isSecSignerWebRunEnabled()) hide.add("%signatureportal-secsigner-webrun%");
 		if (!licences.isSignaturePortalArchiveEnabled()) hide.add("%signatureportal-archive%");
 		if (!licences.isFormsEnabled()) hide.add("%form-enabled%");
 		if (!licences.isEidEnabled()) hide.add("%signature-workflow-config-allow-eid%");

 		// ExternHashHolder sessions fall into the hide-all branch even when the portal is
 		// licensed.
 		if (licences.isSignaturePortalEnabled() && !(session instanceof ExternHashHolder))
 		{
	 		// Loaded once per page object and reused for every type and dashboard check below.
	 		WorkflowConf conf = getWorkflowConf();

			RemoteSigProvDao remoteSigProvDao = new RemoteSigProvDao(settings, getUserData());
			// A type's button marker is hidden when the session lacks the type's role or the
			// configuration disables the type; for example, type 9 without its qualified remote
			// signature role hides %signatureportal-remote-qualified-signature%.
			signatureTypes.forEach((type, roleAndButton) -> {
				String role = roleAndButton[0];
				String button = roleAndButton[1];
		 		if (!session.hasPermission(role, settings, connection) || !conf.isTypeEnabled(type)) hide.add("%" + button + "%");
			});

			// For every id in ActionTypeRules.typeIds, the button also disappears unless the org
			// has at least one provider of that type; a failing count is logged and counts as no
			// provider. Each id listed there must also be a key of signatureTypes, because the
			// looked-up pair is used without a null check.
			for (int i = 0; i < ActionTypeRules.typeIds.length; i++) {
				int providerType = ActionTypeRules.typeIds[i];
				boolean hasActiveProvider = false;

				try {
					long count = remoteSigProvDao.countByType(providerType, getOrgId(), connection);
					hasActiveProvider = count > 0;
				} catch (Exception pcEx) {
					Log.error(pcEx);
				}

				if (!hasActiveProvider) {
					String[] roleAndButton = signatureTypes.get(providerType);
					String button = roleAndButton[1];
					hide.add("%" + button + "%");
				}
			}

			// Dashboard-enabled configurations hide the general %signatureportal-dashboard%
			// marker; otherwise the four dashboard sub-markers go instead, so one of the two
			// groups is always removed here.
			if (conf.isDashboardEnabled()) hide.add("%signatureportal-dashboard%");
			else {
				hide.add("%signatureportal-dashboard-use-template%");
				hide.add("%signatureportal-dashboard-signer%");
				hide.add("%signatureportal-dashboard-creator%");
				hide.add("%signatureportal-dashboard-adhoc-workflow%");
			}

			// Settings are checked in the order master switch, unstarted workflows, deleted
			// workflows, archive. A ServiceException skips the remaining checks, and markers not
			// yet added stay visible unless another rule hides them.
			try {
				// With the master setting off, all eight portal page markers are hidden whatever
				// the individual settings say.
				if (!conf.isSettingEnabled("showsignatureportalpages")) {
					hide.add("%signatureportal-dashboard%");
					hide.add("%signatureportal-dashboard-use-template%");
					hide.add("%signatureportal-dashboard-signer%");
					hide.add("%signatureportal-dashboard-creator%");
					hide.add("%signatureportal-dashboard-adhoc-workflow%");
					hide.add("%signatureportal-dashboard-archive%");
					hide.add("%signatureportal-unstarted-workflow-list%");
					hide.add("%signatureportal-dashboard-trash%");
				}

				if (!conf.isSettingEnabled("showsignatureportalpage_unstarted_workflows")) {
					hide.add("%signatureportal-unstarted-workflow-list%");
				}

				if (!conf.isSettingEnabled("showsignatureportalpage_deleted_workflows")) {
					hide.add("%signatureportal-dashboard-trash%");
				}

				if (!conf.isSettingEnabled("showsignatureportalpage_archive")) {
					hide.add("%signatureportal-dashboard-archive%");
				}
			} catch (ServiceException confEx) {
				Log.error(confEx, "Cannot check signature portal config setting 'showsignatureportalpages': " + confEx.getMessage());
			}

			// UI template, UI workflow and ad hoc workflow markers follow the configuration flags.
			// The ad hoc marker can also be added by the dashboard and start-workflow rules, and
			// the set keeps it once.
			if (!conf.isUiTemplateEnabled()) hide.add("%signatureportal-dashboard-ui-template%");
			if (!conf.isUiWorkflowEnabled()) hide.add("%signatureportal-dashboard-ui-workflow%");
			if (!conf.isAdhocWorkflowEnabled()) hide.add("%signatureportal-dashboard-adhoc-workflow%");
	 		// From here on, each signature portal permission maps to one marker, covering workflow
	 		// and protocol configs, signer and document patterns, metadata types, portfolio
	 		// metadata, contexts and presets.
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration", settings, connection)) hide.add("%signature-workflow-config%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration", settings, connection))hide.add("%update-workflow-config%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic", settings, connection)) hide.add("%signature-portal-statistic%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration", settings, connection)) hide.add("%signature-workflow-prot-config%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration", settings, connection)) hide.add("%update-workflow-prot-config%");
	 		if (session.hasPermission("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", settings, connection)) {   }
	 		if (session.hasPermission("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", settings, connection)) {   }
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList", settings, connection)) hide.add("%signature-workflow-signer-pattern-list%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails", settings, connection)) hide.add("%signature-workflow-signer-pattern-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern", settings, connection)) hide.add("%create-signature-workflow-signer-pattern%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern", settings, connection)) hide.add("%update-signature-workflow-signer-pattern%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern", settings, connection)) hide.add("%delete-signature-workflow-signer-pattern%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList", settings, connection)) hide.add("%signature-workflow-document-pattern-list%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails", settings, connection)) hide.add("%signature-workflow-document-pattern-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern", settings, connection)) hide.add("%create-signature-workflow-document-pattern%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern", settings, connection)) hide.add("%update-signature-workflow-document-pattern%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern", settings, connection)) hide.add("%delete-signature-workflow-document-pattern%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", settings, connection)) hide.add("%signature-workflow-metadatatype-list%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails", settings, connection)) hide.add("%signature-workflow-metadatatype-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType", settings, connection)) hide.add("%create-signature-workflow-metadatatype%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType", settings, connection)) hide.add("%update-signature-workflow-metadatatype%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType", settings, connection)) hide.add("%delete-signature-workflow-metadatatype%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", settings, connection)) hide.add("%signature-portfolio-metadata-list%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails", settings, connection)) hide.add("%signature-portfolio-metadata-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData", settings, connection)) hide.add("%create-signature-portfolio-metadata%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData", settings, connection)) hide.add("%update-signature-portfolio-metadata%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData", settings, connection)) hide.add("%delete-signature-portfolio-metadata%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList", settings, connection)) hide.add("%signature-workflow-context-list%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails", settings, connection)) hide.add("%signature-workflow-context-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext", settings, connection)) hide.add("%create-signature-workflow-context%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext", settings, connection)) hide.add("%update-signature-workflow-context%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext", settings, connection)) hide.add("%delete-signature-workflow-context%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList", settings, connection)) hide.add("%signature-workflow-preset-list%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", settings, connection)) hide.add("%signature-workflow-preset-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset", settings, connection)) hide.add("%create-signature-workflow-preset%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", settings, connection)) hide.add("%update-signature-workflow-preset%");
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset", settings, connection)) hide.add("%delete-signature-workflow-preset%");
	 		// %make-archive-portfolio-available% follows the preset update permission.
	 		if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", settings, connection)) hide.add("%make-archive-portfolio-available%");
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.SignatureConfiguration.getSignatureConfigurationDetails", settings, connection)) hide.add("%signature-config%");

			// hasAnyPermission over the five template endpoints: one granted endpoint keeps all
			// three markers.
			if (!session.hasAnyPermission(workflowTemplateEndpoints, settings, connection)) {
				hide.add("%signatureportal-dashboard-template%");
				hide.add("%signatureportal-dashboard-template-list%");
				hide.add("%signatureportal-dashboard-use-template%");
			}

			// The archive marker needs both the archive licence and the view permission; either
			// one missing hides it.
			if (!licences.isSignaturePortalArchiveEnabled() || !session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive", settings, connection)) {
				hide.add("%signatureportal-dashboard-archive%");
			}

			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", settings, connection)) hide.add("%signatureportal-create-template%");
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", settings, connection)) hide.add("%signatureportal-update-template%");
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", settings, connection)) hide.add("%signatureportal-delete-template%");
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", settings, connection)) hide.add("%signatureportal-use-template%");
			// Without the start permission, the start button and both workflow-creation dashboard
			// entries are hidden.
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", settings, connection)) {
 				hide.add("%signatureportal-start-workflow%");
				hide.add("%signatureportal-dashboard-ui-workflow%");
				hide.add("%signatureportal-dashboard-adhoc-workflow%");
			}
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", settings, connection)) {
				hide.add("%signatureportal-unstarted-workflow-list%");
			}

			// %signatureportal-dashboard-workflow% stays when the session can either use a
			// template or start a workflow.
			if (!session.hasAnyPermission(new String[] { "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"}, settings, connection)) {
				hide.add("%signatureportal-dashboard-workflow%");
			}

 			// Procuration and external user markers, one permission each.
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", settings, connection)) hide.add("%sp-procuractionsuppl-list%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails", settings, connection)) hide.add("%sp-procuractionsuppl-details%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation", settings, connection)) hide.add("%create-sp-procuractionsuppl%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", settings, connection)) hide.add("%update-sp-procuractionsuppl%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation", settings, connection)) hide.add("%delete-sp-procuractionsuppl%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList", settings, connection)) hide.add("%external-user-list%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails", settings, connection)) hide.add("%external-user-details%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser", settings, connection)) hide.add("%create-external-user%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser", settings, connection)) hide.add("%update-external-user%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData", settings, connection)) hide.add("%delete-external-user-data%");

 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", settings, connection)) hide.add("%signature-autosigpos-list%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails", settings, connection)) hide.add("%signature-autosigpos-details%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos", settings, connection)) hide.add("%create-signature-autosigpos%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", settings, connection)) hide.add("%update-signature-autosigpos%");
 			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos", settings, connection)) hide.add("%delete-signature-autosigpos%");
			// The AutoSigPos licence marker is decided apart from the five AutoSigPos permission
			// markers above it.
			if (!settings.getLicenceFeatures().isAutoSigPosEnabled()) hide.add("%signature-autosigpos-licenceenabled%");
 		}
 		else
 		{
	 		// Hide-all path: the listed markers and the button marker of every entry in
	 		// signatureTypes are removed, so no portal feature appears for an unlicensed portal or
	 		// an ExternHashHolder session.
	 		hide.add("%signatureportal-dashboard%");
	 		hide.add("%signatureportal-dashboard-signer%");
	 		hide.add("%signatureportal-dashboard-creator%");
	 		hide.add("%signatureportal-dashboard-use-template%");
	 		hide.add("%signatureportal-dashboard-archive%");
	 		hide.add("%signatureportal-unstarted-workflow-list%");
	 		hide.add("%signatureportal-dashboard-trash%");
	 		hide.add("%signatureportal-dashboard-ui-signer%");
	 		hide.add("%signatureportal-dashboard-ui-creator%");
	 		hide.add("%signatureportal-dashboard-ui-template%");
	 		hide.add("%signatureportal-dashboard-ui-workflow%");
	 		hide.add("%sp-template-list%");
	 		hide.add("%sp-template-details%");
	 		hide.add("%create-sp-template%");
	 		hide.add("%update-sp-template%");
	 		hide.add("%delete-sp-template%");
	 		hide.add("%signature-config%");
	 		hide.add("%signatureportal-workflow%");
	 		hide.add("%sp-workflow-list%");
	 		hide.add("%sp-workflow-details%");
	 		hide.add("%start-sp-workflow%");
	 		hide.add("%signature-portal-statistic%");
	 		hide.add("%signature-workflow-config%");
	 		hide.add("%update-workflow-config%");
	 		hide.add("%signature-workflow-prot-config%");
	 		hide.add("%update-workflow-prot-config%");
	 		hide.add("%signature-workflow-signer-pattern-list%");
	 		hide.add("%signature-workflow-signer-document-list%");

	 		// Covers every signature type button, whichever type ids the table holds.
	 		for (String[] roleAndButton : signatureTypes.values()) {
	 			hide.add("%" + roleAndButton[1] + "%");
	 		}

			hide.add("%sp-proractionsuppl-list%");
			hide.add("%sp-proractionsuppl-details%");
			hide.add("%create-sp-proractionsuppl%");
			hide.add("%update-sp-proractionsuppl%");
			hide.add("%delete-sp-proractionsuppl%");
			hide.add("%external-user-list%");
			hide.add("%external-user-details%");
			hide.add("%create-external-user%");
			hide.add("%update-external-user%");
 		}
 	}

	/**
	 * For both seal and sign configurations, the combined update-or-create marker is hidden only
	 * when neither create nor update is granted. Example: create granted and update denied adds
	 * %update-sealconfig%, but label becomes true, so %update-or-create-sealconfig% stays.
	 */
	private final void addSealConfigPlaceholders(Collection<String> hide)
 	{
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", settings, connection)) hide.add("%sealconfig-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", settings, connection)) hide.add("%sealconfig-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", settings, connection)) hide.add("%delete-sealconfig%");
  		boolean label = false;
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SealConfig.createSealConfig", settings, connection)) hide.add("%create-sealconfig%");
  		else label = true;
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", settings, connection)) hide.add("%update-sealconfig%");
  		else label = true;
  		if (!label) hide.add("%update-or-create-sealconfig%");

  		if (!session.hasPermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", settings, connection)) hide.add("%signconfig-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", settings, connection)) hide.add("%signconfig-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", settings, connection)) hide.add("%delete-signconfig%");
  		// label is reset so the sign configuration decision does not inherit the seal result.
  		label = false;
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SignConfig.createSignConfig", settings, connection)) hide.add("%create-signconfig%");
  		else label = true;
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", settings, connection)) hide.add("%update-signconfig%");
  		else label = true;
  		if (!label) hide.add("%update-or-create-signconfig%");
 	}

 	/**
 	 * Certificate, OCSP, CRL, timestamp and algorithm markers, one permission each.
 	 * %import-ocsp-certificate% uses the same import permission that decides %trustedlist% in
 	 * applyPermissions.
 	 */
 	private final void addCryptoPlaceholders(Collection<String> hide)
 	{
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList", settings, connection)) hide.add("%cryptoalglist%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails", settings, connection)) hide.add("%cryptoalg-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm", settings, connection)) hide.add("%createcryptoalg%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm", settings, connection)) hide.add("%deletecryptoalg%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm", settings, connection)) hide.add("%updatecryptoalg%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList", settings, connection)) hide.add("%oscpcertlist%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCert", settings, connection)) hide.add("%import-ocsp-certificate%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList", settings, connection)) hide.add("%export-ocsp-certificates%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates", settings, connection)) hide.add("%export-sel-certificates%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList", settings, connection)) hide.add("%import-certificate-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp", settings, connection)) hide.add("%create-ocsp-responses%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp", settings, connection)) hide.add("%sign-ocsp-responses%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp", settings, connection)) hide.add("%retrieve-ocsp-responses%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp", settings, connection)) hide.add("%delete-ocsp-certificate%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly", settings, connection)) hide.add("%delete-ocsponly-certificate%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp", settings, connection)) hide.add("%alter-exportable-ocsp-certificate%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication", settings, connection)) hide.add("%re-init-replication%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication", settings, connection)) hide.add("%check-replication%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", settings, connection)) hide.add("%create-timestamp%");
 		if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", settings, connection)) hide.add("%create-crl%");
 	}

    /**
     * Seven trust center markers, one per permission; none of them depends on a licence or on the
     * org.
     */
    private final void addTrustCenterPlaceholders(Collection<String> hide)
 	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", settings, connection)) hide.add("%trustcenter%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails", settings, connection)) hide.add("%trustcenter-details%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", settings, connection)) hide.add("%update-trustcenter%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack", settings, connection)) hide.add("%import-certstack-trustcenter%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.importCRL", settings, connection)) hide.add("%import-crl-trustcenter%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.importCACert", settings, connection)) hide.add("%import-cacert-trustcenter%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.TrustCenter.deleteCACert", settings, connection)) hide.add("%delete-cacert-trustcenter%");
	}

	/**
	 * Create, read, update and delete markers for certificate profiles, one permission each.
	 */
	private final void addCertProfilePlaceholders(Collection<String> hide)
	{
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", settings, connection)) hide.add("%certprofile-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", settings, connection)) hide.add("%certprofile-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.createCertProfile", settings, connection)) hide.add("%create-certprofile%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", settings, connection)) hide.add("%update-certprofile%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile", settings, connection)) hide.add("%delete-certprofile%");
	}

	/**
	 * The profile list stays when either the all-profiles or the per-user list permission is
	 * granted; every other marker needs its own permission. Card actions use v2 permissions, while
	 * the profile checks use v1.
	 */
	private final void addSmartcardPlaceholders(Collection<String> hide)
	{
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser", settings, connection))
  			hide.add("%smartcardprofile-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails", settings, connection)) hide.add("%smartcardprofile-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile", settings, connection)) hide.add("%create-smartcardprofile%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile", settings, connection)) hide.add("%update-smartcardprofile%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile", settings, connection)) hide.add("%delete-smartcardprofile%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard", settings, connection)) hide.add("%init-smartcard%");

  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.importSmartcards", settings, connection)) hide.add("%import-smartcards%");
  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard", settings, connection)) hide.add("%delete-smartcard%");
  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.disableSmartcard", settings, connection)) hide.add("%disable-smartcard%");
  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.retireSmartcard", settings, connection)) hide.add("%retire-smartcard%");
  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard", settings, connection)) hide.add("%invite-renew-smartcard%");
  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard", settings, connection)) hide.add("%offline-unblock-smartcard%");
  		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport", settings, connection)) hide.add("%gen-smartcard-report%");
	}

	/**
	 * Registration authority markers, including its four mapping editors and the PIN letter pages,
	 * each tied to one permission.
	 */
	private final void addRegistrationAuthorityPlaceholders(Collection<String> hide)
	{
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList", settings, connection)) hide.add("%registration-authority-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails", settings, connection)) hide.add("%registration-authority-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority", settings, connection)) hide.add("%create-registration-authority%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority", settings, connection)) hide.add("%update-registration-authority%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority", settings, connection)) hide.add("%delete-registration-authority%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles", settings, connection)) hide.add("%update-registration-authority-cert-profiles-mapping%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles", settings, connection)) hide.add("%update-registration-authority-smartcard-profiles-mapping%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap", settings, connection)) hide.add("%update-registration-authority-ext-ldap-dir-mapping%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups", settings, connection)) hide.add("%update-registration-authority-for-usergroups-mapping%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList", settings, connection)) hide.add("%pin-letter-registration-authority-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails", settings, connection)) hide.add("%pin-letter-registration-authority-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter", settings, connection)) hide.add("%create-registration-authority-pin-letter%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter", settings, connection)) hide.add("%delete-registration-authority-pin-letter%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter", settings, connection)) hide.add("%update-registration-authority-pin-letter%");
	}

	/**
	 * Certificate signing request markers; there is no create marker, only list, details, update
	 * and delete.
	 */
	private final void addCertSignReqPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", settings, connection)) hide.add("%certsignreq-list%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", settings, connection)) hide.add("%certsignreq-details%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", settings, connection)) hide.add("%update-certsignreq%");
  		if (!session.hasPermission("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", settings, connection)) hide.add("%delete-certsignreq%");
	}

	/**
	 * On the own-details page, the list and details rights only decide %usergroups-admin-info%,
	 * which needs both. On other pages a missing list right hides the group overview and the
	 * user's group list. Example: list granted and details denied on own details hides the admin
	 * info and %usergroup-details%.
	 */
	private final void addUserGroupPlaceholders(boolean ownDetails, Collection<String> hide)
	{
		boolean l = session.hasPermission("welroren.secsignid.rest.v1.UserGroup.getGroupList", settings, connection);
		boolean d = session.hasPermission("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", settings, connection);

		if (ownDetails)
		{
			if (!d || !l) hide.add("%usergroups-admin-info%");
		}
		else if (!l)
		{
			hide.add("%usergroups%");
			hide.add("%user-usergroups-list%");
		}

		if (!d) hide.add("%usergroup-details%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses", settings, connection)) hide.add("%updatedataprocessesofgroup%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateIpRanges", settings, connection)) hide.add("%updateiprangesofgroup%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems", settings, connection)) hide.add("%updatedataitemsofgroup%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.createUserGroup", settings, connection)) hide.add("%createusergroup%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", settings, connection)) hide.add("%updateusergroup%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", settings, connection)) hide.add("%deleteusergroup%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers", settings, connection)) hide.add("%updateuserlistofgroups%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserRole", settings, connection)) hide.add("%update-secsignid-groups%");
		// The per-user group list is only gated on other users' pages; on own details it stays
		// regardless of the permission.
		if (!ownDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", settings, connection)) hide.add("%secsignid-usergroups-list%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.User.updateUserRole", settings, connection)) hide.add("%update-user-groups%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes", settings, connection)) hide.add("%update-user-groups-attributes%");


		// External and generic user group markers follow their own permissions; the ext group
		// mapping marker uses the UserGroup update permission.
		if (!session.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", settings, connection)) hide.add("%extusergroup-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails", settings, connection)) hide.add("%extusergroup-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", settings, connection)) hide.add("%delete-extusergroup%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", settings, connection)) hide.add("%create-extusergroup%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup", settings, connection)) hide.add("%update-extusergroup%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", settings, connection)) hide.add("%update-extusergroup-mapping%");

 		if (!session.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", settings, connection)) hide.add("%generic-usergroup-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails", settings, connection)) hide.add("%generic-usergroup-details%");
	}

	/**
	 * PIN account markers, one per permission, plus a plugin marker that follows the licence only.
	 */
	private final void addPinAccountPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.getPINAccountList", settings, connection)) hide.add("%pinaccount%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails", settings, connection)) hide.add("%pinaccount-details%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.createPINAccount", settings, connection)) hide.add("%create-pin-account%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.updatePINAccount", settings, connection)) hide.add("%update-pin-account%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.deletePINAccount", settings, connection)) hide.add("%delete-pin-account%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", settings, connection)) hide.add("%update-pinaccount-status%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", settings, connection)) hide.add("%update-pinaccount-groups%");

		if (!settings.getLicenceFeatures().isPinAccountPluginEnabled()) hide.add("%hide-plugin-pin-account%");
	}

	private final void noOpPermissionsA()
	{

	}

	/**
	 * Quota delete and create markers; the create marker uses the put permission.
	 */
	private final void addTimestampQuotaPlaceholders(Collection<String> hide)
	{
 		if (!session.hasPermission("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota", settings, connection)) hide.add("%delete-timestampquota%");
 		if (!session.hasPermission("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota", settings, connection)) hide.add("%create-timestampquota%");
	}

	private final void noOpPermissionsB()
	{

	}

	/**
	 * On any org other than the first, all six schedule and task markers are hidden regardless of
	 * permissions; on the first org each follows its own permission.
	 */
	private final void addServerSchedulePlaceholders(Collection<String> hide)
	{
		if (!onFirstOrg)
		{
			hide.add("%serverschedule%");
	 		hide.add("%serverschedule-details%");
			hide.add("%update-serverschedule%");
			hide.add("%start-stop-serverschedule%");
	 		hide.add("%tasklist%");
	 		hide.add("%delete-task%");
		}
		else
		{
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", settings, connection)) hide.add("%serverschedule%");
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", settings, connection)) hide.add("%serverschedule-details%");
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", settings, connection)) hide.add("%update-serverschedule%");
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Schedule.runServerSchedule", settings, connection)) hide.add("%start-stop-serverschedule%");
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Task.getTaskList", settings, connection)) hide.add("%tasklist%");
	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Task.deleteTask", settings, connection)) hide.add("%delete-task%");
		}
	}

	/**
	 * Group markers are hidden only when both the plain and the Accessible variant of the
	 * permission are missing; template and update message markers need one permission each.
	 * %emailgroup-list% and %appupdatemsg-list% are also decided in addServerConfigPlaceholders
	 * with the same permissions, so both helpers agree.
	 */
	private final void addEMailPatternPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", settings, connection)) hide.add("%emailpattern-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails", settings, connection)) hide.add("%emailpattern-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", settings, connection)) hide.add("%update-emailpattern%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", settings, connection)) hide.add("%create-emailpattern%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", settings, connection)) hide.add("%delete-emailpattern%");

 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", settings, connection)) hide.add("%emailgroup-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails", settings, connection)) hide.add("%emailgroup-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", settings, connection)) hide.add("%update-emailgroup%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup", settings, connection)) hide.add("%create-emailgroup%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup", settings, connection)) hide.add("%delete-emailgroup%");

 		if (!session.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList", settings, connection)) hide.add("%appupdatemsg-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails", settings, connection)) hide.add("%appupdatemsg-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage", settings, connection)) hide.add("%create-appupdatemsg%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage", settings, connection)) hide.add("%update-appupdatemsg%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage", settings, connection)) hide.add("%delete-appupdatemsg%");
	}

	/**
	 * Properties appear only on the first org, under the same rule as the server schedule.
	 */
	private final void addPropertyPlaceholders(Collection<String> hide)
	{
 		if (!onFirstOrg)
 		{
 			hide.add("%properties%");
 			hide.add("%properties-details%");
 			hide.add("%update-properties%");
 			hide.add("%import-properties%");
 		}
 		else
 		{
 	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Property.getAllProperties", settings, connection)) hide.add("%properties%");
 	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Property.getProperty", settings, connection)) hide.add("%properties-details%");
 	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Property.updateProperty", settings, connection)) hide.add("%update-properties%");
 	 		if (!session.hasPermission("welroren.secsignid.rest.v1.Property.importProperties", settings, connection)) hide.add("%import-properties%");
 		}
	}

	/**
	 * Session type 22 keeps %softsignunit-details% without the details permission and is the only
	 * type that keeps %softsignunit-export-privkey-and-pinletter%. The list stays with either list
	 * permission, and the delete permission controls two markers at once.
	 */
	private final void addSoftSignUnitPlaceholders(Collection<String> hide)
	{
 		if (!session.hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderList", settings, connection)) hide.add("%cardreader-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails", settings, connection)) hide.add("%cardreader-details%");

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", settings, connection) && !session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", settings, connection))
 			hide.add("%softsignunit-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails", settings, connection) && session.getSessionType() != 22) hide.add("%softsignunit-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey", settings, connection)) hide.add("%softsignunit-export-privkey%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert", settings, connection)) hide.add("%softsignunit-export-cert%");
 		if (session.getSessionType() != 22) hide.add("%softsignunit-export-privkey-and-pinletter%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", settings, connection)) hide.add("%upload-softsignunit%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList", settings, connection)) hide.add("%create-softsignunits-for-user-csv-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit", settings, connection)) hide.add("%create-cert-softsignunit%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits", settings, connection)) hide.add("%create-cert-softsignunit-low-limits%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit", settings, connection)) hide.add("%update-softsignunit%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit", settings, connection))
 		{
 			hide.add("%delete-softsignunit%");
 			hide.add("%delete-softkey-softkey%");
 		}
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport", settings, connection)) hide.add("%gen-softsignunit-report%");
	}

	/**
	 * hasAny records whether at least one check that counts toward the server configuration
	 * section passed; %server-config% is hidden only when none did. Some checks set hasAny without
	 * hiding anything on failure, such as the global login name permissions. First-org-only items
	 * never count on other orgs.
	 */
	private final void addServerConfigPlaceholders(Collection<String> hide)
	{
		boolean hasAny  = false;

		if (!session.hasPermission("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration", settings, connection))
		{
			hide.add("%foureyes-config%");
 		}
		else hasAny = true;

 		if (!session.hasPermission("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration", settings, connection))
 		{
 			hide.add("%update-foureyes-config%");
 		}
 		else hasAny = true;

 		if (!session.hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", settings, connection))
 		{
 			hide.add("%idprofile-configuration%");
 		}
 		else hasAny = true;

 		if (!session.hasPermission("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration", settings, connection))
 		{
 			hide.add("%update-idprofile-configuration%");
 		}
 		else hasAny = true;

 		// On any org other than the first, licence info is hidden even with the permission, and
 		// hasAny is not set.
 		if (!onFirstOrg) hide.add("%licenceinfo%");
 		else if (session.hasPermission("welroren.secsignid.rest.v1.Licence.getLicenceInfo", settings, connection)) hasAny = true;
 		else hide.add("%licenceinfo%");

 		// Server info needs the first org and all three configuration read permissions; it does
 		// not count toward hasAny.
 		if (!onFirstOrg || !session.hasAllPermissions(new String[] {"welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration", "welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", "welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration"}, settings, connection))
 		{
 			hide.add("%server-info%");
 		}

 		if (!onFirstOrg) hide.add("%mail-server-config%");
 		else if (session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", settings, connection)) hasAny = true;
 		else hide.add("%mail-server-config%");

		if (session.hasPermission("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration", settings, connection)) hasAny = true;
 		else hide.add("%user-config%");

 		// These two only count toward %server-config%; nothing is hidden when they are missing.
 		if (session.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName", settings, connection)) hasAny = true;
		if (session.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName", settings, connection)) hasAny = true;

 		if (session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", settings, connection) || session.hasPermission("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", settings, connection)) hasAny = true;
 		else hide.add("%emailgroup-list%");

 		if (!onFirstOrg) hide.add("%loglevel-server-config%");
 		else if (session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration", settings, connection)) hasAny = true;
 		else hide.add("%loglevel-server-config%");

 		if (!onFirstOrg) hide.add("%log-file-server-config%");
 		else if (session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", settings, connection)) hasAny = true;
 		else hide.add("%log-file-server-config%");

 		// These three update/read markers are hidden without their permission but never count
 		// toward hasAny.
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration", settings, connection)) hide.add("%certificate-server-config%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration", settings, connection)) hide.add("%update-mail-server-config%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration", settings, connection)) hide.add("%update-user-config%");

 		// The log level update marker needs the first org and its permission, and it does not
 		// count toward hasAny either.
 		if (!onFirstOrg) hide.add("%update-loglevel-server-config%");
 		else if (!session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration", settings, connection)) hide.add("%update-loglevel-server-config%");

 		if (!onFirstOrg) hide.add("%update-configscript-server-config%");
 		else if (session.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration", settings, connection)) hasAny = true;
 		else hide.add("%update-configscript-server-config%");

 		if (session.hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", settings, connection)) hasAny = true;
 		else hide.add("%serversessions%");

 		if (session.hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList", settings, connection)) hasAny = true;
 		else hide.add("%serverauthsessions%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs", settings, connection)) hasAny = true;
 		else hide.add("%pluginregistration-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", settings, connection)) hasAny = true;
 		else hide.add("%fidosettings-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", settings, connection)) hasAny = true;
 		else hide.add("%update-fido-settings%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", settings, connection)) hasAny = true;
 		else hide.add("%fido-meta-data-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest", settings, connection)) hasAny = true;
 		else hide.add("%fido-conformance-test-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList", settings, connection)) hasAny = true;
 		else hide.add("%appupdatemsg-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings", settings, connection)) hasAny = true;
 		else hide.add("%pushnotification-settings-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings", settings, connection)) hasAny = true;
 		else hide.add("%smsprovider-settings-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList", settings, connection)) hasAny = true;
 		else hide.add("%deleted-secsignids-block-list%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings", settings, connection)) hasAny = true;
 		else hide.add("%update-pushnotification-settings%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings", settings, connection)) hasAny = true;
 		else hide.add("%update-smsprovider-settings%");

 		if (session.hasPermission("welroren.secsignid.rest.v2.ConnectionTest", settings, connection)) hasAny = true;
 		else hide.add("%connectiontest-list%");

 		// && binds tighter than ||, so the marker stays with OIDC update plus OIDC global login
 		// insert, or with SAML update plus SAML global login insert. Example: OIDC update without
 		// the insert but full SAML rights still keeps it.
 		if (session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", settings, connection) && session.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin", settings, connection)
 			|| session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", settings, connection) && session.hasPermission("welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin", settings, connection))
 			hasAny = true;
 		else hide.add("%global-login-settings-list%");


 		// Only the checks that run before this point count toward %server-config%; a check meant
 		// to keep the section visible must set hasAny before it.
 		if (!hasAny) hide.add("%server-config%");

		// With contingents on, one of the personal and management markers is removed depending on
		// hasUserContingent, and the assign marker needs its own permission. Example: contingents
		// on and the user holds a contingent hides %myusercontingent-dashboard% and keeps the
		// manage marker.
		if (!contingentsEnabled) {
			hide.add("%myusercontingent-dashboard%");
			hide.add("%manageusercontingent-dashboard%");
			hide.add("%assignusercontingent-dashboard%");
		} else {
			if (!hasUserContingent)
				hide.add("%manageusercontingent-dashboard%");
			else hide.add("%myusercontingent-dashboard%");

			if (!session.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent", settings, connection))
				hide.add("%assignusercontingent-dashboard%");
		}

		// Decided whether or not contingents are enabled; the settings marker below follows the
		// licence alone.
		if (!session.hasPermission("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", settings, connection))
			hide.add("%update-user-contingent%");

		if (!settings.getLicenceFeatures().isUserContingentEnabled()) hide.add("%user-contingent-settings%");

		if (session.hasPermission("welroren.secsignid.rest.v2.EidConfiguration.getSettings", settings, connection)) hasAny = true;
		else hide.add("%eid-settings-list%");

		if (session.hasPermission("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory", settings, connection)) hasAny = true;
		else hide.add("%data-deletion-history%");
	}

	/**
	 * %multiple-orgs% is hidden when the licence lacks multiple orgs or this is not the first org,
	 * and %first-org% is hidden on every other org; the set absorbs the duplicate add.
	 */
	private final void addOrganizationPlaceholders(Collection<String> hide)
	{
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Organization.getOrganizationList", settings, connection))hide.add("%organizations%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails", settings, connection))hide.add("%organization-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Organization.updateOrganization", settings, connection))hide.add("%update-organization%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Organization.createOrganization", settings, connection))hide.add("%create-organization%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Organization.deleteOrganization", settings, connection))hide.add("%delete-organization%");

		if(!settings.getLicenceFeatures().isMultipleOrgsEnabled())	hide.add("%multiple-orgs%");
		if(!onFirstOrg)
		{
			hide.add("%multiple-orgs%");
			hide.add("%first-org%");
		}
	}

	/**
	 * %confirmation-item-list% needs the feature enabled for the org and the read permission. Any
	 * exception hides the list and also adds its message to the request's errors. The delete check
	 * runs afterwards in every case.
	 */
	private final void addConfirmationItemPlaceholders(Collection<String> hide)
	{
		try
		{
			Long orgId = getOrgId();
			if (orgId == null)
			{
				// Falls back to the request's org when the page has none.
				orgId = request.getOrgId();
			}

			ConfirmationItemDao itemDao = new ConfirmationItemDao(settings, getUserData());
			boolean isActive = itemDao.isEnabledForOrg(orgId, connection);

			if (!isActive)
			{
				hide.add("%confirmation-item-list%");
			}
			else if (!session.hasPermission("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems", settings, connection))
			{
				hide.add("%confirmation-item-list%");
			}
		}
		catch(Exception e) {
			Log.error(e);
			request.addError(e.getMessage());
			hide.add("%confirmation-item-list%");
		}

		if (!session.hasPermission("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem", settings, connection))
		{
			hide.add("%delete-confirmation-item%");
		}
	}

 	/**
 	 * Without the remote signature licence all seven provider and history markers go, including
 	 * %remotesignature%, which the licensed path never hides. The certificate service manager
 	 * block repeats this pattern with its own licence.
 	 */
 	private final void addRemoteSignaturePlaceholders(Collection<String> hide)
 	{
 		LicenceFeatures licences = settings.getLicenceFeatures();

		if (!licences.isRemoteSignatureEnabled())
		{
			hide.add("%remotesignature%");
			hide.add("%remotesigprovider%");
			hide.add("%remotesigprovider-details%");
			hide.add("%create-remotesigprovider%");
			hide.add("%update-remotesigprovider%");
			hide.add("%delete-remotesigprovider%");
			hide.add("%remote-signature-history%");
		}
		else
		{
			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList", settings, connection)) hide.add("%remotesigprovider%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails", settings, connection)) hide.add("%remotesigprovider-details%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", settings, connection)) hide.add("%create-remotesigprovider%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", settings, connection)) hide.add("%update-remotesigprovider%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider", settings, connection)) hide.add("%delete-remotesigprovider%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory", settings, connection)) hide.add("%remote-signature-history%");
		}

 		if (!licences.isCertServiceManagerEnabled())
		{
			hide.add("%certservicemgr%");
 			hide.add("%certservicemgr-details%");
			hide.add("%create-certservicemgr%");
			hide.add("%update-certservicemgr%");
			hide.add("%delete-certservicemgr%");
		}
		else
		{
			if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList", settings, connection)) hide.add("%certservicemgr%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails", settings, connection)) hide.add("%certservicemgr-details%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager", settings, connection)) hide.add("%create-certservicemgr%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager", settings, connection)) hide.add("%update-certservicemgr%");
			if (!session.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager", settings, connection)) hide.add("%delete-certservicemgr%");
		}
 	}

 	/**
 	 * Session list and details markers; both list markers are also added by
 	 * addServerConfigPlaceholders with the same permissions.
 	 */
 	private final void addServerSessionPlaceholders(Collection<String> hide)
 	{
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", settings, connection)) hide.add("%serversessions%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails", settings, connection)) hide.add("%serversession-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList", settings, connection)) hide.add("%serverauthsessions%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails", settings, connection)) hide.add("%serverauthsession-details%");
 	}

 	/**
 	 * The update permission covers both block and unblock. Example: with only block granted,
 	 * %unblock-mobile-devices% is hidden but the block and update markers stay;
 	 * %update-mobile-devices% goes only when none of the three is granted.
 	 */
 	private final void addMobileDevicePlaceholders(Collection<String> hide)
 	{
 		boolean update = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", settings, connection);
 		boolean block = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", settings, connection);
 		boolean unblock = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", settings, connection);

 		if (!update && !block) hide.add("%block-mobile-devices%");
 		if (!update && !unblock) hide.add("%unblock-mobile-devices%");
 		if (!update && !unblock && !block) hide.add("%update-mobile-devices%");

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", settings, connection)) hide.add("%delete-mobile-devices%");
 	}

 	/**
 	 * %create-admin-secsignid-in-org% is added without a condition, so it is removed for every
 	 * session whose set is built here.
 	 */
 	private final void addCreateSecSignIdPlaceholders(Collection<String> hide)
 	{
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignId", settings, connection)) hide.add("%create-secsignid%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", settings, connection)) hide.add("%create-admin-secsignid%");
 		hide.add("%create-admin-secsignid-in-org%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", settings, connection)) hide.add("%migrate-secsignid%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.User.createUser", settings, connection)) hide.add("%create-user%");
 	}

 	/**
 	 * updateUserStatus implies block and unblock, so with it none of the three status markers is
 	 * hidden. Without it, %update-secsignid-status% goes and block and unblock depend on their own
 	 * permissions.
 	 */
 	private final void addSecSignIdStatusPlaceholders(Collection<String> hide)
 	{
 		boolean allowLockIrrevocably = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", settings, connection);

 		boolean allowBlock = allowLockIrrevocably || session.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", settings, connection);
 		boolean allowUnblock = allowLockIrrevocably || session.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", settings, connection);

 		if (!allowLockIrrevocably && !allowBlock) hide.add("%block-secsignid%");
 		if (!allowLockIrrevocably && !allowUnblock) hide.add("%unblock-secsignid%");
 		if (!allowLockIrrevocably) hide.add("%update-secsignid-status%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", settings, connection)) {
 			hide.add("%lock-secsignid-irrevocably%");
 			hide.add("%lock-secsignid-irrecoverably%");
 		}

 		// hasNoDelMode hides the delete marker even when the delete permission is granted,
 		// depending on the org's configured deletion type. Example: type 4 without the irrevocable
 		// lock permission hides it, while type 3 with the block permission keeps it.
 		boolean hasNoDelMode = false;
 		try {
 			SignUpUserContingentUtils secSignIdUtils = new SignUpUserContingentUtils(settings, getUserData());
 			// A null deletion type throws on intValue; like any failure here it is logged and
 			// hasNoDelMode stays false, which leaves the decision to the delete permission.
 			int temp = secSignIdUtils.loadUserConfig(session.getOrgId(), connection).getSecSignIdDelTypeId().intValue();

 			// deletion types: 5 = flag as kicked, 4 = anonymize, 3 = set status blocked
 			if (temp == 5) hasNoDelMode = true;
 			else if (temp == 4 && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", settings, connection)) hasNoDelMode = true;
 			else if (temp == 3 && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", settings, connection)) hasNoDelMode = true;
 		} catch (Exception e) {
 			Log.error(e);
 			Log.error("Can't get SecSign ID Del Type from UserConfig");
 		}

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", settings, connection) || hasNoDelMode) hide.add("%delete-secsignid%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", settings, connection)) hide.add("%secsignid-details-status%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.User.updateUserStatus", settings, connection)) hide.add("%update-user-status%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.User.deleteUser", settings, connection)) hide.add("%delete-user%");
 		// Session type 13 keeps both smartcard detail markers without the permission; other types
 		// need the v2 details permission.
 		if (session.getSessionType() != 13 && !session.hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails", settings, connection))
 		{
 			hide.add("%smartcard-details%");
 			hide.add("%secsignid-smartcard-details%");
 		}
 		if (!session.hasPermission("welroren.secsignid.rest.v2.Smartcard.getSmartcardList", settings, connection)) hide.add("%smartcard-list%");
 	}

 	/**
 	 * readDetails or ownDetails keeps every tab gated by hasOnlyCreateButtons; without both, each
 	 * tab needs its own permission. Example: a user on their own page without rights still sees
 	 * TOTP, history and certificates, but not password details, which has no such exemption.
 	 */
 	private final void addSecSignIdDetailPlaceholders(boolean ownDetails, Collection<String> hide)
 	{
 		boolean readDetails = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", settings, connection);
 		boolean hasOnlyCreateButtons = readDetails || ownDetails;

 		boolean extDateReadDetails = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", settings, connection);

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserList", settings, connection)
 				&& !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin", settings, connection))
 		{
 			hide.add("%secsignidlist%");
 		}

 		if (!session.hasPermission("welroren.secsignid.rest.v1.User.getUserList", settings, connection)
 				&& !session.hasPermission("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth", settings, connection))
 		{
 			hide.add("%userlist%");
 		}

 		// Details stay with the main details permission or with any permission in
 		// UserDetailsEndpoints.ENDPOINTS.
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", settings, connection) && !session.hasAnyPermission(UserDetailsEndpoints.ENDPOINTS, settings, connection)) hide.add("%secsignid-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.User.getUserDetails", settings, connection)) hide.add("%user-details%");
 		// With the extended personal data read permission all eight ext data markers stay; without
 		// it each field needs its own permission.
 		if (!extDateReadDetails) hide.add("%secsignid-details-ext-data%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", settings, connection)) hide.add("%secsignid-details-ext-guid%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", settings, connection)) hide.add("%secsignid-details-ext-username%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername", settings, connection)) hide.add("%secsignid-details-ext-docusigndsausername%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", settings, connection)) hide.add("%secsignid-details-ext-personid%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", settings, connection)) hide.add("%secsignid-details-ext-customerid%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN", settings, connection)) hide.add("%secsignid-details-ext-eppn%");
 		if (!extDateReadDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber", settings, connection)) hide.add("%secsignid-details-ext-employeeno%");
 		// The QR code marker is added by either failing check, so it stays only with readDetails
 		// or with both the restoration and the QR code permission.
 		if (!readDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", settings, connection))
 		{
 			hide.add("%restoration-details%");
 			hide.add("%qrcode-restoration%");
 		}
 		if (!readDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode", settings, connection)) hide.add("%qrcode-restoration%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.enableRestoration", settings, connection))
 		{
 			hide.add("%update-enable-restoration%");
 			hide.add("%update-set-restoration-code%");
 		}
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", settings, connection)) hide.add("%totp-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", settings, connection)) hide.add("%password-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod", settings, connection)) hide.add("%dltgraceperiod-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", settings, connection)) hide.add("%dltgraceperiod-change%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport", settings, connection)) hide.add("%bbs-data-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", settings, connection)) hide.add("%bbs-data-update-1%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd", settings, connection)) hide.add("%bbs-data-update-2%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory", settings, connection)) hide.add("%secsignid-history%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", settings, connection)) hide.add("%secsignid-statistic%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics", settings, connection)) hide.add("%secsignid-password-statistic%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", settings, connection)) hide.add("%secsignid-certificate%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", settings, connection)) hide.add("%secsignid-signatureimages%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", settings, connection)) hide.add("%secsignid-fido-details%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards", settings, connection)) hide.add("%secsignid-smartcard-details%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", settings, connection)) hide.add("%secsignid-timestampquota-details%");
 		if (!hasOnlyCreateButtons && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts", settings, connection)) hide.add("%secsignid-remsig-provider-accounts%");
 		// Own-page edits of person and ID profile data are not gated here; other users' pages need
 		// the update permissions.
 		if (!ownDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", settings, connection)) hide.add("%update-secsignid-person%");
 		if (!ownDetails && !session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", settings, connection)) hide.add("%update-secsignid-idprofile%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.User.updateUserPersonData", settings, connection)) hide.add("%update-user-person%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.User.updateExtPersonData", settings, connection))
		{
			hide.add("%update-user-extpersonid%");
			hide.add("%update-user-extcustomerid%");
			hide.add("%update-user-exteppn%");
			hide.add("%update-user-extguid%");
			hide.add("%update-user-extusername%");
			hide.add("%update-user-extemployeenumber%");
			hide.add("%update-user-ext-data%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtData", settings, connection)) hide.add("%update-secsignid-ext-data%");
		// Without the portal licence all five signature image markers go. With it, drawing is
		// offered only on the own-details page, where the list, update and delete of the user's
		// images are free as well.
		if(!settings.getLicenceFeatures().isSignaturePortalEnabled())
		{
			hide.add("%secsignid-signatureimages%");
			hide.add("%draw-secsignid-sigannot-image%");
			hide.add("%update-secsignid-sigannot-image%");
			hide.add("%update-secsignid-sigannot-fixed-image%");
			hide.add("%delete-secsignid-sigannot-image%");
		}
		else
		{
			if (!ownDetails) hide.add("%draw-secsignid-sigannot-image%");
			if (!ownDetails && !session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList", settings, connection)) hide.add("%secsignid-signatureimages%");
			if (!ownDetails && !session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage", settings, connection)) hide.add("%update-secsignid-sigannot-image%");
			if (!ownDetails && !session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage", settings, connection)) hide.add("%delete-secsignid-sigannot-image%");
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage", settings, connection)) hide.add("%update-secsignid-sigannot-fixed-image%");
			if (!session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage", settings, connection)) hide.add("%delete-secsignid-sigannot-fixed-image%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress", settings, connection)) hide.add("%update-secsignid-confirmmail%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", settings, connection)) hide.add("%update-secsignid-confirmmobilenr%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber", settings, connection)) hide.add("%update-secsignid-confirmlandlinenr%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID", settings, connection)) hide.add("%update-secsignid-softkey%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID", settings, connection)) hide.add("%delete-secsignid-softkey%");

 		// Without the remote signature licence all ten account markers go. With it, each generic
 		// account marker follows its permission; the secsignid update, create and delete twins
 		// stay on the own page, while the list and details twins follow the permission on every
 		// page.
 		if( !settings.getLicenceFeatures().isRemoteSignatureEnabled() )
 		{
 			hide.add("%update-remote-signature-account%");
 			hide.add("%update-secsignid-remsig-provider-accounts%");
 			hide.add("%create-remote-signature-account%");
 			hide.add("%create-secsignid-remsig-provider-accounts%");
 			hide.add("%delete-remote-signature-account%");
 			hide.add("%delete-secsignid-remsig-provider-accounts%");
 			hide.add("%remote-signature-accounts%");
 			hide.add("%secsignid-remsig-provider-accounts-list%");
 			hide.add("%remote-signature-account-details%");
 			hide.add("%secsignid-remsig-provider-account-details%");
 		}
 		else
 		{
 			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts", settings, connection))
 			{
 				hide.add("%update-remote-signature-account%");
 				if (!ownDetails) hide.add("%update-secsignid-remsig-provider-accounts%");
 			}
 			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts", settings, connection))
 			{
 				hide.add("%create-remote-signature-account%");
 				if (!ownDetails) hide.add("%create-secsignid-remsig-provider-accounts%");
 			}
 			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", settings, connection))
 			{
 				hide.add("%delete-remote-signature-account%");
 				if (!ownDetails) hide.add("%delete-secsignid-remsig-provider-accounts%");
 			}
 			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList", settings, connection))
 			{
 				hide.add("%remote-signature-accounts%");
 				hide.add("%secsignid-remsig-provider-accounts-list%");
 			}
 			if (!session.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails", settings, connection))
 			{
 				hide.add("%remote-signature-account-details%");
 				hide.add("%secsignid-remsig-provider-account-details%");
 			}
 		}
 	}

 	/**
 	 * Overall, per-ID and transaction statistics, one permission each.
 	 */
 	private final void addStatisticPlaceholders(Collection<String> hide)
 	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.Statistic.getStatistic", settings, connection)) hide.add("%statistic%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic", settings, connection)) hide.add("%userstatistic-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic", settings, connection)) hide.add("%transaction-details%");
 	}

 	/**
 	 * %update-secsignid-ext-data% is also decided in addSecSignIdDetailPlaceholders with the same
 	 * permission.
 	 */
 	private final void addExtPersonDataPlaceholders(Collection<String> hide)
 	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", settings, connection)) hide.add("%update-secsignid-extusername%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", settings, connection)) hide.add("%update-secsignid-extguid%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", settings, connection)) hide.add("%update-secsignid-extpersonid%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", settings, connection)) hide.add("%update-secsignid-extcustomerid%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", settings, connection)) hide.add("%update-secsignid-exteppn%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", settings, connection)) hide.add("%update-secsignid-extemployeenumber%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtData", settings, connection)) hide.add("%update-secsignid-ext-data%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", settings, connection)) hide.add("%extpersondatatype-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails", settings, connection)) hide.add("%extpersondatatype-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType", settings, connection)) hide.add("%create-extpersondatatype%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType", settings, connection)) hide.add("%update-extpersondatatype%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType", settings, connection)) hide.add("%delete-extpersondatatype%");
 	}

 	/**
 	 * The service provider licence marker is decided apart from the permissions below. %idp-saml%
 	 * needs the IdP-initiated list permission, and only then is isIdpInitiatedSamlAvailable
 	 * called; either failing check hides it.
 	 */
 	private final void addSamlPlaceholders(Collection<String> hide)
 	{
		if(!settings.getLicenceFeatures().isSamlServiceProviderEnabled() )
		{
			hide.add("%saml-sp-enabled%");
		}

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", settings, connection))
 		{
 			hide.add("%saml-setup%");
 			hide.add("%saml-overview%");
 		}

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList", settings, connection)) hide.add("%samlserviceprovider%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails", settings, connection)) hide.add("%samlspdetails%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", settings, connection)) hide.add("%createsamlsp%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider", settings, connection)) hide.add("%updatesamlsp%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider", settings, connection)) hide.add("%deletesamlsp%");

 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList", settings, connection)) hide.add("%samlrespattr-list%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails", settings, connection)) hide.add("%samlrespattr-details%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute", settings, connection)) hide.add("%create-samlrespattr%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute", settings, connection)) hide.add("%update-samlrespattr%");
 		if (!session.hasPermission("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute", settings, connection)) hide.add("%delete-samlrespattr%");

		// The combined create-or-update marker stays with either right.
		boolean hasCU = session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", settings, connection)
				|| session.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider", settings, connection);
		if(!hasCU) hide.add("%create-or-update-samlsp%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList", settings, connection))
 		{
 			hide.add("%idp-saml%");
 		}
 		else if (!session.isIdpInitiatedSamlAvailable(settings, connection))
 		{
 			hide.add("%idp-saml%");
 		}
 	}

 	/**
 	 * Mail inbox marker follows the licence only.
 	 */
 	private final void addWorkflowMailInboxPlaceholders(Collection<String> hide)
 	{
 		if(!settings.getLicenceFeatures().isWorkflowMailInboxEnabled())
 		{
 			hide.add("%workflow-mail-inbox-licenceenabled%");
 		}
 	}

 	/**
 	 * Without the forms licence every form marker goes. With it, each action follows its
 	 * permission and %forms-featureenabled% follows the org's forms_feature_enabled setting.
 	 * Boolean.parseBoolean yields false for null or any text other than true in any case, so an
 	 * unset value hides it. A failure while reading is logged and leaves the marker in place.
 	 */
 	private final void addFormPlaceholders(Collection<String> hide)
 	{
 		if(!settings.getLicenceFeatures().isFormsEnabled() )
 		{
 			hide.add("%forms-licenceenabled%");
 			hide.add("%forms-featureenabled%");

 			hide.add("%get-form-list%");
 			hide.add("%get-form-details%");
 			hide.add("%create-form%");
 			hide.add("%update-form%");
 			hide.add("%delete-form%");
 		}
 		else
 		{
 			if (!session.hasPermission("welroren.secsignid.rest.v1.Form.getFormList", settings, connection)) hide.add("%get-form-list%");
 			if (!session.hasPermission("welroren.secsignid.rest.v1.Form.getFormDetails", settings, connection)) hide.add("%get-form-details%");
 			if (!session.hasPermission("welroren.secsignid.rest.v1.Form.createForm", settings, connection)) hide.add("%create-form%");
 			if (!session.hasPermission("welroren.secsignid.rest.v1.Form.updateForm", settings, connection)) hide.add("%update-form%");
 			if (!session.hasPermission("welroren.secsignid.rest.v1.Form.deleteForm", settings, connection)) hide.add("%delete-form%");

 			WorkflowSettingsDao wfSettingsDao = new WorkflowSettingsDao(settings, getUserData());
 			try
 			{
 				boolean isFormsEnabled = Boolean.parseBoolean(wfSettingsDao.getSettingValue("forms_feature_enabled", getOrgId(), connection));
 				if (!isFormsEnabled) hide.add("%forms-featureenabled%");
 			}
 			catch (Throwable e)
 			{
 				Log.error("Error while determining if forms feature is enabled  Reason: " + e.getLocalizedMessage());
 				Log.error(e);
 			}
 		}
 	}

	/**
	 * The layout designer follows the theme configuration read permission.
	 */
	private final void addCustomLayoutPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration", settings, connection)) hide.add("%customlayoutdesigner%");
	}

	/**
	 * Upload documents marker follows the licence only.
	 */
	private final void addUploadDocumentsPlaceholders(Collection<String> hide)
	{
		if(!settings.getLicenceFeatures().isUploadDocumentsEnabled() )
		{
			hide.add("%uploaddocuments-licenceenabled%");
		}
	}

	//OIDC
	private final void addOidcPlaceholders(Collection<String> hide)
	{
		// OIDC licence marker, then client and ID token claim markers; the combined
		// create-or-update client marker needs either right.
		if(!settings.getLicenceFeatures().isOidcEnabled() )
			hide.add("%oidc-enabled%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", settings, connection))
			hide.add("%oidc-client%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails", settings, connection))
			hide.add("%oidc-client-details%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcClient.createOidcClient", settings, connection))
			hide.add("%create-oidc-client%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", settings, connection))
			hide.add("%update-oidc-client%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient", settings, connection))
			hide.add("%delete-oidc-client%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList", settings, connection))
			hide.add("%oidc-idtokenclaim-list%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails", settings, connection))
			hide.add("%oidc-idtokenclaim-details%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim", settings, connection))
			hide.add("%create-oidc-idtokenclaim%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim", settings, connection))
			hide.add("%update-oidc-idtokenclaim%");
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim", settings, connection))
			hide.add("%delete-oidc-idtokenclaim%");

		boolean hasCU = session.hasPermission("welroren.secsignid.rest.v1.OidcClient.createOidcClient", settings, connection)
				|| session.hasPermission("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", settings, connection);
		if(!hasCU) hide.add("%create-or-update-oidc-client%");
	}

	//LDAP
	private final void addLdapPlaceholders(Collection<String> hide)
	{
		// LDAP directory markers, one permission each; search uses the LDAPEntity permission.
		if (!session.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList", settings, connection))
			hide.add("%ldapdir%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails", settings, connection))
			hide.add("%ldapdirdetails%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory", settings, connection))
			hide.add("%createextldapdir%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory", settings, connection))
			hide.add("%updateextldapdir%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory", settings, connection))
			hide.add("%deleteextldapdir%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory", settings, connection))
			hide.add("%searchextldapdir%");
	}

	/**
	 * %enrollement% is hidden only when all twelve checks fail; any single granted permission
	 * keeps the section.
	 */
	private final void addEnrollmentPlaceholders(Collection<String> hide)
	{
		boolean hasOne = false;
		if (!session.hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile", settings, connection))
		  hide.add("%csv-import-enrollment%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory", settings, connection))
		  hide.add("%ldap-import-enrollment%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration", settings, connection))
			hide.add("%duplicate-check-configuration%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration", settings, connection))
		  hide.add("%update-duplicate-check-configuration%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", settings, connection))
		  hide.add("%signup-configuration%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", settings, connection))
		  hide.add("%update-signup-configuration%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", settings, connection))
		  hide.add("%signup-invite%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", settings, connection))
		  hide.add("%signup-invite-list%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", settings, connection))
		{
			hide.add("%extpersondatatype-configuration%");
		}
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType", settings, connection))
			hide.add("%update-extpersondatatype-configuration%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType", settings, connection))
			hide.add("%delete-extpersondatatype-configuration%");
		else hasOne = true;

		if (!session.hasPermission("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType", settings, connection))
			hide.add("%create-extpersondatatype-configuration%");
		else hasOne = true;

		if (hasOne == false)
		{
			hide.add("%enrollement%");
		}
	}

	private final void checkServerConnection()
	{
		boolean connMan = session.hasPermission("welroren.secsignid.rest.v1.ServerConnection", settings, connection);
		if(!connMan) return;
	}

	/**
	 * CAF token creation follows one permission.
	 */
	private final void addCafTokenPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken", settings, connection))
		{
			hide.add("%createcaftoken%");
		}
	}

	/**
	 * The password update marker stays on the own page or with either update permission; the
	 * reset-or-update marker stays with any of these or the reset permission. The old-password
	 * field is hidden with the unverified update permission, and on the own page when the stored
	 * ID has neither salt nor password.
	 */
	private final void addSecSignIdPasswordPlaceholders(boolean ownDetails, Collection<String> hide)
	{
		boolean allowChangePassword = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", settings, connection);

		boolean hasUpdPasswdHiddenEntry = ownDetails || allowChangePassword || session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", settings, connection);
		boolean allowResetPassword = session.hasPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", settings, connection);
		boolean hasRstPasswdHiddenEntry = hasUpdPasswdHiddenEntry || allowResetPassword;

		if (!hasUpdPasswdHiddenEntry) hide.add("%update-secsignid-password%");

		if (allowChangePassword)
		{
			hide.add("%update-secsignid-password-oldpwd%");
		}
		else if(ownDetails)
		{
			// Looks up the logged-in user's own SecSignID; a SQLException or ServiceException is
			// logged and the old-password field stays.
			SecSignIdDao ssiDao = new SecSignIdDao(settings, getUserData());
			try
			{
				SecSignID ssi = ssiDao.findSecSignId(session.getLoginIdentifier(), session.getOrgId(), true, connection);
				byte[] salt = Base64Codec.decode( ssi.getSalt() );
				byte[] passwd = Base64Codec.decode( ssi.getPassword() );

				// Both decoded values must be null; one present value keeps the old-password
				// field.
				if(salt == null && passwd == null) hide.add("%update-secsignid-password-oldpwd%");
			}
			catch (SQLException | ServiceException e)
			{
				Log.error(e);
			}
		}

		if (!allowResetPassword) hide.add("%reset-secsignid-password%");
		if (!hasRstPasswdHiddenEntry && !ownDetails ) hide.add("%reset-or-update-secsignid-password%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType", settings, connection)) hide.add("%update-secsignid-logintype%");
	}

	/**
	 * Each combined marker stays when either the OIDC or the SAML permission is granted. Missing
	 * create or update rights for both also hide %global-login-settings-list%, which
	 * addServerConfigPlaceholders decides as well. %idp-enabled% goes with neither licence or with
	 * neither list permission.
	 */
	private final void addIdpPlaceholders(Collection<String> hide)
	{
		if (!settings.getLicenceFeatures().isOidcIdentityProviderEnabled() && !settings.getLicenceFeatures().isSamlIdentityProviderEnabled())
			hide.add("%idp-enabled%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", settings, connection)
		&&  !session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", settings, connection))
		{
			hide.add("%idp-list%");
			hide.add("%idp-enabled%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider", settings, connection)
		&&  !session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", settings, connection))
		{
			hide.add("%create-idp%");
			hide.add("%global-login-settings-list%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", settings, connection)
		&&  !session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", settings, connection))
		{
			hide.add("%update-idp%");
			hide.add("%global-login-settings-list%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", settings, connection)
		&&  !session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", settings, connection))
			hide.add("%delete-idp%");

		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", settings, connection)
		&&	!session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", settings, connection))
			hide.add("%idp-details%");
	}

	/**
	 * OIDC-only identity provider markers, one per permission.
	 */
	private final void addOidcIdpPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", settings, connection))
		{
			hide.add("%oidc-idp-details%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider", settings, connection))
		{
			hide.add("%create-oidc-idp%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", settings, connection))
		{
			hide.add("%update-oidc-idp%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", settings, connection))
		{
			hide.add("%delete-oidc-idp%");
		}
	}

	/**
	 * SAML-only identity provider markers, one per permission.
	 */
	private final void addSamlIdpPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", settings, connection))
		{
			hide.add("%saml-idp-details%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", settings, connection))
		{
			hide.add("%create-saml-idp%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", settings, connection))
		{
			hide.add("%update-saml-idp%");
		}
		if (!session.hasPermission("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", settings, connection))
		{
			hide.add("%delete-saml-idp%");
		}
	}

	/**
	 * The e-mail processing section follows the mailbox list permission.
	 */
	private final void addEmailProcessingPlaceholders(Collection<String> hide)
	{
		if (!session.hasPermission("welroren.secsignid.rest.mailbox.v1.Email.getEmailList", settings, connection))
		{
			hide.add("%email-processing%");
		}
	}


 	/**
 	 * Returns the enabled workflow contexts keyed by context key, each with index, menu label and
 	 * short name, cached under contextNamesForMenu. This method never refreshes the cache, and a
 	 * load failure caches an empty map. LinkedHashMap keeps the DAO's order; a repeated key keeps
 	 * its first position but takes the later context's values.
 	 */
 	@SuppressWarnings("unchecked")
	private final Map<String, Object> getContextNamesForMenu()
 	{
 		if (session.hasAttribute("contextNamesForMenu"))
 		{
 			return (Map<String, Object>) session.getAttribute("contextNamesForMenu");
 		}

 		WorkflowContextDao contextDao = new WorkflowContextDao(settings, getUserData());
 		List<WorkflowContext> contexts = null;
 		try
 		{
 			contexts = contextDao.findContexts(getUserId(), getOrgId(), session, connection);
 		}
 		catch (SQLException | ServiceException | DatabaseException e)
 		{
 			Log.error(e, "Cannot load signature portal workflow context: " + e.getMessage());
 		}

 		Map<String, Object> result = new LinkedHashMap<>();
 		if (contexts != null)
 		{
 			for (WorkflowContext context : contexts)
 			{
 				if (context.isEnabled())
 				{
 					Map<String, Object> c = new HashMap<>();
 					c.put("wrkflcontextindex", context.getIndex());
 					c.put("menuitemlabel", context.getMenuItemLabel());
 					c.put("shortname", context.getShortName());
 					result.put(context.getKey(), c);
 				}
 			}
 		}

 		// Stored even when empty, so a failed load is not retried by this method.
 		session.putAttribute("contextNamesForMenu", (Object) result);
 		return result;
 	}

 	/**
 	 * Returns workflow presets (direct false) or direct-signature presets (direct true) for the
 	 * menu, keyed by preset id and cached under presetsForMenu::workflow or
 	 * presetsForMenu::directSignature.
 	 */
 	@SuppressWarnings("unchecked")
	private final Map<String, Object> getPresetsForMenu(boolean direct)
 	{
 		String languageKey = "presetsForMenu::language";
 		// When the language recorded with the cached presets differs from the current one,
 		// session.resetMenuPresets runs before the cache lookup; a rebuild records the current
 		// language again at the end.
 		if (session.hasAttribute(languageKey)
 				&& !ValueUtils.isSameValue((String) session.getAttribute(languageKey), getLanguage()))
 		{
 			session.resetMenuPresets();
 		}

 		String presetsKey = "presetsForMenu::" + (direct ? "directSignature" : "workflow");
 		if (session.hasAttribute(presetsKey))
 		{
 			return (Map<String, Object>) session.getAttribute(presetsKey);
 		}

 		Long orgId = getOrgId();
 		WorkflowPresetDao presetDao = new WorkflowPresetDao(settings, getUserData());
 		WorkflowConf conf = getWorkflowConf();

 		List<WorkflowPreset> presets = null;
 		try
 		{
 			// Load failures are logged and leave presets null, which yields an empty map that is
 			// then cached.
 			presets = presetDao.findPresets(getUserId(), direct, true, orgId, session, connection);
 		}
 		catch (SQLException | ServiceException | DatabaseException e)
 		{
 			Log.error(e, "Cannot load signature portal workflow preset: " + e.getMessage());
 		}

 		RemoteSigProvDao remoteSigProvDao = new RemoteSigProvDao(settings, null);
 		List<RemoteSigProv> remoteProviders = null;
 		try {
 			// If this lookup fails, allowedProviderTypeIds stays empty, so every restricted direct
 			// preset is skipped.
 			remoteProviders = remoteSigProvDao.findProviders(true, orgId, connection);
 		} catch (SQLException | ServiceException pEx) {
 			Log.error(pEx, "Cannot load remote signature provider list: " + pEx.getMessage());
 		}

		// Union of the provider type ids that RemoteSigProvDao.collectProviderKeys returns for
		// each active provider.
		Set<Integer> allowedProviderTypeIds = new HashSet<>();
 		if (remoteProviders != null) {
			for (RemoteSigProv provider : remoteProviders) {
				Set<Integer> subProviderTypeIds = RemoteSigProvDao.collectProviderKeys(provider);
				allowedProviderTypeIds.addAll(subProviderTypeIds);
			}
 		}

 		Map<String, Object> result = new LinkedHashMap<>();
 		if (presets != null)
 		{
 			for (WorkflowPreset preset : presets)
 			{
 	 			if (ValueUtils.isEmptyValue(preset.getName())) continue;
 	 			// A preset whose type is disabled in the configuration is skipped; a preset
 	 			// without a type skips this check.
 	 			if (preset.getTypeId() != null && !conf.isTypeEnabled(preset.getTypeId().intValue())) continue;

 	 			// Direct-signature presets also need a type, a role key for that type which the
 	 			// session holds, and, for restricted types, an active provider of that type.
 	 			if (ValueUtils.isTrue(preset.isDirectSignature()))
 	 			{
 	 				Long type = preset.getTypeId();
 	 				if (type == null) continue;

 	 				String role = ActionTypeRules.getTypeKey(type.intValue());
 	 				// && binds tighter than ||, so the last test is restricted and without a
 	 				// provider; an unrestricted type passes with the role alone. Example:
 	 				// restricted type 9 with provider ids {8} is skipped.
 	 				if (role == null || !session.hasPermission(role, settings, connection)
					||  ActionTypeRules.isRestricted(type.intValue()) &&  !allowedProviderTypeIds.contains(type.intValue())) continue;
 	 			}

 				Map<String, Object> p = new HashMap<>();
 	 			p.put("menuItemIndex", preset.getMenuItemIndex());
 	 			p.put("menuItemLabel", WorkflowPresetDao.translate(preset, preset.getLabel(), getLanguage()));
 	 			p.put("header", WorkflowPresetDao.translate(preset, preset.getHeader(), getLanguage()));
 	 			p.put("id", preset.getId());
 	 			p.put("directsig", preset.isDirectSignature());
 	 			// Keyed by the id's string form; LinkedHashMap keeps the DAO order for the menu.
 	 			result.put(preset.getId().toString(), p);
 	 		}
 		}

 		// Recorded after the build so the next call compares against the language these presets
 		// were translated in.
 		session.putAttribute(languageKey, getLanguage());
 		session.putAttribute(presetsKey, (Object) result);
 		return result;
 	}

 	/**
 	 * Loads the org's workflow configuration on first use and caches it in workflowConf; a thrown
 	 * error or a null result falls back to WorkflowConfLoader.loadDefaultConf for the same org.
 	 * Later calls on this page object never reload.
 	 */
 	protected WorkflowConf getWorkflowConf()
 	{
 		if (workflowConf == null)
 		{
			WorkflowConfLoader confLoader = new WorkflowConfLoader(settings, getUserData());
 			try
 			{
 				workflowConf = confLoader.loadConf(getOrgId(), connection);
 			}
 			catch (Exception e)
 			{
 				Log.error(e);
 			}

 			if (workflowConf == null) workflowConf = WorkflowConfLoader.loadDefaultConf(getOrgId());
 		}

 		return workflowConf;
 	}
}
