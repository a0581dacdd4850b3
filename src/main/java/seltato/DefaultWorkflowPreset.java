package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Bean that defines a default workflow preset.
 */
public abstract class DefaultWorkflowPreset {

  /**
   * The workflow preset name.
   */
  private String presetName;

  /**
   * The workflow preset display name.
   */
  private String displayName;

  /**
   * The workflow preset description.
   */
  private String description;

  /**
   * The extra info for the workflow preset.
   */
  private String extraInfo;

  /**
   * Cache to store the data process rights of all relevant user groups.
   */
  private static HashMap<Long, HashMap<String, Entity>> orgRightCache = new HashMap<Long, HashMap<String, Entity>>();

  /**
   * Cache for data process entities.
   */
  private static Map<String, Entity> dataProcessCache = new HashMap<>();

  /**
   * Creates the list of default presets.
   */
  private static Collection<DefaultWorkflowPreset> createPresetList() {
    // Every entry here is one default preset. removeObsoletePresets deletes any stored default
    // preset whose name matches none of these, so dropping an entry removes that preset from all
    // orgs on the next full check. A new list of new instances is built on each call.
    return Arrays.asList(new DefaultPresetOne(),
                         new DefaultPresetTwo(),
                         new AdvancedSignatureWorkflowPreset(),
    		                 new DefaultPresetFour(),
    		                 new DefaultPresetFive(),
                         new DefaultPresetSix(),
                         new AdvancedRemoteSignatureWorkflowPreset(),
                         new DefaultPresetEight(),
                         new DefaultPresetNine(),
                         new DefaultPresetTen(),
                         new DefaultPresetEleven(),
                         new DefaultPresetTwelve(),
                         new DefaultPresetThirteen(),
                         new DefaultPresetFourteen(),
                         new DefaultPresetFifteen(),
                         new DefaultPresetSixteen(),
                         new DefaultPresetSeventeen(),
                         new DefaultPresetEighteen(),
                         new DefaultPresetNineteen()
    );
  }

  /**
   * Checks if the presets do exist and updates them if needed for all orgs in the database.
   *
   * @param requestContext_ The context to be used.
   * @param connection_ Connection to be used for the query.
   * @throws ServiceException Thrown if a default preset cannot be created or updated.
   * @throws SQLException Thrown if the SQL database cannot be accessed successfully.
   */
  public static void checkAllOrgPresets(RequestContext requestContext_, Connection connection_) throws SQLException, ServiceException {
    // A null or empty ID array ends the run here with only a log entry, so obsolete presets are
    // not removed either.
    OrgDao orgDao = new OrgDao(requestContext_, null);
    Long[] orgIds = orgDao.getAllOrgIds(connection_);
    if ((orgIds == null) || (orgIds.length < 1)) {
      Log.info("Cannot check default workflow presets because no Org exists");
      return;
    }

    UserGroupDao userGroupDao = new UserGroupDao(requestContext_, null);
    WorkflowConfLoader workflowConfLoader = new WorkflowConfLoader(requestContext_, null);

    // One list serves both the removal step and every org, so it is built once.
    Collection<DefaultWorkflowPreset> presetDefinitions = createPresetList();

    //Delete presets that are not present in code anymore
    removeObsoletePresets(presetDefinitions, requestContext_, connection_);

    // Removal runs before this loop and across all orgs, so presets deleted there are never seen
    // by findPreset inside the loop. orgRightCache keeps its per-org entries for the whole loop
    // and is cleared only once the loop ends without an exception.
    for (Long orgId : orgIds) {
      Log.debug("Check workflow presets for Org " + orgId);
      long startTime = System.currentTimeMillis();

      // User groups and the workflow configuration are loaded once per org and shared by all
      // presets. User groups are used only when a preset has to be created.
      List<UserGroup> userGroups = userGroupDao.getUserGroups(orgId, false, connection_);
      WorkflowConf workflowConf = workflowConfLoader.loadWorkflowConf(orgId, connection_);

      for (DefaultWorkflowPreset presetDefinition : presetDefinitions) {
        checkPreset(presetDefinition, orgId, userGroups, workflowConf, requestContext_, connection_);
      }

      Log.debug("Workflow preset check for Org " + orgId + " took " + (System.currentTimeMillis() - startTime) + "ms.");
    }
    
    //Clear the user group cache to get rid of unused entries after the loop over all Orgs
    orgRightCache.clear();
  }

