package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Payment data written as a <bez> element. Which fields are written depends on type.
 */
public class PaymentInfo implements Describable
{
	// art der bezahlungsArt, z.B. BEZ_LEV, BEZ_CREDITCARD oder BEZ_CREDITCARDDIREKT
	public String	type = "";
	// bic vom betroffenenBankKonto oder leer
	public String	bic = "";
	// iban vom betroffenenBankKonto oder leer
	public String	iban = "";
	// inh vom betroffenenBankKonto bzw. der kreditKarte oder leer
	public String	accountHolder = "";
	// kartenTyp von einer hinterlegten kreditKarte oder leer
	public String	cardType = "";
	// kartenNr von einer hinterlegten kreditKarte oder leer
	public String	cardNumber = "";
	// cvc von einer hinterlegten kreditKarte oder leer
	public String	cvc = "";
	// gueltigBis der kreditKarte oder null
	public Date		validUntil	= null;
	public String	reference;
	public String	extraInfo = "";
	public String	extraText = "";
	public String	remark = "";
	
	/**
	 * Any type other than BEZ_LEV, BEZ_CREDITCARD or BEZ_CREDITCARDDIREKT yields only the type,
	 * e.g. BEZ_PREPAID gives <bez><type>BEZ_PREPAID</type></bez>.
	 */
	public String toXml(boolean pShort)
	{
		String aktPayDate = "<bez>";
		aktPayDate += "<type>" + type + "</type>";
		
		Calendar cal = Calendar.getInstance();
		
		if (type.compareTo("BEZ_LEV") == 0)
		{
			aktPayDate += "<bic>" + bic + "</bic>";
			aktPayDate += "<iban>" + iban + "</iban>";
			aktPayDate += "<inh>" + accountHolder + "</inh>";
		}
		else if ((type.compareTo("BEZ_CREDITCARD") == 0) || (type.compareTo("BEZ_CREDITCARDDIREKT") == 0))
		{
			aktPayDate += "<kartenTyp>" + cardType + "</kartenTyp>";
			aktPayDate += "<kartenNr>" + cardNumber + "</kartenNr>";
			aktPayDate += "<cvc>" + cvc + "</cvc>";
			aktPayDate += "<inh>" + accountHolder + "</inh>";
			// Without validUntil the calendar keeps the current time, so gueltigBis is always
			// written for cards, in that case with today's date.
			if (validUntil != null)
				cal.setTime(validUntil);
			aktPayDate += "<gueltigBis>" + DateFormatter.format(cal) + "</gueltigBis>";
		}
		
		aktPayDate += "</bez>";
		
		return aktPayDate;
	}
	
}
