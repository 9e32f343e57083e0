package de.norlalin.htd.android.lib.util;

import androidx.core.util.ObjectsCompat;

import java.util.Date;

/**
 * Compared by value. equals and hashCode use the same five fields, so an instance only stays
 * findable in a hash map while those fields are unchanged.
 */
public final class PersonData
{
	public String	name			= "";
	public String	surname		= "";
	public String	phone			= "";
	public Date		birthDate	= null;
	public String	country		= "";
	
	public PersonData()
	{
		
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getSurname()
	{
		return surname;
	}
	
	public void setSurname(String surname)
	{
		this.surname = surname;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	public Date getBirthDate()
	{
		return birthDate;
	}
	
	public void setBirthDate(Date birthDate)
	{
		this.birthDate = birthDate;
	}
	
	public String getCountry()
	{
		return country;
	}
	
	public void setCountry(String country)
	{
		this.country = country;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if ((o == null) || (PersonData.class != o.getClass()))
			return false;
		
		PersonData person = (PersonData) o;
		
		// ObjectsCompat.equals treats two null fields as equal.
		if (!ObjectsCompat.equals(getName(), person.getName()))
			return false;
		else if (!ObjectsCompat.equals(getSurname(), person.getSurname()))
			return false;
		else if (!ObjectsCompat.equals(getPhone(), person.getPhone()))
			return false;
		else if (!ObjectsCompat.equals(getBirthDate(), person.getBirthDate()))
			return false;
		else if (!ObjectsCompat.equals(getCountry(), person.getCountry()))
			return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return HashUtils.hash(
				getName(),
				getSurname(),
				getPhone(),
				getBirthDate(),
				getCountry());
	}
	
	/**
	 * person must not be null. Strings that StringUtils.isEmpty reports as empty become "".
	 * birthDate gets its own Date, so changing the copy's date object leaves the source unchanged.
	 */
	public PersonData(PersonData person)
	{
		name = (StringUtils.isEmpty(person.getName()) ? "" : (String.copyValueOf(person.getName().toCharArray())));
		surname = (StringUtils.isEmpty(person.getSurname()) ? "" : (String.copyValueOf(person.getSurname().toCharArray())));
		phone = (StringUtils.isEmpty(person.getPhone()) ? "" : (String.copyValueOf(person.getPhone().toCharArray())));
		birthDate = (person.getBirthDate() != null ? new Date(person.getBirthDate().getTime()) : null);
		country = (StringUtils.isEmpty(person.getCountry()) ? "" : (String.copyValueOf(person.getCountry().toCharArray())));
	}
}