  /**
   * Checks that the default workflow presets do exist and adapt them to the corresponding settings if needed for a given org
   *
   * @param orgId_          The ID of the organization to check.
   * @param requestContext_ The context to be used.
   * @param connection_     Connection to be used for the query.
   * @throws SQLException     Thrown if the SQL database cannot be accessed successfully.
   * @throws ServiceException Thrown if a default preset cannot be created or updated.
   */
  public static void checkOrgPresets(Long orgId_, RequestContext requestContext_, Connection connection_) throws SQLException, ServiceException {
    // Only null is rejected. Unlike checkAllOrgPresets, this path does not remove obsolete
    // presets.
    if (orgId_ == null) {
      Log.info("Cannot check default workflow presets because no Org exists");
      return;
    }

    UserGroupDao userGroupDao = new UserGroupDao(requestContext_, null);
    WorkflowConfLoader workflowConfLoader = new WorkflowConfLoader(requestContext_, null);

    List<UserGroup> userGroups = userGroupDao.getUserGroups(orgId_, false, connection_);
    WorkflowConf workflowConf = workflowConfLoader.loadWorkflowConf(orgId_, connection_);
    for (DefaultWorkflowPreset presetDefinition : createPresetList()) {
      checkPreset(presetDefinition, orgId_, userGroups, workflowConf, requestContext_, connection_);
    }

    //Clear the user group cache to get rid of unused entries
    orgRightCache.clear();
  }

  /**
   * Checks whether the given preset that corresponds to the given preset definition exists for the given organization and
   * creates/updates the preset in this case.
   */
  private static void checkPreset(DefaultWorkflowPreset presetDefinition_, Long orgId_, List<UserGroup> userGroups_, WorkflowConf workflowConf_,
                                  RequestContext requestContext_, Connection connection_) throws ServiceException, SQLException {
    // If findPreset returns null the preset is created. Otherwise the existing one is compared and
    // possibly updated. Group links are set only on creation.
    WorkflowPreset preset = presetDefinition_.findPreset(orgId_, requestContext_, connection_);
    if (preset == null) { // the preset does not exist yet
      Log.info("Default workflow preset with name '" + presetDefinition_.displayName + "' does not exists in Org with ID '" + orgId_ + "'.");

      // create default workflow preset
      presetDefinition_.createPreset(orgId_, userGroups_, workflowConf_, requestContext_, connection_);
    }
    else {
      Log.info("Default workflow preset with name '" + presetDefinition_.displayName + "' exists in Org with ID '" + orgId_ + "'. Updating to new default values if needed.");

      presetDefinition_.updatePreset(preset, orgId_, workflowConf_, requestContext_, connection_);
    }
  }

  /**
   * Creates a {@link DefaultWorkflowPreset} with the given values.
   *
   * @param presetName_ The preset name.
   * @param displayName_ The preset display name.
   * @param description_ The preset description.
   * @param extraInfo_ The extra info for the preset.
   */
  protected DefaultWorkflowPreset(String presetName_, String displayName_, String description_, String extraInfo_) {
    super();
    displayName = presetName_;
    presetName = displayName_;
    description = description_;
    extraInfo = extraInfo_;
  }

  /**
   * The default values preset bits and other settings that depend on them have to be defined in this method.
   *
   * @param defaultValues_ The default settings.
   * @param preset_        The preset to create.
   * @param forUpate_      Indicates that the current {@link DefaultWorkflowPreset} is about to update a preset in
   *                       database in contrast to creating a new one. This parameter will be used to show whether some
   *                       data was loaded from the existing preset or new default data was set.
   */
  public abstract void applySettings(WorkflowConf defaultValues_, WorkflowPreset preset_, boolean forUpate_);

  /**
   * Returns a list of names of data processes that need to be accessible to the user group for it to be usable as
   * sender or receiver in the preset. Can be overwritten to use an individual group of data processes instead of the
   * default ones.
   *
   * @return the data process names.
   */
  public List<String> getDataProcessNames() {
    // The empty default makes createPreset return right after the insert, so no group gets linked.
    // Subclasses override this to enable linking.
    return Collections.emptyList();
  }

  /**
   * Finds an existing preset which has the same name as this default preset.
   *
   * @param orgId_ The ID of the organization the preset would be located in.
   * @param requestContext_ The context to use.
   * @param connection_ The connection to use.
   * @return the found preset or null if no preset exists.
   * @throws SQLException if an error occurs while executing the DB statement.
   */
  public WorkflowPreset findPreset(Long orgId_, RequestContext requestContext_, Connection connection_) throws SQLException {
    // The dummy carries the search values: org, name and the default flag.
    WorkflowPreset dummy = new WorkflowPreset();
    dummy.setOrgId(orgId_);
    dummy.setName(presetName);
    dummy.setDefaultPreset(true);

    WorkflowPresetDao workflowPresetDao = new WorkflowPresetDao(requestContext_, null);
    List<WorkflowPreset> presets = workflowPresetDao.findPresets(dummy, connection_);
    // If several presets match, only the first is used. An empty result gives null.
    return (presets.isEmpty()) ? null : presets.get(0);
  }

