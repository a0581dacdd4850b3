/*
 * Looks up, builds and deletes workflow metadata types scoped to an org. Queries set the org id
 * plus other fields on a WflMetaDataType template for findByExample, while getMetaDataTypeById
 * loads by key and then rejects a type whose org differs from the caller's. deleteMetaDataType
 * reuses that org check, clears references to the type in WorkflPfMetaData, deletes the type and
 * expects exactly one deleted row. getMetaDataTypesByIds takes a single id through
 * getMetaDataTypeById and several ids through an IN-pattern query, returning the results keyed by
 * id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

public class WflMetaDataTypeDao extends AbstractDao<WflMetaDataType>
{
	/**
	 * Builds an unsaved type that uses the string data type and sort order 0, with the enabled and
	 * all three for-location, signing and filing flags false; only the short name and org id come
	 * from the caller, and both are required.
	 */
	public static WflMetaDataType createDefaultMetaDataType(String shortname, Long orgId) throws ServiceException
	{
		if (StringUtils.isNullOrEmpty(shortname))
		{
			throw new ServiceException("Cannot create a default metadata type object. Shortname is null or empty.");
		}
		if (orgId == null)
		{
			throw new ServiceException("Cannot create a default metadata type object. OrgId is null.");
		}
		WflMetaDataType metaDataType = new WflMetaDataType();
		metaDataType.setOrgId(orgId);
		metaDataType.setShortName(shortname);
		metaDataType.setCreationDate(new Date());
		metaDataType.setSortOrder(0);
		metaDataType.setDataType(DataTypeHandler.TYPE_STRING);
		metaDataType.setEnabled(false);
		metaDataType.setForLocation(false);
		metaDataType.setForSigning(false);
		metaDataType.setForFiling(false);
		return metaDataType;
	}

	public WflMetaDataTypeDao(RequestContext rc, DaoSettings daoSettings)
	{
		super(rc, daoSettings);
	}

	@Override
	protected WflMetaDataType create()
	{
		return new WflMetaDataType();
	}

	@NotNull
	public List<WflMetaDataType> getMetaDataTypesByOrgId(Long currentOrgId, Connection connection) throws SQLException
	{
		Objects.requireNonNull(currentOrgId, "Cannot get list of metadata types. OrgId is null.");
		WflMetaDataType qbe = new WflMetaDataType();
		qbe.setOrgId(currentOrgId);
		return findByExample(qbe, connection);
	}

	/**
	 * Resolves the location name through LocationLookup and matches only enabled types of the org
	 * at that location; a location id that comes back null throws NullPointerException.
	 */
	public List<WflMetaDataType> getMetaDataTypesByLocation(String location, Long currentOrgId, Connection connection)
			throws SQLException, ServiceException
	{
		Objects.requireNonNull(currentOrgId, "Cannot get list of metadata types for location. OrgId is null.");
		Objects.requireNonNull(location, "Cannot get list of metadata types for location. Location name is null.");
		Long locationId = LocationLookup.getLocationId(location);
		Objects.requireNonNull(locationId, "Cannot get list of metadata types for location. Found location ID is null.");
		WflMetaDataType qbe = new WflMetaDataType();
		qbe.setOrgId(currentOrgId);
		qbe.setEnabled(true);
		qbe.setLocationId(locationId);
		return findByExample(qbe, connection);
	}

	public WflMetaDataType getMetaDataTypeById(Long id, Long currentOrgId, Connection connection)
			throws SQLException, ServiceException
	{
		Objects.requireNonNull(id, "Cannot get of metadata type for ID. ID is null.");
		WflMetaDataType type = findById(id, connection);
		// A type owned by another org is an error, not a miss; a missing row passes through as
		// null.
		if (type != null && !BooleanUtils.areEqual(type.getOrgId(), currentOrgId))
		{
			throw new ServiceException("The workflow metadata type with ID '" + id + "' belongs to a different org.");
		}
		return type;
	}

	/**
	 * Returns the first matching row, or null when none; any further matches with the same short
	 * name are ignored.
	 */
	public WflMetaDataType getMetaDataTypeByShortName(String shortName, Long currentOrgId, Connection connection)
			throws SQLException
	{
		Objects.requireNonNull(shortName, "Cannot get of metadata type for ID. ID is null.");
		WflMetaDataType qbe = new WflMetaDataType();
		qbe.setOrgId(currentOrgId);
		qbe.setShortName(shortName);
		List<WflMetaDataType> list = findByExample(qbe, connection);
		if (list.isEmpty())
		{
			return null;
		}
		return list.get(0);
	}

	public void deleteMetaDataType(Long metaDataTypeId, Long currentOrgId, Connection connection)
			throws SQLException, ServiceException
	{
		// Reuses the org check, so deleting another org's type throws ServiceException, while an
		// id with no row returns quietly without changes.
		WflMetaDataType metaDataType = getMetaDataTypeById(metaDataTypeId, currentOrgId, connection);
		if (metaDataType == null)
		{
			return;
		}
		// setNullFields names the column to clear, and the second template selects every
		// WorkflPfMetaData row that points at this type, so none still refers to it once the type
		// is deleted.
		WorkflPfMetaData setReferenceNull = new WorkflPfMetaData();
		setReferenceNull.setNullFields(new String[]{"wflMetaDataTypeId"});
		WorkflPfMetaData whereTypeIsUsed = new WorkflPfMetaData();
		whereTypeIsUsed.setWflMetaDataTypeId(metaDataType.getId());
		WorkflPfMetaDataDao workflPfMetaDataDao = new WorkflPfMetaDataDao(requestContext, daoSettings);
		try
		{
			workflPfMetaDataDao.update(setReferenceNull, whereTypeIsUsed, connection);
		}
		catch (DatabaseException ex)
		{
			throw new ServiceException("Cannot update and set references to null in WorkflPfMetaData in order to delete"
					+ " the workfloe metadata type with ID '" + metaDataTypeId + ".");
		}
		// Deletes by id and org together; any count other than exactly 1 throws ServiceException
		// after the reference update has already run on this connection.
		WflMetaDataType qbe = new WflMetaDataType();
		qbe.setWflMetaDataTypeId(metaDataTypeId);
		qbe.setOrgId(currentOrgId);
		long deleteCount = deleteByExample(qbe, connection);
		if (deleteCount == 0)
		{
			throw new ServiceException("Deleted no entry in WorkflPfMetaData but the entry exists.");
		}
		else if (deleteCount > 1)
		{
			throw new ServiceException(
					"Deleted " + deleteCount + " number of entries in WorkflPfMetaData with ID '" + metaDataTypeId
							+ "'. Must be exactly 1!");
		}
	}

	public Map<Long, WflMetaDataType> getMetaDataTypesByIds(List<Long> ids, Long currentOrgId, Connection connection)
			throws SQLException, ServiceException
	{
		// An empty list, as CollectionHelpers.isEmpty judges it, returns an empty map without a
		// query.
		if (CollectionHelpers.isEmpty(ids))
		{
			return Collections.emptyMap();
		}
		// A single id gets the org check and may throw, whereas with several ids the org filter in
		// the query simply leaves out another org's ids.
		if (ids.size() == 1)
		{
			WflMetaDataType metaDataType = getMetaDataTypeById(ids.get(0), currentOrgId, connection);
			if (metaDataType == null)
			{
				return Collections.emptyMap();
			}
			return Collections.singletonMap(metaDataType.getId(), metaDataType);
		}
		WflMetaDataType qbe = new WflMetaDataType();
		qbe.setOrgId(currentOrgId);
		try
		{
			// 12 selects the IN condition for the given id list
			qbe.setQbePattern("WflMetaDataTypeId", 12, ids);
		}
		catch (DatabaseException ex)
		{
			throw new ServiceException("Cannot set QBEPattern IN for WflMetaDataType: " + ex.getMessage(), ex);
		}
		List<WflMetaDataType> list = findByExample(qbe, connection);
		if (list.isEmpty())
		{
			return Collections.emptyMap();
		}
		else
		{
			// Keys are entity ids, so ids [4, 9] give a map with keys 4 and 9; requested ids with
			// no row are absent, and Collectors.toMap throws IllegalStateException on a duplicate
			// key.
			return list.stream().collect(Collectors.toMap(Entity::getId, Function.identity()));
		}
	}

}
