/*
 * Sets up one org with a Signers group, a generic group pointing at it, and a default preset whose
 * name is not a built-in one, then runs DefaultWorkflowPreset.checkAllOrgPresets. Afterwards the
 * org has exactly 19 default presets and the unknown one is gone. Action types and enabled flags
 * match, and only the expected presets get a group link. A later change to a default preset is
 * undone by checkOrgPresets without adding a second copy.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/** The start-up check of the default workflow presets. */
class DefaultPresetsTest {

    /**
     * Lists the org's presets that carry the default flag, using WorkflowPresetDao.findPresets
     * with an example.
     */
    private static List<WorkflowPreset> defaults(Long orgId, Connection con) throws Exception {
        WorkflowPreset pattern = new WorkflowPreset();
        pattern.setOrgId(orgId);
        pattern.setDefaultPreset(true);
        return new WorkflowPresetDao(null, null).findPresets(pattern, con);
    }

    /**
     * Finds a preset by name within one org; gives null when there is none.
     */
    private static WorkflowPreset named(String name, Long orgId, Connection con) throws Exception {
        return new WorkflowPresetDao(null, null).findByNameInOrg(name, orgId, con);
    }

    @Test
    void checkCreatesRestoresAndRemovesTheDefaultPresetsOfEveryOrg() throws Exception {
        // The database exists only for this test and is closed by try-with-resources together with
        // the connection.
        try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
            RequestContext ctx = new RequestContext(new ConfigProperties(new Properties()));
            RequestContext.setInstance(ctx);
            Org org = new Org();
            org.setShortName("presets");
            new OrgDao(ctx, null).insert(org, con);
            Long orgId = org.getId();
            ConfigScriptLine group = new ConfigScriptLine();
            group.setCommand("group Signers");
            ConfigScriptLine grant = new ConfigScriptLine();
            grant.setCommand("grant welroren Signers");
            // The two script lines create the Signers group and grant welroren to it, which gives
            // the check a group to link presets to.
            new ConfigScriptImporter(null).importScripts(List.of(group, grant), orgId, con);
            GenericUserGroup generic = new GenericUserGroup();
            generic.setReferenceId(new UserGroupDao(ctx, null).getIdByName("Signers", orgId, con));
            generic.setOrgId(orgId);
            // The generic group refers to Signers by the id looked up after the import.
            new GenericUserGroupDao(ctx, null).insert(generic, con);
            WorkflowPreset obsolete = new WorkflowPreset();
            obsolete.setOrgId(orgId);
            obsolete.setPresetName("NoLongerInCode");
            obsolete.setDefaultPreset(true);
            // This default preset matches none of the built-in names, so the check must remove it.
            new WorkflowPresetDao(ctx, null).insertPreset(obsolete, con);

            DefaultWorkflowPreset.checkAllOrgPresets(ctx, con);

            // The count is 19 built-in defaults, and the obsolete preset is not among them.
            assertEquals(19, defaults(orgId, con).size());
            assertNull(named("NoLongerInCode", orgId, con));
            WorkflowPreset advanced = named("89000002", orgId, con);
            assertEquals(3L, advanced.getActionTypeId());
            assertTrue(advanced.getEnabled());
            assertFalse(named("DefaultPresetOne", orgId, con).getEnabled());
            // Only presets that name data processes are linked to the group that holds them.
            WflPresetGrps link = new WflPresetGrps();
            link.setPresetId(advanced.getId());
            assertEquals(1, new PresetGroupLinker(ctx, null).findByExample(link, con).size());
            link.setPresetId(named("DefaultPresetOne", orgId, con).getId());
            assertTrue(new PresetGroupLinker(ctx, null).findByExample(link, con).isEmpty());

            // A changed default preset is set back to its values; no second copy is made.
            WorkflowPreset changed = new WorkflowPreset();
            changed.setActionTypeId(4L);
            WorkflowPreset match = new WorkflowPreset();
            match.setId(advanced.getId());
            // Sets action type 4 only on the row with this preset's id; the check below must put 3
            // back.
            new WorkflowPresetDao(ctx, null).updatePresets(changed, match, con);
            DefaultWorkflowPreset.checkOrgPresets(orgId, ctx, con);
            assertEquals(3L, named("89000002", orgId, con).getActionTypeId());
            assertEquals(19, defaults(orgId, con).size());
        }
    }
}
