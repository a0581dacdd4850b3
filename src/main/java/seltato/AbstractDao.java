package seltato;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of the DAOs. It maps the attributes of an entity to the columns of its table (see Entity)
 * and reads and writes them on the JDBC connection the caller hands in: insert, update and delete
 * of one entity by its key, and find, count, update and delete of the rows that match a pattern
 * entity. The trailing flag of the write and load methods asks for an audit line in the log for
 * entities that are auditable.
 */
public abstract class AbstractDao<T extends Entity>
{
	/** The tables that matchesSchema has checked since checkAllBlsMatchSchema started. */
	protected static Set<String> checkedTables = new HashSet<>();

	protected final RequestContext requestContext;
	protected final DaoSettings daoSettings;
	/** The same objects as requestContext and daoSettings, under the names some DAOs use. */
	protected final RequestContext context;
	protected final DaoSettings settings;

	protected AbstractDao(RequestContext requestContext, DaoSettings daoSettings)
	{
		this.requestContext = requestContext;
		this.daoSettings = daoSettings;
		this.context = requestContext;
		this.settings = daoSettings;
	}

	/** A DAO of the current request context with the default settings. */
	protected AbstractDao()
	{
		this(RequestContext.current(), null);
	}

	/** The user the DAO works for: that of its connection, else that of the request context. */
	public Entity getCurrentUser()
	{
		Entity user = daoSettings == null ? null : daoSettings.getCurrentUser();
		return user != null || requestContext == null ? user : requestContext.getUser();
	}

	/** A new, empty entity of this DAO's type. */
	protected abstract T create();

	// ----------------------------------------------------------------------------- reading

	public T findById(Long id, Connection connection) throws SQLException, ServiceException
	{
		if (id == null)
			return null;
		T pattern = create();
		pattern.setId(id);
		return findFirst(pattern, connection);
	}

	public T getById(Long id, Connection connection) throws SQLException, ServiceException
	{
		return findById(id, connection);
	}

	/** The entity with the key if it belongs to the org, else null; no org matches any. */
	public T findById(Long id, Long orgId, Connection connection) throws SQLException, ServiceException
	{
		if (id == null)
			return null;
		T pattern = create();
		pattern.setId(id);
		pattern.setAttribute("orgId", orgId);
		return findFirst(pattern, connection);
	}

	public T getById(Long id, Long orgId, Connection connection) throws SQLException, ServiceException
	{
		return findById(id, orgId, connection);
	}

	/** The keys of the entities, in their order. */
	public List<Long> collectIds(List<? extends Entity> entities)
	{
		List<Long> ids = new ArrayList<>();
		for (Entity entity : entities)
			ids.add(entity.getId());
		return ids;
	}

	public Set<Long> collectIdSet(List<? extends Entity> entities)
	{
		return new LinkedHashSet<>(collectIds(entities));
	}

	public T loadById(Long id, Connection connection) throws SQLException, ServiceException
	{
		return findById(id, connection);
	}

	public T lookupById(Long id, Connection connection) throws SQLException, ServiceException
	{
		return findById(id, connection);
	}

	/** The row with the key, read directly, so a subclass's findById may call it. */
	public T findEntityById(Long id, Connection connection) throws SQLException, ServiceException
	{
		if (id == null)
			return null;
		T pattern = create();
		pattern.setId(id);
		return findFirst(pattern, connection);
	}

	/** The audit trail that the DAO's administrative changes are recorded in. */
	protected AuditLog getAuditLog()
	{
		return new AuditLog();
	}

