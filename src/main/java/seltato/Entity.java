package seltato;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.BoErrorType;

/**
 * Base of the stored business objects. A subclass names its attributes in defAttributes(); each
 * attribute is a column of the table named after the class, and the key column is the class name
 * followed by "Id". An attribute is held in the subclass field of the same name (case ignored) or,
 * where the subclass has none, in this class. An instance also serves as a query pattern for the
 * DAOs: its non-null attributes, null fields, conditions and order make up the search.
 */
public abstract class Entity implements Serializable
{
	private static final long serialVersionUID = 20201116001L;

	/** Operators of addCondition. */
	public static final int LIKE = 5;
	public static final int GREATER = 6;
	public static final int GREATER_EQUAL = 7;
	public static final int LESS = 8;
	public static final int LESS_EQUAL = 9;
	public static final int EQUAL = 10;
	public static final int NOT_EQUAL = 11;
	public static final int IN = 12;
	public static final int NOT_IN = 13;
	/** Function of addWhereFunctionPattern: compare the lower-case column. */
	public static final int FUNCTION_LOWER = 23;

	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

	private Long id;
	/** Values of the attributes without a field of their own, keyed by the lower-case name. */
	private final Map<String, Object> values = new HashMap<>();
	private String tableName;
	private Entity subquerySelector;
	private String orderBy;
	private Long limit;
	private String[] nullFields;
	private String[] notNullFields;
	private Entity fieldSelection;
	private String[] requestedFields;
	private final List<Condition> conditions = new ArrayList<>();
	private final List<Entity> unionPatterns = new ArrayList<>();
	private final Map<String, Integer> functions = new HashMap<>();

	/** One search condition: attribute, operator and value (a value, a collection or a pattern). */
	public static final class Condition implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public final String attribute;
		public final int operator;
		public final Object value;

