/*
 * Gives database access to EMailGroupType entities through AbstractDao and names two type ids as
 * enum constants. deleteEntity passes every delete to performDelete with false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailGroupType;

/**
 * Datenbankzugriff für E-Mail-Gruppen-Typen<br>
 * <br>
 * 
 */
public class EMailGroupTypeManager extends AbstractDao<EMailGroupType>
{
	/**
	 * The ints are 2 and 3, exposed both as the public field and through getValue().
	 */
	public enum EMailGroupTypeId
	{
		SecSignID(2), SignaturePortal(3);

		public final int value;

		private EMailGroupTypeId(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public EMailGroupTypeManager(RequestContext ctx, DaoSettings settings)
	{
		super(ctx, settings);
	}

	@Override
	protected EMailGroupType create()
	{
		return new EMailGroupType();
	}

	@Override
	public void deleteEntity(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException
	{
		performDelete(entity, connection, false);
	}

}