	/** The rows that match the pattern: its set attributes, null fields and conditions. */
	public List<T> findByExample(Entity pattern, Connection connection) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", selectColumns(pattern)))
			.append(" FROM ").append(pattern.getTableName()).append(where(pattern, params));
		if (pattern.getOrderBy() != null && !pattern.getOrderBy().trim().isEmpty())
			sql.append(" ORDER BY ").append(pattern.getOrderBy());
		if (pattern.getLimit() != null)
		{
			sql.append(" LIMIT ?");
			params.add(pattern.getLimit());
		}
		List<T> result = new ArrayList<>();
		try (PreparedStatement stmt = connection.prepareStatement(sql.toString()))
		{
			bind(stmt, params);
			try (ResultSet rs = stmt.executeQuery())
			{
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next())
				{
					T entity = create();
					read(rs, meta, entity);
					result.add(entity);
				}
			}
		}
		return result;
	}

	/** The rows whose foreign-key column holds the id. */
	public List<T> findByForeignKey(Long id, String column, Connection connection) throws SQLException
	{
		T pattern = create();
		pattern.setAttribute(column, id);
		return findByExample(pattern, connection);
	}

	/** The first row that matches the pattern, or null. */
	public T findFirst(Entity pattern, Connection connection) throws SQLException
	{
		List<T> found = findByExample(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	public List<T> find(Entity pattern, Connection connection) throws SQLException
	{
		return findByExample(pattern, connection);
	}

	public List<T> findByPattern(Entity pattern, Connection connection) throws SQLException
	{
		return findByExample(pattern, connection);
	}

	public List<T> search(Entity pattern, Connection connection) throws SQLException
	{
		return findByExample(pattern, connection);
	}

	public List<T> findByFilter(Entity pattern, Connection connection) throws SQLException
	{
		return findByExample(pattern, connection);
	}

	public List<T> findAll(Entity pattern, Connection connection) throws SQLException
	{
		return findByExample(pattern, connection);
	}

	public List<T> findAll(Connection connection) throws SQLException
	{
		return findByExample(create(), connection);
	}

	public long countByExample(Entity pattern, Connection connection) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*) FROM " + pattern.getTableName() + where(pattern, params);
		try (PreparedStatement stmt = connection.prepareStatement(sql))
		{
			bind(stmt, params);
			try (ResultSet rs = stmt.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	public long count(Entity pattern, Connection connection) throws SQLException
	{
		return countByExample(pattern, connection);
	}

	public long countByPattern(Entity pattern, Connection connection) throws SQLException
	{
		return countByExample(pattern, connection);
	}

	/** Reads the row of the entity's key into the entity. */
	public void load(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		doLoad(entity, connection, true);
	}

	protected void doLoad(Entity entity, Connection connection, boolean audit) throws ServiceException, SQLException
	{
		List<T> found = findByExample(keyPattern(entity), connection);
		if (found.isEmpty())
			throw new ServiceException(entity.getTableName() + " " + describeKey(entity) + " not found.");
		copyValues(found.get(0), entity, false);
		entity.setId(found.get(0).getId());
		audit(audit, "read", entity);
	}

	/** Validates the entity and checks that its row is stored. */
	public void checkAll(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		check(entity, connection, true);
	}

	protected void check(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		entity.validate();
		if (findFirst(keyPattern(entity), connection) == null)
			throw new ServiceException(entity.getTableName() + " " + describeKey(entity) + " not found.");
		audit(audit, "checked", entity);
	}

	// ----------------------------------------------------------------------------- writing

	/** Validates the entity and inserts it; a missing key is taken from the database. */
	public void insert(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection, true);
	}

	public void insert(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		entity.validate();
		String[] attributes = entity.defAttributes();
		insertRow(entity, attributes, attributes, new String[0], connection);
		audit(audit, "inserted", entity);
	}

	/** Inserts the entity for the requesting user, whom the audit line names. */
	public void insert(Entity entity, Long requestingUserId, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection, false);
		audit(true, "inserted for user " + requestingUserId, entity);
	}

	public void save(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection);
	}

	/** Inserts the entity; unless keepId, a key it holds is dropped and one taken from the database. */
	public void save(Entity entity, Connection connection, boolean keepId) throws ServiceException, FieldValidationException, SQLException
	{
		if (!keepId)
			entity.setId(null);
		insert(entity, connection);
	}

	public void saveEntry(Entity entity, Connection connection) throws DatabaseException, ServiceException, SQLException
	{
		insert(entity, connection);
	}

	public void store(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection);
	}

	public void writeEntity(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection);
	}

	public void saveEntity(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection, audit);
	}

	public void saveEntry(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection, audit);
	}

	public void store(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection, audit);
	}

	public void insertEntity(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		insert(entity, connection, audit);
	}

	/**
	 * Validates and inserts the entity writing columns[i] from attributes[i]; null values are
	 * written only for the attributes in nullAttributes.
	 */
	protected void storeWithColumns(Entity entity, String[] columns, String[] attributes, String[] nullAttributes, boolean audit,
		Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		entity.validate();
		insertRow(entity, columns, attributes, nullAttributes, connection);
		audit(audit, "inserted", entity);
	}

	/** The column names of the entity's attributes. */
	protected String[] getColumns(Entity entity)
	{
		return entity.defAttributes().clone();
	}

	/** Inserts the entities, validating them first if asked, at most maxNumberToBulkInsert a batch. */
	public void saveEntries(List<? extends Entity> list, boolean validateData, int maxNumberToBulkInsert, Connection connection)
		throws DatabaseException, ServiceException, SQLException
	{
		saveEntries(list, validateData, maxNumberToBulkInsert, connection, true);
	}

	public void saveEntries(List<? extends Entity> list, boolean validateData, int maxNumberToBulkInsert, Connection connection, boolean audit)
		throws DatabaseException, ServiceException, SQLException
	{
		for (Entity entity : list)
		{
			if (validateData)
				entity.validate();
			insertRow(entity, entity.defAttributes(), entity.defAttributes(), new String[0], connection);
			audit(audit, "inserted", entity);
		}
	}

	protected void storeAll(List<? extends Entity> list, boolean validateData, int maxNumberToBulkInsert, Connection connection)
		throws DatabaseException, ServiceException, SQLException
	{
		saveEntries(list, validateData, maxNumberToBulkInsert, connection, true);
	}

	protected void storeAll(List<? extends Entity> list, boolean validateData, int maxNumberToBulkInsert, Connection connection, boolean audit)
		throws DatabaseException, ServiceException, SQLException
	{
		saveEntries(list, validateData, maxNumberToBulkInsert, connection, audit);
	}

	public void insertAll(List<? extends Entity> list, Connection connection) throws DatabaseException, ServiceException, SQLException
	{
		saveEntries(list, true, list.size(), connection, true);
	}

	/**
	 * Validates the entity and writes its set attributes and its null fields to the row of its key.
	 */
	public void update(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		doUpdate(entity, connection, true);
	}

	protected void doUpdate(Entity entity, Connection connection, boolean audit) throws ServiceException, FieldValidationException, SQLException
	{
		T match = keyPattern(entity);
		entity.validate();
		updateRows(entity, match, connection);
		audit(audit, "updated", entity);
	}

	/**
	 * Writes the set attributes and the null fields of values to the rows that match the pattern
	 * and returns how many rows changed.
	 */
	public long update(Entity values, Entity match, Connection connection) throws ServiceException, SQLException, DatabaseException, FieldValidationException
	{
		long rows = updateRows(values, match, connection);
		audit(true, "updated " + rows + " rows of", match);
		return rows;
	}

	public long updateByPattern(Entity values, Entity match, Connection connection) throws ServiceException, SQLException, DatabaseException, FieldValidationException
	{
		return update(values, match, connection);
	}

	/** Updates the pairs of values and patterns that the two iterators give in step. */
	public void updateAll(Iterator<? extends Entity> values, Iterator<? extends Entity> match, Connection connection)
		throws FieldValidationException, ServiceException, SQLException
	{
		while (values.hasNext() && match.hasNext())
		{
			try
			{
				update(values.next(), match.next(), connection);
			}
			catch (FieldValidationException e)
			{
				throw e;
			}
			catch (DatabaseException e)
			{
				throw new ServiceException(e.getMessage(), e);
			}
		}
	}

	/** Deletes the rows that match the pattern and returns their number. */
	public long delete(Entity pattern, Connection connection) throws ServiceException, SQLException
	{
		return delete(pattern, connection, true);
	}

	public long delete(Entity pattern, Connection connection, boolean audit) throws ServiceException, SQLException
	{
		long rows = deleteRows(pattern, connection);
		audit(audit, "deleted " + rows + " rows of", pattern);
		return rows;
	}

	/** Deletes the row with the key; false if there was none. */
	public boolean deleteById(Long id, Connection connection) throws ServiceException, SQLException
	{
		T pattern = create();
		pattern.setId(id);
		return delete(pattern, connection) > 0;
	}

	private long deleteRows(Entity pattern, Connection connection) throws ServiceException, SQLException
	{
		checkWritable(pattern);
		List<Object> params = new ArrayList<>();
		String where = where(pattern, params);
		if (where.isEmpty())
			throw new ServiceException("Refusing to delete all rows of " + pattern.getTableName() + ": the pattern is empty.");
		try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM " + pattern.getTableName() + where))
		{
			bind(stmt, params);
			return stmt.executeUpdate();
		}
	}

	public long deleteByExample(Entity pattern, Connection connection) throws ServiceException, SQLException
	{
		return delete(pattern, connection);
	}

	public long deleteByPattern(Entity pattern, Connection connection) throws ServiceException, SQLException
	{
		return delete(pattern, connection);
	}

	/** Deletes the row of the entity's key. */
	public void deleteEntity(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		performDelete(entity, connection, true);
	}

	protected void performDelete(Entity entity, Connection connection, boolean audit) throws ServiceException, SQLException
	{
		deleteRows(keyPattern(entity), connection);
		audit(audit, "deleted", entity);
	}

	/** Whether the exception reports a unique key that is already taken. */
	public boolean isDuplicateEntry(SQLException e)
	{
		String state = e.getSQLState();
		return "23505".equals(state) || "23000".equals(state) && (e.getErrorCode() == 1 || e.getErrorCode() == 1062);
	}

	// ----------------------------------------------------------------------------- SQL

	/** The key column, or null for an entity with a composite key. */
	private static String idColumn(Entity entity)
	{
		String keys = entity.getPrimaryKeyAttributes();
		return keys.contains(",") ? null : keys.trim();
	}

	/** A pattern of this DAO's type that matches the entity's row by its key or composite key. */
	private T keyPattern(Entity entity) throws ServiceException
	{
		T match = create();
		if (idColumn(entity) != null)
		{
			if (entity.getId() == null)
				throw new ServiceException("No key given for " + entity.getTableName() + ".");
			match.setId(entity.getId());
			return match;
		}
		for (String key : entity.getPrimaryKeyAttributes().split(","))
		{
			Object value = entity.getAttribute(key.trim());
			if (value == null)
				throw new ServiceException("No " + key.trim() + " given for " + entity.getTableName() + ".");
			match.setAttribute(key.trim(), value);
		}
		return match;
	}

	private static String describeKey(Entity entity)
	{
		if (idColumn(entity) != null)
			return "with ID " + entity.getId();
		StringBuilder sb = new StringBuilder("with");
		for (String key : entity.getPrimaryKeyAttributes().split(","))
			sb.append(' ').append(key.trim()).append('=').append(entity.getAttribute(key.trim()));
		return sb.toString();
	}

	private static void checkWritable(Entity entity) throws SQLException
	{
		if (!entity.isWritable())
			throw new SQLException(entity.getTableName() + " is read-only.");
	}

	private void insertRow(Entity entity, String[] columns, String[] attributes, String[] nullAttributes, Connection connection)
		throws SQLException
	{
		for (String a : attributes)
			if ("dateCreated".equalsIgnoreCase(a) && entity.getAttribute(a) == null)
				entity.setAttribute(a, new Date());
		checkWritable(entity);
		String idColumn = idColumn(entity);
		List<String> cols = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		if (idColumn != null && entity.getId() != null)
		{
			cols.add(idColumn);
			params.add(entity.getId());
		}
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].equalsIgnoreCase(idColumn))
				continue;
			Object value = entity.getAttribute(attributes[i]);
			if (value != null || contains(nullAttributes, attributes[i]))
			{
				cols.add(columns[i]);
				params.add(value);
			}
		}
		String sql = "INSERT INTO " + entity.getTableName()
			+ (cols.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)");
		boolean generated = idColumn != null && entity.getId() == null;
		try (PreparedStatement stmt = generated ? connection.prepareStatement(sql, new String[] { idColumn.toLowerCase(Locale.ROOT) }) : connection.prepareStatement(sql))
		{
			bind(stmt, params);
			stmt.executeUpdate();
			if (generated)
			{
				try (ResultSet keys = stmt.getGeneratedKeys())
				{
					if (keys.next())
						entity.setId(keys.getLong(1));
				}
			}
		}
	}

	private long updateRows(Entity values, Entity match, Connection connection) throws SQLException, ServiceException
	{
		checkWritable(match);
		List<String> sets = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (String a : values.defAttributes())
		{
			Object value = values.getAttribute(a);
			if (!a.equalsIgnoreCase(idColumn(values)) && (value != null || contains(values.getNullFields(), a)))
			{
				sets.add(a + " = ?");
				params.add(value);
			}
		}
		if (sets.isEmpty())
			return 0;
		String where = where(match, params);
		if (where.isEmpty())
			throw new ServiceException("Refusing to update all rows of " + match.getTableName() + ": the pattern is empty.");
		try (PreparedStatement stmt = connection.prepareStatement("UPDATE " + match.getTableName() + " SET " + String.join(", ", sets) + where))
		{
			bind(stmt, params);
			return stmt.executeUpdate();
		}
	}

	/** The key and the attributes to read: all, or those set in the pattern's field selection. */
	private static List<String> selectColumns(Entity pattern)
	{
		List<String> cols = new ArrayList<>();
		String idColumn = idColumn(pattern);
		if (idColumn != null)
			cols.add(idColumn);
		for (String a : pattern.defAttributes())
			if (!a.equalsIgnoreCase(idColumn) && pattern.isSelected(a))
				cols.add(a);
		return cols;
	}

	/** " WHERE ..." for the pattern, or "" when it sets nothing; the values go to params. */
	private static String where(Entity pattern, List<Object> params)
	{
		List<String> terms = new ArrayList<>();
		String idColumn = idColumn(pattern);
		if (idColumn != null && pattern.getId() != null)
		{
			terms.add(idColumn + " = ?");
			params.add(pattern.getId());
		}
		for (String a : pattern.defAttributes())
		{
			Object value = pattern.getAttribute(a);
			if (value != null && !a.equalsIgnoreCase(idColumn))
			{
				terms.add(a + " = ?");
				params.add(value);
			}
		}
		for (String a : pattern.getNullFields())
			terms.add(a + " IS NULL");
		for (String a : pattern.getNotNullFields())
			terms.add(a + " IS NOT NULL");
		for (Entity.Condition c : pattern.getConditions())
			terms.add(condition(pattern, c, params));
		String where = String.join(" AND ", terms);
		for (Entity union : pattern.getUnionPatterns())
		{
			String other = where(union, params);
			where = "(" + (where.isEmpty() ? "1 = 1" : where) + ") OR (" + (other.isEmpty() ? "1 = 1" : other.substring(7)) + ")";
		}
		return where.isEmpty() ? "" : " WHERE " + where;
	}

	private static String condition(Entity pattern, Entity.Condition c, List<Object> params)
	{
		String a = pattern.columnExpression(c.attribute);
		Object v = c.value;
		switch (c.operator)
		{
			case Entity.LIKE:
				params.add(v);
				return "LOWER(" + c.attribute + ") LIKE LOWER(?)";
			case Entity.EQUAL:
			case Entity.NOT_EQUAL:
				boolean eq = c.operator == Entity.EQUAL;
				if (v == null)
					return a + (eq ? " IS NULL" : " IS NOT NULL");
				params.add(v);
				return eq ? a + " = ?" : "(" + a + " <> ? OR " + a + " IS NULL)";
			case Entity.IN:
			case Entity.NOT_IN:
				String in = c.operator == Entity.IN ? " IN " : " NOT IN ";
				if (v instanceof Entity)
				{
					Entity sub = (Entity) v;
					// a pattern that reads one attribute (or only its key) selects it, others the same attribute
					List<String> selected = selectColumns(sub);
					String column = selected.size() <= 2 && selected.size() <= sub.defAttributes().length
						? selected.get(selected.size() - 1) : c.attribute;
					if (sub.getSubquery() != null && sub.getSubquery().getId() != null)
						column = sub.defAttributes()[sub.getSubquery().getId().intValue()];
					return a + in + "(SELECT " + column + " FROM " + sub.getTableName() + where(sub, params) + ")";
				}
				List<Object> list = new ArrayList<>();
				if (v instanceof Collection)
					list.addAll((Collection<?>) v);
				else if (v instanceof Object[])
					list.addAll(Arrays.asList((Object[]) v));
				else if (v instanceof String)
					for (String s : ((String) v).split(","))
						list.add(s.trim().matches("-?\\d+") ? (Object) Long.valueOf(s.trim()) : s.trim());
				else if (v != null)
					list.add(v);
				if (list.isEmpty())
					return c.operator == Entity.IN ? "1 = 0" : "1 = 1";
				params.addAll(list);
				return a + in + "(" + "?, ".repeat(list.size() - 1) + "?)";
			default:
				String[] ops = { ">", ">=", "<", "<=" };
				params.add(v);
				return a + " " + ops[c.operator - Entity.GREATER] + " ?";
		}
	}

	/** A private key attribute is stored as its PKCS#8 encoding. */
	private static byte[] encodeKey(RsaPrivateKey key) throws SQLException
	{
		try
		{
			return PrivateKeyInfoCodec.encodePrivateKeyInfo(key).getEncoded();
		}
		catch (java.text.ParseException e)
		{
			throw new SQLException("Cannot encode the private key: " + e.getMessage(), e);
		}
	}

	private static void bind(PreparedStatement stmt, List<Object> params) throws SQLException
	{
		for (int i = 0; i < params.size(); i++)
		{
			Object v = params.get(i);
			if (v instanceof Date && !(v instanceof Timestamp))
				v = new Timestamp(((Date) v).getTime());
			else if (v instanceof Character)
				v = v.toString();
			else if (v instanceof ByteKey)
				v = ((ByteKey) v).getBytes();
			else if (v instanceof RsaPrivateKey)
				v = encodeKey((RsaPrivateKey) v);
			if (v instanceof byte[])
				stmt.setBytes(i + 1, (byte[]) v);
			else if (v == null)
				stmt.setObject(i + 1, null);
			else
				stmt.setObject(i + 1, v);
		}
	}

	/** Sets each column of the row on the entity attribute of the same name. */
	private static void read(ResultSet rs, ResultSetMetaData meta, Entity entity) throws SQLException
	{
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			String column = meta.getColumnLabel(i);
			Object value = rs.getObject(i);
			if (column.equalsIgnoreCase(idColumn(entity)))
				entity.setId((Long) Entity.convert(value, Long.class));
			else
				entity.setAttribute(attributeName(entity, column), value);
		}
	}

	private static String attributeName(Entity entity, String column)
	{
		for (String a : entity.defAttributes())
			if (a.equalsIgnoreCase(column))
				return a;
		return column;
	}

	private static boolean contains(String[] names, String name)
	{
		for (String n : names)
			if (n.equalsIgnoreCase(name))
				return true;
		return false;
	}

	private static void audit(boolean audit, String action, Entity entity)
	{
		if (audit && entity.isAuditable())
			Log.info("Audit: " + action + " " + entity.getTableName() + " " + describeKey(entity));
	}

	// ----------------------------------------------------------------------------- copying

	/**
	 * The attributes as a map keyed by the lower-case attribute names, with the key under "id".
	 * Dates become "yyyy-MM-dd'T'HH:mm:ss" strings if encodeDateToStr is set; with isPostList,
	 * null values are left out.
	 */
	public static Map<String, Object> toMap(Entity entity, String[] attributes, boolean isPostList, boolean encodeDateToStr)
	{
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", entity.getId());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (String a : attributes)
		{
			Object value = entity.getAttribute(a);
			if (value instanceof Date && encodeDateToStr)
				value = format.format((Date) value);
			if (value != null || !isPostList)
				map.put(a.toLowerCase(Locale.ROOT), value);
		}
		return map;
	}

	/** Copies the attributes of source to target; with onlyNonNull the null ones are skipped. */
	public static <E extends Entity> E copyValues(Entity source, E target, Boolean onlyNonNull)
	{
		for (String a : source.defAttributes())
		{
			Object value = source.getAttribute(a);
			if (value != null || !Boolean.TRUE.equals(onlyNonNull))
				target.setAttribute(a, value);
		}
		return target;
	}

	public static <E extends Entity> E copyAttributes(Entity source, E target, Boolean onlyNonNull)
	{
		return copyValues(source, target, onlyNonNull);
	}

	/** Fills the attributes of primary that are null (or all, without onlyMissing) from secondary. */
	public static <E extends Entity> E mergeProfiles(E primary, Entity secondary, boolean onlyMissing)
	{
		if (primary == null || secondary == null)
			return primary;
		for (String a : primary.defAttributes())
		{
			Object value = secondary.getAttribute(a);
			if (value != null && (!onlyMissing || primary.getAttribute(a) == null))
				primary.setAttribute(a, value);
		}
		return primary;
	}

	/** Sets the attributes named by the map's keys, case ignored, to the map's values. */
	public static <E extends Entity> E populateFromMap(Map<String, ?> values, E target)
	{
		for (String a : target.defAttributes())
			for (Map.Entry<String, ?> e : values.entrySet())
				if (e.getKey().equalsIgnoreCase(a))
					target.setAttribute(a, e.getValue());
		Object id = values.get("id");
		if (id != null)
			target.setId((Long) Entity.convert(id, Long.class));
		return target;
	}

	/**
	 * Copies the bean properties of source to the target's setters of the same name and type,
	 * leaving out the getters named in excludedGetters and Entity's own (key and pattern) getters.
	 */
	public static void copyProperties(Object source, Object target, String[] excludedGetters)
	{
		List<String> excluded = excludedGetters == null ? new ArrayList<>() : Arrays.asList(excludedGetters);
		for (Method getter : source.getClass().getMethods())
		{
			String name = getter.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			if (prefix == 0 || name.length() == prefix || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())
				|| getter.getDeclaringClass() == Object.class || excluded.contains(name)
				|| getter.getDeclaringClass() == Entity.class && !Arrays.asList("getName", "getDescription", "getShortName").contains(name))
				continue;
			try
			{
				Method setter = target.getClass().getMethod("set" + name.substring(prefix), getter.getReturnType());
				setter.invoke(target, getter.invoke(source));
			}
			catch (NoSuchMethodException e)
			{
				// the target has no such property
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot copy " + name + ": " + e.getMessage(), e);
			}
		}
	}

	public static void copyProperties(Object source, Object target)
	{
		copyProperties(source, target, null);
	}

	// ----------------------------------------------------------------------------- schema

	public String getBlName()
	{
		return getClass().getSimpleName();
	}

	public DatabaseSchema getSchema()
	{
		return schemaFor(null);
	}

	protected DatabaseSchema schemaFor(String schemaName)
	{
		return new DatabaseSchema(schemaName);
	}

	/**
	 * Whether the table of this DAO's entity has a column for each attribute; differences are
	 * logged. The table is recorded in checkedTables.
	 */
	public boolean matchesSchema(DatabaseSchema schema, Connection connection) throws SQLException
	{
		T entity = create();
		checkedTables.add(entity.getTableName().toLowerCase(Locale.ROOT));
		Set<String> columns = schema.getColumns(entity.getTableName(), connection);
		boolean matches = !columns.isEmpty();
		if (!matches)
			Log.warn(getBlName() + ": table " + entity.getTableName() + " not found.");
		List<String> expected = new ArrayList<>(Arrays.asList(entity.defAttributes()));
		if (idColumn(entity) != null)
			expected.add(idColumn(entity));
		for (String a : expected)
		{
			if (matches && !columns.contains(a.toLowerCase(Locale.ROOT)))
			{
				Log.warn(getBlName() + ": column " + a + " of table " + entity.getTableName() + " not found.");
				matches = false;
			}
		}
		return matches;
	}
}
