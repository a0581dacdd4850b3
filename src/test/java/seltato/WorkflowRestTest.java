package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import welroren.forms.bo.FormInstance;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;

/**
 * The REST resources of the signature portal's workflows and of the signature providers: the
 * signature providers of the org (/rest/v1/SignatureProvider), and the portal resources, which
 * the signature portal licence switches on. Behind the licence the workflows resource
 * (SPWorkflow) refuses every call; the rules that its creation and start rest on are tried through
 * the checker, the action types, the form instances and the DAOs.
 */
class WorkflowRestTest {

	/** The headers with which the dashboard's scripts call the REST resources. */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	@Test
	void listsTheSoftSignUnitsOfTheOrgAndItsSealProvidersAsSignatureProvidersFilteredBySealOnly() throws Exception {
		TestServer server = TestServer.get();
		RemoteSigProv seal = new RemoteSigProv();
		RemoteSigProv signer = new RemoteSigProv();
		try (Connection con = server.db.connect()) {
			for (String holder : new String[] { "wrt-unit-a", "wrt-unit-b" }) {
				SoftSignUnit unit = new SoftSignUnit();
				unit.setOrgId(server.orgId);
				unit.setActive(Boolean.TRUE);
				unit.setSealOnly(Boolean.FALSE);
				unit.setAttribute("holderName", holder);
				new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con);
			}
			// a provider that seals (action type 17) and one that only signs
			seal.setDigSealSigAllowed(Boolean.TRUE);
			for (RemoteSigProv provider : new RemoteSigProv[] { seal, signer }) {
				provider.setAttribute("orgId", server.orgId);
				provider.setActive(Boolean.TRUE);
				provider.setRemSigProvTypeId(4L);
				provider.setQualSigAllowed(Boolean.TRUE);
				new RemoteSigProvDao(RequestContext.getInstance(), null).insert(provider, con);
			}
		}
		ConfigProperties config = RequestContext.getInstance().getConfig();
		config.set("remotesignature.enabled", "true");
		TestServer.Response all;
		try {
			all = server.call("GET", "/rest/v1/SignatureProvider", null, null, true, JSON);
		} finally {
			config.set("remotesignature.enabled", "false");
		}
		assertEquals(200, all.status(), all.body());
		assertTrue(all.body().contains("local-wrt-unit-a") && all.body().contains("local-wrt-unit-b"), all.body());
		assertTrue(all.body().contains("remote-" + seal.getId()) && !all.body().contains("remote-" + signer.getId()), all.body());
		assertFalse(all.body().contains("\"privatekey\""), all.body());
		TestServer.Response sealOnly = server.call("GET", "/rest/v1/SignatureProvider?sealonly=true", null, null, true, JSON);
		assertEquals(200, sealOnly.status(), sealOnly.body());
		assertFalse(sealOnly.body().contains("local-"), sealOnly.body());
		assertEquals(400, server.call("GET", "/rest/v1/SignatureProvider/1", null, null, true, JSON).status());
	}

	@Test
	void thePortalResourcesAreOffWithoutTheSignaturePortalLicence() throws Exception {
		TestServer server = TestServer.get();
		for (String path : new String[] { "SPWorkflowAction", "SPWorkflowContext", "SPWorkflowProtocolConfig",
				"SPWorkflowStepSignerPattern", "SPProcuration", "SPRevisionDocument/1", "SPEntity/1",
				"SPWorkflowPreset", "SPWorkflowPreset/1", "SPTemplate", "SPTemplate/1", "ui/SPTemplate", "ui/SignatureProcessStatus/Portfolio/1/SignatureProcess/1",
				// the pages of the portal's users and the participant search
				"ui/Dashboard", "ui/Dashboard/Signer", "ui/Dashboard?Creator", "ui/Dashboard?Templates", "ui/Dashboard?Trash", "ui/Dashboard?Unstarted",
				"ui/SignatureEditor/1", "ui/DirectSign/1", "ui/SignatureStatus/Portfolio/1/WorkflowStep/1", "ui/SignatureValidator",
				"SPSearch?searchterm=adm" }) {
			TestServer.Response answer = server.call("GET", "/rest/signatureportal/v1/" + path, null, null, true, JSON);
			assertEquals(403, answer.status(), path + ": " + answer.body());
			assertTrue(answer.body().contains("not enabled"), path + ": " + answer.body());
		}
	}

	@Test
	void theExternalSignersPagesAreRefusedWithoutTheLicenceAndLeadTheBrowserToTheStartPage() throws Exception {
		TestServer server = TestServer.get();
		for (String path : new String[] { "ui/SignaturePublic/wrt-hash", "ui/SignaturePublic/Info/ExternSecret/wrt-hash",
				"ui/SignaturePublic/Sign/ExternSecret/wrt-hash", "ui/SignatureValidatorPublic" }) {
			TestServer.Response json = server.call("GET", "/rest/signatureportal/v1/" + path, null, null, false, JSON);
			assertEquals(403, json.status(), path + ": " + json.body());
			assertTrue(json.body().contains("not enabled"), path + ": " + json.body());
			// a browser without a session is sent to the start page, not to the dashboard's error status
			TestServer.Response page = server.call("GET", "/rest/signatureportal/v1/" + path, null, null, false);
			assertEquals(403, page.status(), path);
			assertTrue(page.body().contains("url=/\""), path + ": " + page.body());
		}
		TestServer.Response internal = server.call("GET", "/rest/signatureportal/v1/ui/SignatureValidator", null, null, false);
		assertTrue(internal.body().contains("url=/?status=403"), internal.body());
	}

	@Test
	void aPortfolioIsLockedByItsUserUntilReleasedAndNotLockedOverAnotherUsersLock() throws Exception {
		TestServer server = TestServer.get();
		WorkflPortfolio portfolio = new WorkflPortfolio();
		portfolio.setName("wrt-lock");
		portfolio.setOrgId(server.orgId);
		// the status whose locks the dashboard checks in
		portfolio.setStatusId(7);
		WorkflPortfolio foreign = new WorkflPortfolio();
		foreign.setName("wrt-lock-foreign");
		foreign.setOrgId(server.orgId);
		foreign.setLockedByUserId(server.adminId + 1000);
		try (Connection con = server.db.connect()) {
			new PortfolioFinder(null, null).insert(portfolio, con);
			new PortfolioFinder(null, null).insert(foreign, con);
		}
		String path = "/rest/signatureportal/v1/PortfolioLock/Portfolio/" + portfolio.getId();
		TestServer.Response locked = server.call("PUT", path, null, null, true, JSON);
		assertEquals(200, locked.status(), locked.body());
		assertTrue(locked.body().contains("\"lockedbyuserid\":" + server.adminId), locked.body());
		TestServer.Response read = server.call("GET", path, null, null, true, JSON);
		assertTrue(read.body().contains("\"lockedbyuserid\":" + server.adminId), read.body());
		TestServer.Response released = server.call("DELETE", path, null, null, true, JSON);
		assertEquals(200, released.status(), released.body());
		assertFalse(released.body().contains("\"lockedbyuserid\":" + server.adminId), released.body());
		try (Connection con = server.db.connect()) {
			assertEquals(null, new PortfolioFinder(null, null).findPortfolio(portfolio.getId(), con).getLockedByUserId());
		}

		String foreignPath = "/rest/signatureportal/v1/PortfolioLock/Portfolio/" + foreign.getId();
		assertEquals(409, server.call("PUT", foreignPath + "?UpdateLock", null, null, true, JSON).status());
		assertEquals(404, server.call("PUT", "/rest/signatureportal/v1/PortfolioLock/Portfolio/999999", null, null, true, JSON).status());
		assertEquals(401, server.call("GET", path, null, null, false, JSON).status());

		// a user who locked it in the editor and goes on to another dashboard page checks it in
		try (Connection con = server.db.connect()) {
			SecPkiService secPki = new SecPkiService();
			secPki.createSecSignId("wrt-lock-user", server.orgId, null, true, null, false, null, true, null, con);
			welroren.mobile.bo.SecSignID user = secPki.findSecSignId("wrt-lock-user", server.orgId, true, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, "wrt-lock-secret", con);
			welroren.user.bo.UserRole role = new welroren.user.bo.UserRole();
			role.setUserGroupId(new UserGroupDao(null, null).getIdByName("SysAdmin", server.orgId, con));
			role.setUserIdId(user.getUserIdId());
			new UserGroupMemberManager(null, null).addMember(role, con);
		}
		String cookie = server.login("wrt-lock-user", "wrt-lock-secret");
		String page = server.call("GET", "/rest/signatureportal/v1/ui/SignatureValidator", null, null, false, "Cookie", cookie).body();
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("name=\"csrf-token\" content=\"([^\"]+)\"").matcher(page);
		assertTrue(token.find(), page);
		TestServer.Response editing = server.call("PUT", path, null, null, false, "Cookie", cookie, "X-CSRF-Token", token.group(1), JSON[0], JSON[1],
				JSON[2], JSON[3]);
		assertEquals(200, editing.status(), editing.body());
		try (Connection con = server.db.connect()) {
			assertTrue(new PortfolioFinder(null, null).findPortfolio(portfolio.getId(), con).getLockedByUserId() != null);
		}
		assertEquals(200, server.call("GET", "/rest/v1/UserGroup", null, null, false, "Cookie", cookie).status());
		try (Connection con = server.db.connect()) {
			assertEquals(null, new PortfolioFinder(null, null).findPortfolio(portfolio.getId(), con).getLockedByUserId());
		}
	}

	@Test
	void theWorkflowResourceRefusesEveryCallWithoutTheSignaturePortalLicenceAndStoresNothing() throws Exception {
		TestServer server = TestServer.get();
		long before;
		try (Connection con = server.db.connect()) {
			before = new PortfolioFinder(null, null).countByExample(new WorkflPortfolio(), con);
		}
		String create = "{\"portfolioname\":\"wrt-refused\",\"steps\":[{\"signers\":[{\"signer_type\":\"user\",\"name\":\"admin\"}]}]}";
		String[][] calls = { { "GET", "SPWorkflow" }, { "GET", "SPWorkflow/1" }, { "POST", "SPWorkflow" }, { "POST", "SPWorkflow/Start" },
				{ "DELETE", "SPWorkflow/1" } };
		for (String[] call : calls) {
			boolean post = call[0].equals("POST");
			TestServer.Response answer = server.call(call[0], "/rest/signatureportal/v1/" + call[1], post ? "application/json" : null,
					post ? create : null, true, JSON);
			assertEquals(403, answer.status(), call[0] + " " + call[1] + ": " + answer.body());
			assertTrue(answer.body().contains("not enabled"), call[0] + " " + call[1] + ": " + answer.body());
		}
		try (Connection con = server.db.connect()) {
			assertEquals(before, new PortfolioFinder(null, null).countByExample(new WorkflPortfolio(), con));
		}
	}

	@Test
	void theCheckOfAnUnstartedPortfolioNamesWhatStandsInTheWayOfItsStart() {
		WorkflPortfolio portfolio = new WorkflPortfolio();
		portfolio.setMinNumOfDocs(3);
		portfolio.setMaxNumOfDocs(2);
		portfolio.setSealDocsAtEnd(Boolean.TRUE);
		WorkflowConf conf = new WorkflowConf();
		List<String> notices = new PortfolioChecker(conf, null).check(portfolio);
		assertEquals(3, notices.size(), notices.toString());
		assertTrue(notices.get(1).contains("at least 3") && notices.get(1).contains("at most 2"), notices.toString());

		portfolio.setName("wrt-checked");
		portfolio.setMaxNumOfDocs(0);
		conf.setSealConfig(1L);
		assertEquals(List.of(), new PortfolioChecker(conf, null).check(portfolio));
	}

	@Test
	void aSignerTwiceInAPortfolioCountsAsTheSameActionForEverySignatureTypeButNotForATimeStamp() {
		assertArrayEquals(ActionTypeRules.getActionIds(3), ActionTypeRules.getActionIds(9));
		assertArrayEquals(new int[] { 19 }, ActionTypeRules.getActionIds(19));
		assertFalse(java.util.Arrays.equals(ActionTypeRules.getActionIds(3), ActionTypeRules.getActionIds(19)));
	}

	@Test
	void aFilledFormIsRenderedAsAPdfInTheOrderOfItsDefinitionAndLinkedToItsDocument() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			WorkflDocTmplt template = new WorkflDocTmplt();
			template.setFormId(4711L);
			template.setFormDefinition("{\"formId\":4711,\"title\":\"wrt-form\",\"fields\":[{\"name\":\"born\",\"label\":\"Born\",\"type\":\"date\"},"
					+ "{\"name\":\"who\",\"label\":\"Name\"}]}");
			new WorkflowDocTmpltService(null, null).insert(template, con);
			FormInstanceDao forms = new FormInstanceDao(null, null);
			Map<String, Object> filled = Map.of("4711", Map.of("who", "Alice", "born", "1990-05-17"));
			FormInstance instance = forms.createFromDefinition(template.getFormDefinition(), filled, con);

			FormRendering rendering = forms.render(forms.findById(instance.getId(), con), null, null, new FormService(null, null), null, con);
			assertEquals("Born", rendering.getFields().get(0)[0]);
			assertEquals("Alice", rendering.getFields().get(1)[1]);
			try (PDDocument pdf = Loader.loadPDF(FormInstanceDao.toPdf(rendering).toByteArray())) {
				String text = new PDFTextStripper().getText(pdf);
				assertTrue(text.contains("wrt-form") && text.contains("Born: 17.05.1990") && text.contains("Name: Alice"), text);
			}
			assertThrows(PdfException.class, () -> FormInstanceDao.toPdf(new FormRendering(1L, "empty")));

			FormInstance copy = forms.copyInstance(instance.getId(), con);
			assertNotEquals(instance.getId(), copy.getId());
			assertEquals(instance.getFormValues(), copy.getFormValues());

			WorkflDocument document = new WorkflDocument();
			document.setFileName("wrt-form.pdf");
			WorkflDocumentDao documents = new WorkflDocumentDao(null, null);
			documents.insert(document, con);
			documents.setFormInstance(document.getId(), copy.getId(), con);
			assertEquals(copy.getId(), documents.findById(document.getId(), con).getFormInstanceId());
			assertThrows(ServiceException.class, () -> documents.setFormInstance(-1L, copy.getId(), con));
		}
	}

	@Test
	void aTemplateDocumentIsTakenForAPdfOnlyWorkflowByItsFirstBytes() throws Exception {
		WorkflDocTmplt template = new WorkflDocTmplt();
		template.setContent("%PDF-1.7 wrt".getBytes(StandardCharsets.US_ASCII));
		byte[] head = WorkflDocumentDao.readFirstBytes(template, 10);
		assertEquals(10, head.length);
		assertTrue(StringUtils.isPdf(head));
		template.setContent("PK\u0003\u0004 not a pdf".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(StringUtils.isPdf(WorkflDocumentDao.readFirstBytes(template, 10)));
	}

	@Test
	void aCopiedStepTakesTheRequestedActionAndProcurationOnlyWhereTheyExist() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			WorkflowActionDao actions = new WorkflowActionDao(null, null);
			assertEquals(Long.valueOf(5L), actions.resolveActionOption(5L, null, con));
			assertThrows(ServiceException.class, () -> actions.resolveActionOption(5L, -1L, con));

			WflProcurePttrn pattern = new WflProcurePttrn();
			pattern.setShortName("wrt-ppa");
			pattern.setOrgId(server.orgId);
			ProcurePatternDao patterns = new ProcurePatternDao(null, null);
			patterns.insert(pattern, con);
			assertEquals(pattern.getId(), patterns.findByName("wrt-ppa", server.orgId, con).getId());
			assertThrows(ServiceException.class, () -> patterns.findByName("wrt-ppa", server.orgId + 1000, con));
		}
	}

	@Test
	void aTemplateOfTheTemplateResourceIsFoundByNameInItsOrgAndDeletedThereOnly() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			UserId admin = new UserId();
			admin.setId(server.adminId);
			DaoSettings settings = new DaoSettings() { };
			settings.setCurrentUser(admin);
			WorkflowDao dao = new WorkflowDao(null, settings);
			Workflow template = new Workflow();
			template.setName("wrt-template");
			// stored as the template resource (SPTemplate) stores a new one, found as the workflows resource (SPWorkflow) finds it
			template.setOrgId(server.orgId);
			template.setTemplate(Boolean.TRUE);
			template.setStarted(Boolean.FALSE);
			template.setFinished(Boolean.FALSE);
			dao.insert(template, con);
			assertEquals(1, dao.findTemplatesByName("wrt-template", Boolean.TRUE, server.orgId, con).size());
			assertEquals(0, dao.findTemplatesByName("wrt-template", Boolean.TRUE, server.orgId + 1000, con).size());

			dao.markDeleted(template.getId(), server.orgId + 1000, con);
			assertEquals(1, dao.findTemplatesByName("wrt-template", Boolean.TRUE, server.orgId, con).size());
			dao.markDeleted(template.getId(), server.orgId, con);
			assertEquals(0, dao.findTemplatesByName("wrt-template", Boolean.TRUE, server.orgId, con).size());
			assertTrue(dao.findById(template.getId(), con).getName().startsWith("deleted@"));
		}
	}

	@Test
	void theTemplatesAUserMayUseAreThoseGrantedToTheUserOrToTheUsersGroups() throws Exception {
		TestServer server = TestServer.get();
		RequestContext ctx = RequestContext.getInstance();
		try (Connection con = server.db.connect()) {
			SecPkiService secPki = new SecPkiService();
			secPki.createSecSignId("wrt-access-user", server.orgId, null, true, null, false, null, true, null, con);
			welroren.mobile.bo.SecSignID user = secPki.findSecSignId("wrt-access-user", server.orgId, true, con);
			Long groupId = new UserGroupDao(ctx, null).createGroup("wrt-access-group", server.orgId, con).getId();
			welroren.user.bo.UserRole role = new welroren.user.bo.UserRole();
			role.setUserGroupId(groupId);
			role.setUserIdId(user.getUserIdId());
			new UserGroupMemberManager(ctx, null).addMember(role, con);

			Long mine = grantedTemplate("wrt-access-mine", user.getUserIdId(), null, con);
			Long byGroup = grantedTemplate("wrt-access-group", null, groupId, con);
			grantedTemplate("wrt-access-foreign", user.getUserIdId() + 1000, null, con);

			AbstractServerSession session = new ServerSessionVariant(user.getUserIdId(), ctx, con, server.orgId);
			List<Long> found = WorkflowTemplateLoader.loadTemplatesForAccess(user, session, server.orgId, ctx, null, con).stream()
					.filter(t -> t.getName().startsWith("wrt-access")).map(Workflow::getId).sorted().toList();
			assertEquals(List.of(mine, byGroup), found);
		}
	}

	/** A usable template of the org (the loader's callers pass the org ID as its document ID), granted to the user or group. */
	private static Long grantedTemplate(String name, Long userId, Long groupId, Connection con) throws Exception {
		Workflow template = new Workflow();
		template.setName(name);
		template.setOrgId(TestServer.get().orgId);
		template.setTemplate(Boolean.TRUE);
		template.setPersonal(Boolean.FALSE);
		template.setDisabled(Boolean.FALSE);
		new WorkflowDao(null, null).insert(template, con);
		welroren.workflow.bo.WorkflAccess access = new welroren.workflow.bo.WorkflAccess();
		access.setWorkflowId(template.getId());
		access.setUserId(userId);
		access.setUserGroupId(groupId);
		new WorkflowAttributeDao(null, null).insert(access, con);
		return template.getId();
	}

	@Test
	void theStartFindsThePlaceholdersOfAPortfolioAndTheSignersAssignedToThem() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			WorkflPortfolio portfolio = new WorkflPortfolio();
			portfolio.setName("wrt-placeholders");
			new PortfolioFinder(null, null).insert(portfolio, con);
			PortfolioStepSignerDao signers = new PortfolioStepSignerDao(null, null);
			WflPfStepSigner placeholder = signer(portfolio.getId(), 4, null);
			signers.insert(placeholder, con);
			signers.insert(signer(portfolio.getId(), 3, placeholder.getId()), con);
			signers.insert(signer(portfolio.getId(), 1, null), con);

			List<WflPfStepSigner> placeholders = signers.findPlaceholders(portfolio.getId(), con);
			assertEquals(1, placeholders.size());
			assertEquals(placeholder.getId(), placeholders.get(0).getId());
			assertEquals(1, signers.findByPortfolio(portfolio.getId(), con).stream()
					.filter(s -> s.getSignerType() != 4 && placeholder.getId().equals(s.getPlaceholderId())).count());
		}
	}

	private static WflPfStepSigner signer(Long portfolioId, int type, Long placeholderId) {
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolioId);
		signer.setSignerType(type);
		signer.setSignerName("wrt-signer-" + type);
		signer.setPlaceholderId(placeholderId);
		return signer;
	}
}