  /**
   * Creates a preset with the given default values and settings.
   *
   * @param orgId_ The ID of the organization to create the preset in.
   * @param userGroups_ All of the user groups that are part of the given Org.
   * @param defaultValues_ Default values for bits and other settings that depend on values of a {@link WorkflowConf}.
   * @param requestContext_ The context to be used.
   * @param connection_ Connection to be used for the query.
   * @throws SQLException     Thrown if the SQL database cannot be accessed successfully.
   * @throws ServiceException Thrown if the preset cannot be inserted or a data process right cannot be checked.
   */
  private final void createPreset(final Long orgId_, final List<UserGroup> userGroups_, final WorkflowConf defaultValues_,
                                  RequestContext requestContext_, Connection connection_) throws ServiceException, SQLException {
    Log.info("Creating default workflow preset with name '" + displayName + "' in Org with ID '" + orgId_ + "'");
    // false marks a fresh build, so applySettings sees no data loaded from an existing preset.
    WorkflowPreset preset = buildPreset(orgId_, defaultValues_, false);
    WorkflowPresetDao workflowPresetDao = new WorkflowPresetDao(requestContext_, null);
    try {
      // Linking below reads preset.getId(), so the insert has to come first.
      workflowPresetDao.insertPreset(preset, connection_);
    }
    catch (DatabaseException e) {
      // Only DatabaseException is wrapped. SQLException passes through unchanged.
      throw new ServiceException("Cannot insert new default workflow preset: " + e.getMessage(), e);
    }

    List<String> dataProcessNames = getDataProcessNames();
    // Both early returns leave the inserted preset in place, linked to no group.
    if(CollectionHelpers.isEmpty(dataProcessNames)) {
      return; // without names we cannot check the groups
    }
    if(CollectionHelpers.isEmpty(userGroups_)) {
      return; // without groups we cannot assign the preset to any group
    }

    // One entity cache per org, shared by all presets of that org, so rights already looked up for
    // a group are reused.
    HashMap<String, Entity> entitiesCache = orgRightCache.computeIfAbsent(orgId_, id -> new HashMap<String, Entity>());
    /*
     * As we need to access several Daos multiple times, we create them once here
     * and then use them for all iterations.
     */
    DataProcessLoader dataProcessLoader = new DataProcessLoader(requestContext_, null);
    UserGroupDao userGroupDao = new UserGroupDao(requestContext_, null);
    GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(requestContext_, null);
    PresetGroupLinker presetGroupLinker = new PresetGroupLinker(requestContext_, null);

    // A group qualifies only if every named data process is accessible. The first missing right
    // stops the inner loop, and a DatabaseException aborts the whole creation.
    for (UserGroup group : userGroups_) {
      boolean allAccessible = true;
      for (String dataProcessName : dataProcessNames) {
        try {
          // dataProcessCache is static and shared across orgs and calls, and the shown code never
          // clears it.
          DataProcess dataProcess = dataProcessLoader.loadDataProcess(dataProcessName, dataProcessCache, connection_);
          allAccessible = userGroupDao.hasDataProcessRight(group, dataProcess, null, entitiesCache, connection_);
          if (!allAccessible)
            break;
        }
        catch (DatabaseException e) {
          throw new ServiceException("Cannot check data process right '" + dataProcessName + "' for default workflow preset '" + displayName + "' for org with ID '" + orgId_ + "': " + e.getMessage(), e);
        }
      }
      if (allAccessible) {  //Whether the group contains all data processes
        // A group with no generic user group counterpart is skipped without a log entry.
        GenericUserGroup genericUserGroup = genericUserGroupDao.findGenericUserGroup(null, group.getId(), orgId_, connection_);
        if (genericUserGroup != null) {
          presetGroupLinker.addLink(preset.getId(), genericUserGroup.getId(), connection_);
        }
      }
    }
  }