		Condition(String attribute, int operator, Object value)
		{
			this.attribute = attribute;
			this.operator = operator;
			this.value = value;
		}
	}

	/** The names of the stored attributes, without the key. */
	public abstract String[] defAttributes();

	/** Checks the attribute values before they are written. Nothing to check here. */
	public void validate() throws FieldValidationException
	{
	}

	public boolean isAuditable()
	{
		return true;
	}

	public boolean isEditable()
	{
		return true;
	}

	public String getKeyAttribute()
	{
		return getClass().getSimpleName() + "Id";
	}

	/** The attributes that identify a row, comma separated: one key column or a composite key. */
	public String keyAttributeList()
	{
		return getKeyAttribute();
	}

	public String getPrimaryKeyAttributes()
	{
		return keyAttributeList();
	}

	/** Attributes left out of exports. */
	public String[] getExcludedAttributes()
	{
		return new String[0];
	}

	public boolean isExportable()
	{
		return true;
	}

	/** Whether the DAOs may write the entity; a read-only view says no. */
	public boolean isWritable()
	{
		return true;
	}

	/** Whether a delete only marks the row instead of removing it. */
	public boolean isSoftDeleteOnly()
	{
		return false;
	}

	public String getTableName()
	{
		return tableName != null ? tableName : getClass().getSimpleName();
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public void setTableNameForNestedSelect(String tableName)
	{
		setTableName(tableName);
	}

	/** The type of a subquery pattern: the entity (table) the subquery reads. */
	public void setObjectType(String objectType)
	{
		setTableName(objectType);
	}

	/**
	 * Makes this pattern a subquery that selects one attribute: the one at the position given by
	 * the key of the selector (0 is the first of defAttributes()).
	 */
	public void setSubquery(Entity selector)
	{
		this.subquerySelector = selector;
	}

	public void setParent(Entity selector)
	{
		setSubquery(selector);
	}

	public Entity getSubquery()
	{
		return subquerySelector;
	}

	/** The position of the attribute that a subquery with this selector reads. */
	public void setColumnId(Long columnId)
	{
		setId(columnId);
	}

	/** The key, or the value of a subclass field named like the key attribute. */
	public Long getId()
	{
		String key = singleKey();
		if (key != null && field(key) != null)
			return (Long) convert(getAttribute(key), Long.class);
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
		String key = singleKey();
		if (key != null && field(key) != null)
			setAttribute(key, id);
	}

	public Long getPrimaryKey()
	{
		return getId();
	}

	public Long getEntityId()
	{
		return getId();
	}

	/** The key column, or null for a composite key. */
	private String singleKey()
	{
		String keys = getPrimaryKeyAttributes();
		return keys.contains(",") ? null : keys.trim();
	}

	public Long getParentId()
	{
		return (Long) convert(getAttribute("parentId"), Long.class);
	}

	public Integer getChildNr()
	{
		return (Integer) convert(getAttribute("childNr"), Integer.class);
	}

	public String getDotName()
	{
		return (String) getAttribute("dotName");
	}

	public String getName()
	{
		return (String) getAttribute("name");
	}

	public void setName(String name)
	{
		setAttribute("name", name);
	}

	public String getLabel()
	{
		return (String) getAttribute("label");
	}

	public String getDescription()
	{
		return (String) getAttribute("description");
	}

	public void setDescription(String description)
	{
		setAttribute("description", description);
	}

	public String getShortName()
	{
		return (String) getAttribute("shortName");
	}

	public void setShortName(String shortName)
	{
		setAttribute("shortName", shortName);
	}

	public Date getDateCreated()
	{
		return (Date) convert(getAttribute("dateCreated"), Date.class);
	}

	/** The value of an attribute, from its field or from the values held here. */
	public Object getAttribute(String name)
	{
		Field f = field(name);
		if (f == null)
		{
			if (name.equalsIgnoreCase(singleKey()))
				return id;
			return values.get(name.toLowerCase(Locale.ROOT));
		}
		try
		{
			return f.get(this);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Sets an attribute, converting the value to the type of its field. */
	public void setAttribute(String name, Object value)
	{
		Field f = field(name);
		if (f == null)
		{
			if (name.equalsIgnoreCase(singleKey()))
				id = (Long) convert(value, Long.class);
			else
				values.put(name.toLowerCase(Locale.ROOT), value);
			return;
		}
		try
		{
			f.set(this, convert(value, f.getType()));
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private Field field(String name)
	{
		return FIELDS.computeIfAbsent(getClass(), Entity::collectFields).get(name.toLowerCase(Locale.ROOT));
	}

	private static Map<String, Field> collectFields(Class<?> type)
	{
		Map<String, Field> map = new HashMap<>();
		for (Class<?> c = type; c != null && c != Entity.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
					continue;
				f.setAccessible(true);
				map.putIfAbsent(f.getName().toLowerCase(Locale.ROOT), f);
			}
		}
		return map;
	}

	/** Converts a value read from the database or given by a caller to the given type. */
	public static Object convert(Object value, Class<?> type)
	{
		try
		{
			if (value instanceof Clob)
				value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
			else if (value instanceof Blob)
				value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
		if (value == null)
		{
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type.isPrimitive() && type != char.class)
				return convert(0, type);
			return null;
		}
		if (type.isInstance(value) && !(type == Date.class && value instanceof java.sql.Date))
			return value;
		if (value instanceof Boolean && Number.class.isAssignableFrom(box(type)))
			value = ((Boolean) value) ? 1 : 0;
		if (value instanceof Number)
		{
			Number n = (Number) value;
			Class<?> t = box(type);
			if (t == Long.class) return n.longValue();
			if (t == Integer.class) return n.intValue();
			if (t == Short.class) return n.shortValue();
			if (t == Byte.class) return n.byteValue();
			if (t == Double.class) return n.doubleValue();
			if (t == Float.class) return n.floatValue();
			if (t == BigDecimal.class) return new BigDecimal(n.toString());
			if (t == Boolean.class) return n.intValue() != 0;
			if (t == Date.class) return new Date(n.longValue());
		}
		if (value instanceof Date)
		{
			long time = ((Date) value).getTime();
			if (type == Date.class) return new Date(time);
			if (type == java.sql.Timestamp.class) return new java.sql.Timestamp(time);
			if (type == java.sql.Date.class) return new java.sql.Date(time);
			if (box(type) == Long.class) return time;
		}
		if (value instanceof String && type != String.class)
		{
			String s = ((String) value).trim();
			Class<?> t = box(type);
			if (t == Boolean.class) return "true".equalsIgnoreCase(s) || "1".equals(s);
			if (t == Character.class) return s.isEmpty() ? null : s.charAt(0);
			if (t == byte[].class) return ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			if (!s.isEmpty() && (Number.class.isAssignableFrom(t)))
				return convert(new BigDecimal(s), t);
		}
		if (type == ByteKey.class && value instanceof byte[])
			return new ByteKey((byte[]) value);
		if (type == byte[].class && value instanceof ByteKey)
			return ((ByteKey) value).getBytes();
		if (type == RsaPrivateKey.class && value instanceof byte[])
			try
			{
				return PrivateKeyInfoCodec.decodePrivateKey((AsnSequence) Asn1Parser.parse((byte[]) value));
			}
			catch (java.io.IOException | java.text.ParseException e)
			{
				throw new IllegalStateException("Cannot decode the private key: " + e.getMessage(), e);
			}
		if (type == String.class)
		{
			if (value instanceof byte[])
				return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
			return value.toString();
		}
		return value;
	}

	private static Class<?> box(Class<?> type)
	{
		if (!type.isPrimitive()) return type;
		if (type == long.class) return Long.class;
		if (type == int.class) return Integer.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == boolean.class) return Boolean.class;
		return Character.class;
	}

	/**
	 * Adds a search condition: the attribute compared with the operator (LIKE ... NOT_IN) to the
	 * value. For IN and NOT_IN the value is a collection, an array, a comma separated string or a
	 * pattern entity whose selected attribute forms a subquery.
	 */
	public void addCondition(String attribute, int operator, Object value) throws DatabaseException
	{
		if (attribute == null || operator < LIKE || operator > NOT_IN)
			throw new DatabaseException("Invalid search condition on " + attribute + " with operator " + operator);
		conditions.add(new Condition(attribute, operator, value));
	}

	public void addCriterion(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void addSearchCondition(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void setInCondition(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void setInPattern(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void setQbePattern(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void setQueryPattern(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void setInSubquery(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void addPatternCondition(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	public void addFilter(String attribute, int operator, Object value) throws DatabaseException
	{
		addCondition(attribute, operator, value);
	}

	/** Applies a function (FUNCTION_LOWER) to the column of the attribute in this pattern's conditions. */
	public void addWhereFunctionPattern(String attribute, int function) throws InvalidStateException
	{
		if (function != FUNCTION_LOWER)
			throw new InvalidStateException("Unknown function " + function + " for " + attribute);
		functions.put(attribute.toLowerCase(Locale.ROOT), function);
	}

	/** The column expression of the attribute, with its function applied. */
	public String columnExpression(String attribute)
	{
		Integer function = functions.get(attribute.toLowerCase(Locale.ROOT));
		return function == null ? attribute : "LOWER(" + attribute + ")";
	}

	/** A further pattern; a search finds the rows that match this pattern or any of these. */
	public void addUnionPattern(Entity pattern)
	{
		unionPatterns.add(pattern);
	}

	public List<Entity> getUnionPatterns()
	{
		return Collections.unmodifiableList(unionPatterns);
	}

	public List<Condition> getConditions()
	{
		return Collections.unmodifiableList(conditions);
	}

	public String getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}

	/** The most rows a search by this pattern returns; null for all. */
	public Long getLimit()
	{
		return limit;
	}

	public void setLimit(Long limit)
	{
		this.limit = limit;
	}

	/**
	 * Attributes whose null value counts: an update sets them to NULL, a search asks for NULL.
	 */
	public void setNullFields(String[] nullFields)
	{
		this.nullFields = nullFields;
	}

	public void setFieldsToNull(String[] fields)
	{
		setNullFields(fields);
	}

	public void setColumnsToNull(String[] fields)
	{
		setNullFields(fields);
	}

	public void setNullColumns(String[] fields)
	{
		setNullFields(fields);
	}

	public void setNullCriteria(String[] fields)
	{
		setNullFields(fields);
	}

	public void setMissingFields(String[] fields)
	{
		setNullFields(fields);
	}

	public void setFieldsToUpdate(String[] fields)
	{
		setNullFields(fields);
	}

	public void setNullAttributes(String[] fields)
	{
		setNullFields(fields);
	}

	public void setUpdateNullAttributes(String[] fields)
	{
		setNullFields(fields);
	}

	public String[] getNullFields()
	{
		return nullFields == null ? new String[0] : nullFields;
	}

	/** Attributes a search asks to be not NULL. */
	public void setNotNullFields(String[] notNullFields)
	{
		this.notNullFields = notNullFields;
	}

	public String[] getNotNullFields()
	{
		return notNullFields == null ? new String[0] : notNullFields;
	}

	/** A search reads only the key and the attributes that are set in the given pattern. */
	public void setFieldSelection(Entity selection)
	{
		this.fieldSelection = selection;
	}

	public void setSelectPattern(Entity selection)
	{
		setFieldSelection(selection);
	}

	public void setJoinPattern(Entity selection)
	{
		setFieldSelection(selection);
	}

	public void setPattern(Entity selection)
	{
		setFieldSelection(selection);
	}

	public Entity getFieldSelection()
	{
		return fieldSelection;
	}

	/** A search reads only the key and the named attributes. */
	public void setRequestedFields(String[] requestedFields)
	{
		this.requestedFields = requestedFields;
	}

	/** Whether a search reads the attribute: without a selection, all are read. */
	public boolean isSelected(String attribute)
	{
		if (requestedFields != null)
		{
			for (String f : requestedFields)
				if (f.equalsIgnoreCase(attribute))
					return true;
			return false;
		}
		return fieldSelection == null || fieldSelection.getAttribute(attribute) != null;
	}

	/** Throws when the optional value is longer than max. */
	protected void validateLength(String value, String name, int max) throws FieldValidationException
	{
		if (value != null && value.length() > max)
			throw new FieldValidationException(this, name, BoErrorType.TOO_LONG, max);
	}

	/** Throws when the required value is missing or longer than max. */
	protected void checkLength(String name, String value, int max) throws FieldValidationException
	{
		if (value == null)
			throw new FieldValidationException(this, name, BoErrorType.REQUIRED);
		validateLength(value, name, max);
	}

	protected void checkOptionalLength(String name, String value, int max) throws FieldValidationException
	{
		validateLength(value, name, max);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "#" + getId();
	}
}
