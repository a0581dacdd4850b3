/*
 * Holds a person's data as an Entity: birth date, birth family name and place, e-mail address,
 * first and last name, nationality, organisation and unit, title, and an array of contacts. Every
 * field except contacts can only be read here.
 */
package welroren.user.bo;

import java.util.Date;
import seltato.Entity;

public class Person extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Date birthDate;
	private String birthFamilyName;
	private String birthPlace;
	/**
	 * contacts is not among the attributeNames, and its getter and setter pass the array itself
	 * rather than a copy.
	 */
	private welroren.bo.Contact[] contacts;
	private String email;
	private String firstName;
	private String lastName;
	private String nationality;
	private String organizationName;
	private String organizationUnit;
	private String title;

	/**
	 * Ten names, one per field except contacts, in the order the fields are declared.
	 */
	private static final String[] attributeNames = { "birthDate", "birthFamilyName", "birthPlace", "email", "firstName", "lastName", "nationality", "organizationName", "organizationUnit", "title" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Date getBirthDate()
	{
		return birthDate;
	}

	public String getBirthFamilyName()
	{
		return birthFamilyName;
	}

	public String getBirthPlace()
	{
		return birthPlace;
	}

	public welroren.bo.Contact[] getContacts()
	{
		return contacts;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getNationality()
	{
		return nationality;
	}

	public String getOrganizationName()
	{
		return organizationName;
	}

	public String getOrganizationUnit()
	{
		return organizationUnit;
	}

	public String getTitle()
	{
		return title;
	}

	public void setContacts(welroren.bo.Contact[] contacts)
	{
		this.contacts = contacts;
	}
}
