/*
 * Holds one payment method, either a bank debit or a credit card, and writes it as a <bez> XML
 * fragment. The copy constructor, equals and hashCode all cover the same twelve fields. toXml
 * chooses which fields to write from type.
 */
package de.norlalin.htd.android.lib.util;

import androidx.core.util.ObjectsCompat;

import java.util.Calendar;
import java.util.Date;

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
	/**
	 * Unlike the other string fields, paymentExtra starts as null rather than empty; equals
	 * handles the null through ObjectsCompat.equals.
	 */
	public String	paymentExtra;
	public String	accountOwner = "";
	public String	sepaMandat = "";
	public String	noEmail = "";
	
	public PaymentInfo()
	{
	}
	
	public PaymentInfo(PaymentInfo other)
	{
		type = other.type;
		bic = other.bic;
		iban = other.iban;
		accountHolder = other.accountHolder;
		cardType = other.cardType;
		cardNumber = other.cardNumber;
		cvc = other.cvc;
		// The Date is copied so the new object does not share a mutable Date with other. The
		// strings can be shared because they are immutable.
		validUntil = other.validUntil != null ? new Date(other.validUntil.getTime()) : null;
		paymentExtra = other.paymentExtra;
		accountOwner = other.accountOwner;
		sepaMandat = other.sepaMandat;
		noEmail = other.noEmail;
	}
	
	public String toXml(boolean pShort)
	{
		String aktPayDate = "<bez>";
		aktPayDate += "<type>" + type + "</type>";
		
		Calendar cal = Calendar.getInstance();
		
		// type must not be null, as compareTo is called on it. A type matching neither branch,
		// e.g. BEZ_PREPAID, yields only <bez><type>BEZ_PREPAID</type></bez>.
		if (type.compareTo("BEZ_LEV") == 0)
		{
			aktPayDate += "<bic>" + StringUtils.escapeXml(bic) + "</bic>";
			aktPayDate += "<iban>" + StringUtils.escapeXml(iban) + "</iban>";
			aktPayDate += "<inh>" + StringUtils.escapeXml(accountHolder) + "</inh>";
		}
		else if ((type.compareTo("BEZ_CREDITCARD") == 0) || (type.compareTo("BEZ_CREDITCARDDIREKT") == 0))
		{
			aktPayDate += "<kartenTyp>" + StringUtils.escapeXml(cardType) + "</kartenTyp>";
			aktPayDate += "<kartenNr>" + StringUtils.escapeXml(cardNumber) + "</kartenNr>";
			aktPayDate += "<cvc>" + StringUtils.escapeXml(cvc) + "</cvc>";
			aktPayDate += "<inh>" + StringUtils.escapeXml(accountHolder) + "</inh>";
			// When validUntil is null, cal keeps the current time from getInstance, so gueltigBis
			// carries today's date.
			if (validUntil != null)
				cal.setTime(validUntil);
			aktPayDate += "<gueltigBis>" + DateFormatter.format(cal) + "</gueltigBis>";
		}
		
		aktPayDate += "</bez>";
		
		return aktPayDate;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Because getClass is compared, a subclass instance is never equal to a PaymentInfo, even
		// when all its fields match.
		if (o == null || getClass() != o.getClass())
			return false;
		PaymentInfo that = (PaymentInfo) o;
		return ObjectsCompat.equals(type, that.type) && ObjectsCompat.equals(bic, that.bic)
				&& ObjectsCompat.equals(iban, that.iban) && ObjectsCompat.equals(accountHolder, that.accountHolder)
				&& ObjectsCompat.equals(cardType, that.cardType) && ObjectsCompat.equals(cardNumber, that.cardNumber)
				&& ObjectsCompat.equals(cvc, that.cvc) && ObjectsCompat.equals(validUntil, that.validUntil)
				&& ObjectsCompat.equals(paymentExtra, that.paymentExtra) && ObjectsCompat.equals(accountOwner, that.accountOwner)
				&& ObjectsCompat.equals(sepaMandat, that.sepaMandat) && ObjectsCompat.equals(noEmail, that.noEmail);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes exactly the fields that equals compares, in the same order.
		return HashUtils.hash(type, bic, iban, accountHolder, cardType, cardNumber, cvc, validUntil, paymentExtra,
				accountOwner, sepaMandat, noEmail);
	}
}