  /**
   * Creates the preset object containing the default values for then preset.
   *
   * @param orgId_ The ID of the organization to create the preset in.
   * @param defaultValues_ Default values for bits and other settings that depend on values of a {@link WorkflowConf}.
   * @param forUpate_ Indicates that the current {@link DefaultWorkflowPreset} is about to update a preset in database in contrast to
   *          creating a new one. This parameter will be used to show whether some data was loaded from the existing
   *          preset or new default data was set.
   * @return the created preset with default values.
   */
  private final WorkflowPreset buildPreset(final Long orgId_, final WorkflowConf defaultValues_, boolean forUpate_) {
    // Every flag starts as FALSE and the connection timeout as 0. applySettings runs last so
    // subclasses can override any of these.
    WorkflowPreset preset = new WorkflowPreset();
    preset.setOrgId(orgId_);
    preset.setDefaultPreset(true);
    preset.setName(presetName);
    preset.setDescription(description);
    preset.setArchive(Boolean.FALSE);
    preset.setExtraInfo(extraInfo);
    preset.setCheckConnectionTimeout(0l);
    preset.setCheckSignatures(Boolean.FALSE);
    preset.setCheckTimestamps(Boolean.FALSE);
    preset.setCleanUpDeletedDocuments(Boolean.FALSE);
    preset.setCleanUpDeletedRevocationInfos(Boolean.FALSE);
    preset.setCleanUpInWorkflow(Boolean.FALSE);
    preset.setCleanUpOnFinish(Boolean.FALSE);
    preset.setCleanUpOnRevert(Boolean.FALSE);
    preset.setExpertMode(Boolean.FALSE);
    preset.setHideProcessIds(Boolean.FALSE);
    preset.setNotification(Boolean.FALSE);
    preset.setReservation(Boolean.FALSE);
    preset.setCanCreatePortfolio(Boolean.FALSE);
    preset.setCanDeletePortfolio(Boolean.FALSE);
    preset.setCanEditPortfolio(Boolean.FALSE);
    preset.setCanEditReceivers(Boolean.FALSE);
    preset.setCanEditSender(Boolean.FALSE);
    preset.setCanMoveReceiverFront(Boolean.FALSE);
    preset.setCanMoveReceiverBack(Boolean.FALSE);
    preset.setCanSkipPortfolios(Boolean.FALSE);
    preset.setCanStartParallelWorkflowSteps(Boolean.FALSE);
    preset.setCentral(Boolean.FALSE);
    applySettings(defaultValues_, preset, forUpate_);
    return preset;
  }

  /**
   * Updates the corresponding preset that already exists in the database with the new default settings if they have been changed.
   */
  private final void updatePreset(WorkflowPreset existingPreset_, Long orgId_, WorkflowConf defaultValues_,
                                  RequestContext requestContext_, Connection connection_) throws ServiceException, SQLException {
    // The complete default preset is rebuilt and compared with the stored one. The database is
    // written only when hasChanged reports a difference. Group links are never touched here.
    WorkflowPreset preset = buildPreset(orgId_, defaultValues_, true);
    WorkflowPresetDao workflowPresetDao = new WorkflowPresetDao(requestContext_, null);
    if (WorkflowPresetDao.hasChanged(preset, existingPreset_)) { // if the settings for the existing preset have changed -> update
      Log.info("Updating default workflow preset '" + displayName + "' in Org with ID '" + orgId_ + "'.");

      // updateValues holds only the existing ID, while preset holds the new values.
      WorkflowPreset updateValues = new WorkflowPreset();
      updateValues.setId(existingPreset_.getId());

      try {
        workflowPresetDao.updatePresets(preset, updateValues, connection_);
      }
      catch (DatabaseException e) {
        throw new ServiceException("Cannot update default workflow preset: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Deletes all presets that do not have a corresponding DefaultWorkflowPreset in code.
   * @param presetDefinitions_ All of the DefaultWorkflowPresets that were created in code.
   * @param requestContext_ Context to use.
   * @param connection_ Connection to use.
   * @throws SQLException if the db cannot be accessed.
   * @throws ServiceException if an error occurred.
   */
  private static void removeObsoletePresets(Collection<DefaultWorkflowPreset> presetDefinitions_,
                                            RequestContext requestContext_, Connection connection_) throws SQLException, ServiceException {
    //Get all the currently existing default presets
    WorkflowPresetDao workflowPresetDao = new WorkflowPresetDao(requestContext_, null);
    // No org ID is set, so default presets of every org are fetched. Names are compared with
    // exact, case-sensitive equals.
    WorkflowPreset dummy = new WorkflowPreset();
    dummy.setDefaultPreset(true);
    List<WorkflowPreset> presets = workflowPresetDao.findPresets(dummy, connection_);

    //Find presets to be removed
    for (WorkflowPreset preset : presets) {
      boolean isValid = false;
      for (DefaultWorkflowPreset presetDefinition : presetDefinitions_) {
        if (preset.getName().equals(presetDefinition.presetName)) {
          isValid = true;
          break;
        }
      }
      if (!isValid) {
        Log.info("Deleting default preset with name '" + preset.getName() + "' and ID '" + preset.getId() + "' as it doesn't exist in code anymore.");
        workflowPresetDao.deletePreset(preset.getId(), connection_);
      }
    }
  }
}
