/*
 * Mutable holder for a person's salutation, name, birth date and email, with equality over all
 * five fields and a copy constructor that duplicates them. Strings default to empty and birthDate
 * to null. The setters store whatever they are given, including null.
 */
package de.norlalin.htd.android.lib.util;

import androidx.core.util.ObjectsCompat;

import java.util.Date;

public final class PersonData
{
	public String	salutation	= "";
	public String	surname		= "";
	public String	firstName	= "";
	public Date		birthDate	= null;
	public String	email			= "";
	
	public PersonData()
	{
		
	}
	
	public String getSalutation()
	{
		return salutation;
	}
	
	public void setSalutation(String salutation)
	{
		this.salutation = salutation;
	}
	
	public String getSurname()
	{
		return surname;
	}
	
	public void setSurname(String surname)
	{
		this.surname = surname;
	}
	
	public String getFirstName()
	{
		return firstName;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public Date getBirthDate()
	{
		return birthDate;
	}
	
	public void setBirthDate(Date birthDate)
	{
		this.birthDate = birthDate;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		// Requires the exact PersonData class. Each field is then compared null-safely, and the
		// first mismatch returns false.
		if ((o == null) || (PersonData.class != o.getClass()))
			return false;
		
		PersonData person = (PersonData) o;
		
		if (!ObjectsCompat.equals(getSalutation(), person.getSalutation()))
			return false;
		else if (!ObjectsCompat.equals(getSurname(), person.getSurname()))
			return false;
		else if (!ObjectsCompat.equals(getFirstName(), person.getFirstName()))
			return false;
		else if (!ObjectsCompat.equals(getBirthDate(), person.getBirthDate()))
			return false;
		else if (!ObjectsCompat.equals(getEmail(), person.getEmail()))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return HashUtils.hash(
				getSalutation(),
				getSurname(),
				getFirstName(),
				getBirthDate(),
				getEmail());
	}
	
	public PersonData(PersonData person)
	{
		// Strings that StringUtils.isEmpty reports as empty become "", and the rest are copied
		// into a new String. So a source whose surname is null gives a copy whose surname is "",
		// and that copy is not equal to its source.
		salutation = (StringUtils.isEmpty(person.getSalutation()) ? "" : (String.copyValueOf(person.getSalutation().toCharArray())));
		surname = (StringUtils.isEmpty(person.getSurname()) ? "" : (String.copyValueOf(person.getSurname().toCharArray())));
		firstName = (StringUtils.isEmpty(person.getFirstName()) ? "" : (String.copyValueOf(person.getFirstName().toCharArray())));
		// birthDate gets its own Date, so changing the copy's date leaves the source's date
		// unchanged.
		birthDate = (person.getBirthDate() != null ? new Date(person.getBirthDate().getTime()) : null);
		email = (StringUtils.isEmpty(person.getEmail()) ? "" : (String.copyValueOf(person.getEmail().toCharArray())));
	}
}
