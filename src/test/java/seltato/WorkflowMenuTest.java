/*
 * Checks that the dashboard lookups return only the presets and contexts of org 1 that are linked
 * to a group of the user. User 7 belongs to "Signers" only. Presets reach a group through a direct
 * link, while contexts reach it through a generic group built on that user group. The test also
 * checks that the preset lookup splits presets by their direct-signature flag, and that contexts
 * come back ordered by their index.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.user.bo.UserRole;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/** The dashboard menu: a user sees the presets and contexts of the org linked to one of the user's groups. */
class WorkflowMenuTest {

    /**
     * Gives the class a database of its own, and the test opens its connection through it.
     */
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    /**
     * Stores a preset in org 1 and links it to a user group. The returned id was assigned by the
     * insert.
     */
    private static Long preset(String name, boolean direct, Long groupId, Connection con) throws Exception {
        WorkflowPreset preset = new WorkflowPreset();
        preset.setOrgId(1L);
        preset.setPresetName(name);
        preset.setDirectSignature(direct);
        new WorkflowPresetDao(null, null).insertPreset(preset, con);
        new PresetGroupLinker(null, null).addLink(preset.getId(), groupId, con);
        return preset.getId();
    }

    /**
     * Contexts are mapped to a generic group id, not to a user group id.
     */
    private static WorkflowContext context(String name, Long index, Long genericGroupId, Connection con) throws Exception {
        WorkflowContext context = new WorkflowContext();
        context.setOrgId(1L);
        context.setContextName(name);
        context.setContextIndex(index);
        new WorkflowContextDao(null, null).insert(context, con);
        new WflContextGrpsDao(null, null).createMapping(context.getId(), genericGroupId, con);
        return context;
    }

    @Test
    void menuShowsWhatTheUsersGroupsAreLinkedTo() throws Exception {
        try (Connection con = db.connect()) {
            UserGroupDao groups = new UserGroupDao(null, null);
            Long mine = groups.createGroup("Signers", 1L, con).getId();
            Long other = groups.createGroup("Others", 1L, con).getId();
            UserRole role = new UserRole();
            role.setUserGroupId(mine);
            // Only user 7 is made a member. User 8 belongs to no group, so the lookup for user 8
            // must come back empty.
            role.setUserIdId(7L);
            new UserGroupMemberManager(null, null).addMember(role, con);
            GenericUserGroupDao genericGroups = new GenericUserGroupDao(null, null);
            // Each generic group wraps one user group, and the context mappings below go through
            // these generic groups.
            Long mineGeneric = genericGroups.create(1L, mine, "Signers", 1L, con).getId();
            Long otherGeneric = genericGroups.create(1L, other, "Others", 1L, con).getId();

            Long workflow = preset("workflow", false, mine, con);
            Long direct = preset("direct", true, mine, con);
            preset("foreign", false, other, con);
            // "second" is inserted before "first", so the ordering asserted below comes from the
            // index and not from insertion. "hidden" has the lowest index, and it would sort first
            // if the group filter let it through.
            context("second", 2L, mineGeneric, con);
            context("first", 1L, mineGeneric, con);
            context("hidden", 0L, otherGeneric, con);

            WorkflowPresetDao presets = new WorkflowPresetDao(null, null);
            // The second argument selects by direct-signature flag: false yields only the
            // "workflow" preset, true only the "direct" one. The "foreign" preset belongs to the
            // other group and never appears.
            assertEquals(List.of(workflow), ids(presets.findPresets(7L, false, true, 1L, null, con)));
            assertEquals(List.of(direct), ids(presets.findPresets(7L, true, true, 1L, null, con)));
            assertTrue(presets.findPresets(8L, false, true, 1L, null, con).isEmpty());
            List<WorkflowContext> contexts = new WorkflowContextDao(null, null).findContexts(7L, 1L, null, con);
            // The keys compared here are the context names as they were set.
            assertEquals(List.of("first", "second"), contexts.stream().map(WorkflowContext::getKey).collect(Collectors.toList()));
        }
    }

    /**
     * Keeps the order of the lookup, so the list comparisons also check the order.
     */
    private static List<Long> ids(List<WorkflowPreset> presets) {
        return presets.stream().map(WorkflowPreset::getId).collect(Collectors.toList());
    }
}
