package seltato;

/**
 * Error of the data layer. It names the entity and the attribute concerned and carries an error
 * code from BoErrorType where one applies.
 */
public class DatabaseException extends RuntimeException
{
	private static final long serialVersionUID = 20201116001L;

	protected Entity entity;
	protected String fieldName;
	protected Long errorCode;

	public DatabaseException(String message)
	{
		super(message);
	}

	public DatabaseException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The message is the attribute, prefixed by the entity's class name, e.g. "Contact.co".
	 */
	public DatabaseException(Entity entity, String fieldName, Long errorCode)
	{
		super((entity == null ? "" : entity.getClass().getSimpleName() + ".") + (fieldName == null ? "" : fieldName));
		this.entity = entity;
		this.fieldName = fieldName;
		this.errorCode = errorCode;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public Long getErrorCode()
	{
		return errorCode;
	}

	public String getErrorText()
	{
		return toString();
	}

	/**
	 * The cause's message, or the error code when there is no cause.
	 */
	public String getDetails()
	{
		if (getCause() != null)
			return String.valueOf(getCause().getMessage());
		return errorCode == null ? "" : "error code " + errorCode;
	}
}
