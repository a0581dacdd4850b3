package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.workflow.bo.WflPfStepSigner;

/** The external signer's link: its extern hash opens a session bound to that signer, with the signer process's subtasks. */
class ExternHashHolderTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();

	@BeforeAll
	static void createContext() throws Exception {
		RequestContext.setInstance(db.context());
	}

	@Test
	void externHashOfTheMailOpensTheSignersSession() throws Exception {
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(7L);
		signer.setPortfolioStepId(8L);
		signer.setEmail("extern@example.org");
		String hash;
		try (Connection con = db.connect()) {
			PortfolioStepSignerDao dao = new PortfolioStepSignerDao(RequestContext.getInstance(), null);
			dao.save(signer, con);
			hash = ExternHashHolder.createHash(signer, RequestContext.getInstance(), con);
			assertEquals(hash, ExternHashHolder.createHash(dao.findById(signer.getId(), con), RequestContext.getInstance(), con));
		}
		ExternHashHolder session = new ExternHashHolder("s1", hash, null, "agent", 1L);
		assertEquals(6, session.getSessionType());
		assertEquals(Long.valueOf(hash), session.getExternHash());
		assertEquals("extern@example.org", session.getEmail());
		assertEquals(7L, session.getPortfolioId());
		assertEquals(8L, session.getPortfolioStepId());

		long other = Long.parseLong(hash) ^ 1;
		assertEquals(404, assertThrows(RestException.class, () -> new ExternHashHolder("s2", String.valueOf(other), null, "agent", 1L)).getStatusCode());
		assertEquals(404, assertThrows(RestException.class, () -> new ExternHashHolder("s3", "Sign", null, "agent", 1L)).getStatusCode());

		session.addSubtask(new SubtaskState("Info"));
		session.addSubtask(new SubtaskState("Upload"));
		session.addSubtask(new SubtaskState("Sign"));
		SubtaskState info = new SubtaskState("Info");
		session.addSubtask(info);
		session.skipSubtask("Upload");
		assertEquals(2, session.getSubtasks().size());
		assertEquals(info, session.getFirstSubtask());
		assertTrue(session.isSubtaskSkipped("Upload"));
		assertTrue(session.isV2Subtask("V2_Sign"));
		assertFalse(session.isV2Subtask("V2_Upload"));
	}
}
