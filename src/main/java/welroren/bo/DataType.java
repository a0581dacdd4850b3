/*
 * Entity for data types, identified by an id and described by a name. setDataTypeByName sets the
 * id by asking DataTypeHandler for it. setDataTypeId sets the matching description for ids 1 to 6.
 */
package welroren.bo;

import seltato.DataTypeHandler;
import seltato.Entity;
import seltato.Log;
import seltato.ServiceException;

public class DataType extends Entity {

	private static final long serialVersionUID = 20221228001L;

	private static final String[] attributeNames = { "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public void setDataTypeByName(String name) throws ServiceException {
		// The int from DataTypeHandler.getId is widened to long; any ServiceException from the
		// lookup passes to the caller.
		setId((long) DataTypeHandler.getId(name));
	}
	
	@Override
	public String getDescription() {
		return super.getDescription();
	}
	
	/**
	 * Sets the description matching the given data type id.
	 * 
	 * @param id the data type id
	 */
	public void setDataTypeId(Long id) {
		
		// id.intValue() throws a NullPointerException on null. Ids 1 to 6 set a fixed description,
		// so 4 gives "Date". Any other id only logs an error and leaves the description as it was.
		// This method never stores the id itself.
		switch (id.intValue()) {
		case 1:
			setDescription("String");
			break;
		case 2:
			setDescription("Boolean");
			break;
		case 3:
			setDescription("Numeric");
			break;
		case 4:
			setDescription("Date");
			break;
		case 5:
			setDescription("User");
			break;
		case 6:
			setDescription("multilinestring");
			break;
		default:
			Log.error("Error while processing unknown datatype id " + id);
			break;
		}
	}
}
