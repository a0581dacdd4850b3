/*
 * Represents a failed field check on an entity, optionally with a maximum length. The text of its
 * message, error text and string form depends on the error code and on whether a non-negative
 * length limit was given.
 */
package seltato;

import welroren.bo.BoErrorType;

public class FieldValidationException extends DatabaseException
{
	private static final long serialVersionUID = 20201116001L;
	
	String value;
	/**
	 * A negative value means no limit is known. Every constructor except the four-argument one
	 * passes -1, so toString then leaves out the "max len" suffix.
	 */
	int maxLength;
	public FieldValidationException(Entity bo, String fieldname, Long errorCode)
	{
		this(bo, fieldname, errorCode, -1);
	}
	public FieldValidationException(Entity bo, String fieldname, Long errorCode, int maxLength)
	{
		super(bo, fieldname, errorCode);
		value = fieldname;
		this.maxLength = maxLength;
	}
	public FieldValidationException(Entity bo, String fieldname)
	{
		this(bo, fieldname, null);
	}
	public FieldValidationException(Entity bo)
	{
		this(bo, null, null);
	}
	public FieldValidationException()
	{
		this(null, null, null);
	}

	@Override
	public String toString()
	{
		if (maxLength < 0)
			return super.toString();
		return super.toString() + " (max len: " + maxLength + ")";
	}
	
	@Override
	public String getErrorText()
	{
		// Both conditions must hold: a maxLength of 40 with TOO_LONG gives "STRING_TOO_LONG (max
		// len: 40)", while the same code with -1 falls back.
		if (maxLength >= 0 && BoErrorType.TOO_LONG.equals(errorCode))
			return "STRING_TOO_LONG (max len: " + maxLength + ")";
		return super.toString();
	}
	
	@Override
	public String getMessage()
	{
		if (errorCode == null)
			return super.getMessage(); // be generic
		// Only codes 1 and 2 add a suffix; any other code gets the same generic message as a null
		// code.
		switch (errorCode.intValue())
		{
		case 1:
			return super.getMessage() + " is non-null but was null";
		case 2:
			return super.getMessage() + " exceeds maximum length";
		}
		return super.getMessage(); // be generic
	}
}
