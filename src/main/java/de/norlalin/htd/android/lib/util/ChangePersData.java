/*
 * Keeps one user's profile in three helper objects (address, personal data, payment info) plus
 * three control media fields. toXml writes the element names anrede, name, vorname, optional
 * birthDate, bez, adress, email and controlMedia in that order. parseUserData reads the same
 * names, handing bez to parsePaymentType and adress to parseAddress. The flat getters and setters
 * read and write straight through to the helper objects, so they share state with whoever holds
 * the objects returned by getAddress or getPersonalData. equals and hashCode cover the same ten
 * values in the same order.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one user's profile (salutation, names, birth date, email, address, payment, control
 * medium) and converts it to and from userData XML.
 */
public class ChangePersData
  implements Describable
{
  /**
   * Created eagerly, so setCity and the other address setters can write into it without a null
   * check; setAddress may replace it.
   */
  public Address address = new Address();
  public PersonData personalData = new PersonData();
  public PaymentInfo paymentData = new PaymentInfo();
  /**
   * The control media fields start as empty strings and a null date; toXml always writes cmNumber
   * and cmType but writes cmDate only when the date is set.
   */
  public String controlMediaType = "";
  public Date controlMediaDate = null;
  public String controlMediaNumber = "";

  /**
   * Leaves every field at its initializer; the Node constructor further down fills them from XML
   * instead.
   */
  public ChangePersData()
  {
  }

  /**
   * Returns the profile as a run of sibling elements with no enclosing root, so it has to be
   * placed inside a parent element before parseUserData can read it back. String values pass
   * through StringUtils.escapeXml before they go into an element, while dates pass through
   * DateFormatter.
   */
  public String toXml(boolean paramBoolean)
  {
    String paymentXml = "";
    // Picks the payment child element from the type string; the three known values are the ones
    // parsePaymentType assigns, so a parsed profile is written back as the same kind of element.
    // The type must not be null, since a switch on a null String throws NullPointerException.
    switch (this.paymentData.type) {
        case "BEZ_LEV":
            {
                paymentXml = "";
                paymentXml += AppSettings.buildXmlElement("IBAN", StringUtils.escapeXml(this.paymentData.iban), null, null);
                paymentXml += AppSettings.buildXmlElement("BIC", StringUtils.escapeXml(this.paymentData.bic), null, null);
                paymentXml += AppSettings.buildXmlElement("accountOwner", StringUtils.escapeXml(this.paymentData.accountOwner), null, null);
                paymentXml += AppSettings.buildXmlElement("noEmail", StringUtils.escapeXml(this.paymentData.noEmail), null, null);
                paymentXml += AppSettings.buildXmlElement("sepaMandat", StringUtils.escapeXml(this.paymentData.sepaMandat), null, null);

                // The five direct debit values become children of a lev element in the order
                // written above.
                paymentXml = AppSettings.buildXmlElement("lev", paymentXml, null, null);
                break;
            }
        case "BEZ_CREDITCARD":
            {
                String cardXml = "";
                cardXml += AppSettings.buildXmlElement("ccOwner", StringUtils.escapeXml(this.paymentData.accountHolder), null, null);
                cardXml += AppSettings.buildXmlElement("ccNumber", StringUtils.escapeXml(this.paymentData.cardNumber), null, null);
                cardXml += AppSettings.buildXmlElement("ccIssuer", StringUtils.escapeXml(this.paymentData.cardType), null, null);
                cardXml += AppSettings.buildXmlElement("cvc", StringUtils.escapeXml(this.paymentData.cvc), null, null);
                // expireDate is written with formatDate here and read with parseDate in
                // parsePaymentType, so both sides must keep the same pattern.
                cardXml += AppSettings.buildXmlElement("expireDate", DateFormatter.formatDate(this.paymentData.validUntil), null, null);

                cardXml = AppSettings.buildXmlElement("cc", cardXml, null, null);
                paymentXml = "";
                paymentXml += cardXml;
                break;
            }
        case "BEZ_PREPAID":
            {
                paymentXml = "";
                // Prepaid carries no data; an empty prepaid element alone marks the type.
                paymentXml += AppSettings.buildXmlElement("prepaid", "", null, null);
                break;
            }
        default:
            {
                // Any other type, including an empty string, leaves no payment child, and the
                // trace call records nothing because logTraceSilent writes no log.
                paymentXml = "";
                LogHelper.logTraceSilent("ChangePersData", "- getAsXML - Unexpected payment type.");
                break;
            }
    }
    // Every branch leaves its result in paymentXml, so the bez element is always emitted, even
    // when it has no child.
    paymentXml = AppSettings.buildXmlElement("bez", paymentXml, null, null);
    String addressXml = "";
    addressXml += AppSettings.buildXmlElement("city", StringUtils.escapeXml(this.address.city), null, null);
    addressXml += AppSettings.buildXmlElement("postalCode", StringUtils.escapeXml(this.address.postalCode), null, null);
    addressXml += AppSettings.buildXmlElement("street", StringUtils.escapeXml(this.address.street), null, null);
    addressXml += AppSettings.buildXmlElement("houseNr", StringUtils.escapeXml(this.address.houseNr), null, null);
    addressXml += AppSettings.buildXmlElement("addInfo", StringUtils.escapeXml(this.address.addInfo), null, null);
    addressXml += AppSettings.buildXmlElement("country", StringUtils.escapeXml(this.address.country), null, null);
    addressXml = AppSettings.buildXmlElement("adress", addressXml, null, null);
    // contact starts with the email element and then gets controlMedia appended, so email comes
    // before controlMedia in the output.
    String contact = AppSettings.buildXmlElement("email", StringUtils.escapeXml(this.personalData.getEmail()), null, null);
    String cmValue = "";
    cmValue += AppSettings.buildXmlElement("cmNumber", StringUtils.escapeXml(this.controlMediaNumber), null, null);
    cmValue += AppSettings.buildXmlElement("cmType", StringUtils.escapeXml(this.controlMediaType), null, null);
    // A null date leaves cmDate out entirely rather than writing an empty element; parseUserData
    // likewise skips an empty cmDate.
    if (this.controlMediaDate != null)
        cmValue += AppSettings.buildXmlElement("cmDate", DateFormatter.formatDate(this.controlMediaDate), null, null);
    contact += AppSettings.buildXmlElement("controlMedia", cmValue, null, null);
    // The name elements come first, in the fixed order anrede, name, vorname.
    String ret = AppSettings.buildXmlElement("anrede", StringUtils.escapeXml(this.personalData.getSalutation()), null, null) + AppSettings.buildXmlElement("name", StringUtils.escapeXml(this.personalData.getSurname()), null, null) + AppSettings.buildXmlElement("vorname", StringUtils.escapeXml(this.personalData.getFirstName()), null, null);
    
    // The birth date goes through a Calendar because formatCalendar takes one; without a birth
    // date no birthDate element is written.
    if (this.personalData.getBirthDate() != null)
    {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(this.personalData.getBirthDate());
      ret += AppSettings.buildXmlElement("birthDate", DateFormatter.formatCalendar(calendar, false), null, null);
    }
      // After the names and the optional birthDate, the order is bez, adress, then email and
      // controlMedia.
      ret += paymentXml + addressXml + contact;
    return ret;
  }

  /**
   * Like the other flat accessors below, this writes straight into the current address object, so
   * it also changes an Address previously handed out by getAddress.
   */
  public void setCity(String paramString)
  {
    this.address.city = paramString;
  }

  /**
   * Sets the card expiry date; setExpireDateText sets the same field from a string.
   */
  public void setExpireDate(Date paramDate)
  {
    this.paymentData.validUntil = paramDate;
  }

  public String getCity()
  {
    return this.address.city;
  }

  public void setEmail(String paramString)
  {
    this.personalData.setEmail(paramString);
  }

  /**
   * Two profiles are equal only if they are of exactly this class and every listed value matches,
   * with two nulls counted as equal. Address and PaymentInfo are compared through their own
   * equals. Personal data is compared field by field (surname, first name, birth date, email,
   * salutation), so other PersonData content does not affect the result. personalData must be
   * non-null on both objects.
   */
  @Override
  public boolean equals(Object paramObject)
  {
    if (this == paramObject)
      return true;

    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // ChangePersData.
    if ((paramObject == null) || (ChangePersData.class != paramObject.getClass()))
      return false;
    ChangePersData other = (ChangePersData)paramObject;
    if (this.address != null ? !this.address.equals(other.address) : other.address != null)
      return false;
    if (this.paymentData != null ? !this.paymentData.equals(other.paymentData) : other.paymentData != null)
      return false;
    // Each check follows the same pattern: if this side is non-null it is compared with equals,
    // otherwise the other side must be null too.
    if (this.personalData.getSurname() != null ? !this.personalData.getSurname().equals(other.personalData.getSurname()) : other.personalData.getSurname() != null)
      return false;
    if (this.personalData.getFirstName() != null ? !this.personalData.getFirstName().equals(other.personalData.getFirstName()) : other.personalData.getFirstName() != null)
      return false;
    if (this.personalData.getBirthDate() != null ? !this.personalData.getBirthDate().equals(other.personalData.getBirthDate()) : other.personalData.getBirthDate() != null)
      return false;
    if (this.personalData.getEmail() != null ? !this.personalData.getEmail().equals(other.personalData.getEmail()) : other.personalData.getEmail() != null)
      return false;
    if (this.controlMediaDate != null ? !this.controlMediaDate.equals(other.controlMediaDate) : other.controlMediaDate != null)
      return false;
    if (this.controlMediaType != null ? !this.controlMediaType.equals(other.controlMediaType) : other.controlMediaType != null)
      return false;
    if (this.controlMediaNumber != null ? !this.controlMediaNumber.equals(other.controlMediaNumber) : other.controlMediaNumber != null)
      return false;
    if (this.personalData.getSalutation() != null ? !this.personalData.getSalutation().equals(other.personalData.getSalutation()) : other.personalData.getSalutation() != null)
      return false;
    return true;
  }

  public String getCountry()
  {
    return this.address.country;
  }

  public String getEmail()
  {
    return this.personalData.getEmail();
  }

  public void setHouseNr(String paramString)
  {
    this.address.houseNr = paramString;
  }

  /**
   * Folds the same ten values that equals compares, in the same order, as i = 31 * i + hash with 0
   * for null, so equal objects get equal hashes. For example, an address hash of 2 and a payment
   * hash of 5 give 31 * 2 + 5 = 67 before the surname is mixed in; int overflow simply wraps
   * around.
   */
  @Override
  public int hashCode()
  {
    int i = this.address != null ? this.address.hashCode() : 0;
    i = 31 * i + (this.paymentData != null ? this.paymentData.hashCode() : 0);
    i = 31 * i + (this.personalData.getSurname() != null ? this.personalData.getSurname().hashCode() : 0);
    i = 31 * i + (this.personalData.getFirstName() != null ? this.personalData.getFirstName().hashCode() : 0);
    i = 31 * i + (this.personalData.getBirthDate() != null ? this.personalData.getBirthDate().hashCode() : 0);
    i = 31 * i + (this.personalData.getEmail() != null ? this.personalData.getEmail().hashCode() : 0);
    i = 31 * i + (this.controlMediaDate != null ? this.controlMediaDate.hashCode() : 0);
    i = 31 * i + (this.controlMediaType != null ? this.controlMediaType.hashCode() : 0);
    i = 31 * i + (this.controlMediaNumber != null ? this.controlMediaNumber.hashCode() : 0);
    i = 31 * i + (this.personalData.getSalutation() != null ? this.personalData.getSalutation().hashCode() : 0);
    return i;
  }

  /**
   * The card number and owner land in cardNumber and accountHolder, which toXml writes as ccNumber
   * and ccOwner.
   */
  public void setCcNumber(String paramString)
  {
    this.paymentData.cardNumber = paramString;
  }

  public void setCcOwner(String paramString)
  {
    this.paymentData.accountHolder = paramString;
  }

  public String getHouseNr()
  {
    return this.address.houseNr;
  }

  public String getCcNumber()
  {
    return this.paymentData.cardNumber;
  }

  public String getCcOwner()
  {
    return this.paymentData.accountHolder;
  }

  public void setBic(String paramString)
  {
    this.paymentData.bic = paramString;
  }

  public String getCvc()
  {
    return this.paymentData.cvc;
  }

  public Date getExpireDate()
  {
    return this.paymentData.validUntil;
  }

  public String getBic()
  {
    return this.paymentData.bic;
  }

  public void setIban(String paramString)
  {
    this.paymentData.iban = paramString;
  }

  /**
   * accountOwner belongs to the direct debit data and is kept apart from the card owner stored in
   * accountHolder.
   */
  public void setAccountOwner(String paramString)
  {
    this.paymentData.accountOwner = paramString;
  }

  /**
   * The type decides which payment block toXml writes; only BEZ_LEV, BEZ_CREDITCARD and
   * BEZ_PREPAID produce one.
   */
  public void setPaymentType(String paramString)
  {
    this.paymentData.type = paramString;
  }

  public void setStreet(String paramString)
  {
    this.address.street = paramString;
  }

  public String getPaymentType()
  {
    return this.paymentData.type;
  }

  public String getStreet()
  {
    return this.address.street;
  }

  /**
   * Returns the held object itself, so changes made through it show up in this profile.
   */
  public PersonData getPersonalData()
  {
    return this.personalData;
  }

  public String getFirstName()
  {
    return this.personalData.getFirstName();
  }

  public String getPostalCode()
  {
    return this.address.postalCode;
  }

  public void setSalutation(String paramString)
  {
    this.personalData.setSalutation(paramString);
  }

  public void setControlMediaDate(Date paramDate)
  {
    this.controlMediaDate = paramDate;
  }

  public void setControlMediaNumber(String paramString)
  {
    this.controlMediaNumber = paramString;
  }

  public void setCountry(String paramString)
  {
    this.address.country = paramString;
  }

  public String getControlMediaNumber()
  {
    return this.controlMediaNumber;
  }

  public void setControlMediaType(String paramString)
  {
    this.controlMediaType = paramString;
  }

  public String getSalutation()
  {
    return this.personalData.getSalutation();
  }

  public void setName(String paramString)
  {
    this.personalData.setSurname(paramString);
  }

  public String getName()
  {
    return this.personalData.getSurname();
  }

  public void setCvc(String paramString)
  {
    this.paymentData.cvc = paramString;
  }

  /**
   * Parses the text with DateFormatter.parseDate, the same parser used for expireDate in XML, and
   * stores whatever it returns, replacing any previous expiry.
   */
  public void setExpireDateText(String paramString)
  {
    this.paymentData.validUntil = DateFormatter.parseDate(paramString);
  }

  public void setNoEmail(String paramString)
  {
    this.paymentData.noEmail = paramString;
  }

  public void setSepaMandat(String paramString)
  {
    this.paymentData.sepaMandat = paramString;
  }

  public void setPaymentExtra(String paramString)
  {
    this.paymentData.paymentExtra = paramString;
  }

  public String getNoEmail()
  {
    return this.paymentData.noEmail;
  }

  public String getSepaMandat()
  {
    return this.paymentData.sepaMandat;
  }

  public String getIban()
  {
    return this.paymentData.iban;
  }

  public String getAccountOwner()
  {
    return this.paymentData.accountOwner;
  }

  public void setFirstName(String paramString)
  {
    this.personalData.setFirstName(paramString);
  }

  public void setPostalCode(String paramString)
  {
    this.address.postalCode = paramString;
  }

  public Date getBirthDate()
  {
    return this.personalData.getBirthDate();
  }

  /**
   * The issuer is kept in cardType and written as ccIssuer.
   */
  public String getCcIssuer()
  {
    return this.paymentData.cardType;
  }

  public void setCcIssuer(String paramString)
  {
    this.paymentData.cardType = paramString;
  }

  public String getControlMediaType()
  {
    return this.controlMediaType;
  }

  public Date getControlMediaDate()
  {
    return this.controlMediaDate;
  }

  public void setBirthDate(Date paramDate)
  {
    this.personalData.setBirthDate(paramDate);
  }

  /**
   * Builds a new profile whose address, personal data and payment info come from those classes'
   * copy constructors, so replacing one of them in the copy does not replace it here. The control
   * media date gets a new Date with the same millisecond value. Each control media string is
   * rebuilt from its characters, or set to an empty string when StringUtils.isEmpty reports it
   * empty.
   */
  @Override
  public ChangePersData clone()
  {
    ChangePersData copy = new ChangePersData();
    copy.setAddress(new Address(getAddress()));
    copy.setPersonalData(new PersonData(getPersonalData()));
    copy.paymentData = new PaymentInfo(this.paymentData);
    copy.setControlMediaType(StringUtils.isEmpty(this.controlMediaType) ? "" : String.copyValueOf(this.controlMediaType.toCharArray()));
    copy.setControlMediaDate(this.controlMediaDate != null ? new Date(this.controlMediaDate.getTime()) : null);
    copy.setControlMediaNumber(StringUtils.isEmpty(this.controlMediaNumber) ? "" : String.copyValueOf(this.controlMediaNumber.toCharArray()));
    return copy;
  }

  public Address getAddress()
  {
    return this.address;
  }

  /**
   * Replaces the address object; the flat address accessors then work on the new one.
   */
  public void setAddress(Address paramAddress)
  {
    this.address = paramAddress;
  }

  public void setPersonalData(PersonData paramPersonData)
  {
    this.personalData = paramPersonData;
  }

  /**
   * Copies the text of each known child of an adress element into the current address object.
   * Children that are missing leave their old values, and a repeated child keeps the text of its
   * last occurrence.
   */
  public final void parseAddress(Node node)
  {
    NodeList localNodeList = node.getChildNodes();
    for (int i = 0; i < localNodeList.getLength(); i++)
    {
      Node localNode = localNodeList.item(i);
      // Only elements count, so whitespace text and comments between elements are skipped.
      if (localNode.getNodeType() != Node.ELEMENT_NODE)
        continue;
      switch (localNode.getNodeName()) {
        case "city":
            {
                // City
                this.address.city = XmlHelper.getNodeText(localNode);
                break;
            }
        case "postalCode":
            {
                // postalCode
                this.address.postalCode = XmlHelper.getNodeText(localNode);
                break;
            }
        case "street":
            {
                // street
                this.address.street = XmlHelper.getNodeText(localNode);
                break;
            }
        case "houseNr":
            {
                // houseNr
                this.address.houseNr = XmlHelper.getNodeText(localNode);
                break;
            }
        case "addInfo":
            {
                // addInfo
                this.address.addInfo =  XmlHelper.getNodeText(localNode);
                break;
            }
        case "country":
            {
                // country
                this.address.country = XmlHelper.getNodeText(localNode);
                break;
            }
        default:
            {
                // Unknown children are logged with logError, which, unlike the logTraceSilent
                // calls elsewhere in this class, writes to LogWriter and to Android's log.
                LogHelper.logError("ChangePersData", "Unexpected element in <adress>.");
                break;
            }
     }
    }
  }

  /**
   * Reads the children of a bez element. The type is set as soon as lev, prepaid or cc is seen,
   * before its children are read. If several of them appear, the last one decides the type, while
   * the fields filled by earlier ones stay. An empty bez, or one with only unknown children,
   * leaves the type as it was.
   */
  public final void parsePaymentType(Node paramNode)
  {
      NodeList localNodeList = paramNode.getChildNodes();
      for (int i = 0; i < localNodeList.getLength(); i++) {
      org.w3c.dom.Node localNode = localNodeList.item(i);
      if (localNode.getNodeType() != Node.ELEMENT_NODE)
        continue;
      switch (localNode.getNodeName()) {
        case "lev":
            {
                paymentData.type ="BEZ_LEV";
                NodeList children = localNode.getChildNodes();
                // Children are matched by exact name, so IBAN and BIC must be upper case, as toXml
                // writes them.
                for (int y = 0; y < children.getLength(); y++) {
                    Node child = children.item(y);
                    if (child.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    switch (child.getNodeName())
                    {
                        case "IBAN":
                            {
                                paymentData.iban = XmlHelper.getNodeText(child);
                                break;
                            }
                        case "BIC":
                            {
                                paymentData.bic=XmlHelper.getNodeText(child);
                                break;
                            }
                        case "accountOwner":
                            {
                                paymentData.accountOwner=XmlHelper.getNodeText(child);
                                break;
                            }
                        case "noEmail":
                            {
                                paymentData.noEmail=XmlHelper.getNodeText(child);
                                break;
                            }
                        case "sepaMandat":
                            {
                                paymentData.sepaMandat=XmlHelper.getNodeText(child);
                                break;
                            }
                        default:
                            {
                                LogHelper.logError("ChangePersData", "Unexpected element in <lev>.");
                            }
                    }
                }
                  break;
            }
        case "prepaid":
            {
                // prepaid has no children to read; only the type changes, and any earlier direct
                // debit or card values stay in paymentData.
                paymentData.type="BEZ_PREPAID";
                break;
            }
        case "cc":
            {
                paymentData.type="BEZ_CREDITCARD";
                NodeList children = localNode.getChildNodes();
                for (int y = 0; y < children.getLength(); y++) {
                Node child = children.item(y);
                if (child.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                switch (child.getNodeName())
                {
                    case "ccOwner":
                        {
                            paymentData.accountHolder = XmlHelper.getNodeText(child);
                            break;
                        }
                    case "ccNumber":
                        {
                            paymentData.cardNumber=XmlHelper.getNodeText(child);
                            break;
                        }
                    case "ccIssuer":
                        {
                            paymentData.cardType = XmlHelper.getNodeText(child);
                            break;
                        }
                    case "cvc":
                        {
                            paymentData.cvc = XmlHelper.getNodeText(child);
                            break;
                        }
                    case "expireDate":
                        {
                            // parseDate turns the text into the expiry date, matching formatDate
                            // in toXml.
                            paymentData.validUntil=DateFormatter.parseDate(XmlHelper.getNodeText(child));
                            break;
                        }
                    default:
                        {
                            LogHelper.logError("ChangePersData", "Unexpected element in <cc>.");
                        }
                        }
                    }
                break;
            }
   
        default:
            {
                // logTraceSilent writes nothing, so unknown payment elements are skipped without a
                // log entry.
                LogHelper.logTraceSilent("ChangePersData", "Unexpected type of payment type (element in <bez>).");
            }
        }
      } 
    // Logs the resulting type once all children are processed; logInfo writes to LogWriter only,
    // not to Android's log.
    LogHelper.logInfo("ChangePersData", paymentData.type);
    }

   
  /**
   * Fields start at their initializers, so anything absent from the XML keeps those defaults.
   */
  public ChangePersData(Node node)
  {
    parseUserData(node);
  }

  /**
   * Values are assigned only for elements that are present, so parsing into an existing object
   * merges into it. Birth and control media dates are read through DateFormatter.parseCalendar,
   * and only when their text is non-empty.
   */
  public void parseUserData(Node paramNode)
  {
    NodeList localNodeList = paramNode.getChildNodes();
    org.w3c.dom.Node localNode;
    int i;
    // Use the children of <userData> if present, otherwise those of the given node
    for (i = 0; i < localNodeList.getLength(); i++)
    {
      // For example, passing the userData element itself finds no userData child, so its own
      // children are used, while passing its parent finds userData and switches to that element's
      // children.
      localNode = localNodeList.item(i);
      if (localNode.getNodeName().equals("userData"))
      {
        localNodeList = localNode.getChildNodes();
        break;
      }
    }
    for (i = 0; i < localNodeList.getLength(); i++)
    {
      localNode = localNodeList.item(i);
      if (localNode.getNodeType() != Node.ELEMENT_NODE)
        continue;
      switch (localNode.getNodeName()) {
      case "anrede":
        this.personalData.setSalutation(XmlHelper.getNodeText(localNode));
        break;
      case "name":
        this.personalData.setSurname(XmlHelper.getNodeText(localNode));
        break;
      case "vorname":
        this.personalData.setFirstName(XmlHelper.getNodeText(localNode));
        break;
      case "birthDate":
        String birthDate = XmlHelper.getNodeText(localNode);
        if (StringUtils.isNotEmpty(birthDate))
        {
          Calendar localCalendar = DateFormatter.parseCalendar(birthDate);
          this.personalData.setBirthDate(localCalendar.getTime());
        }
        break;
      case "bez":
        parsePaymentType(localNode);
        break;
      case "adress":
        parseAddress(localNode);
        break;
      case "email":
        this.personalData.setEmail(XmlHelper.getNodeText(localNode));
        break;
      case "controlMedia":
        // controlMedia children are read in place, and cmType, cmNumber and cmDate may come in any
        // order.
        NodeList children = localNode.getChildNodes();
        for (int y = 0; y < children.getLength(); y++)
        {
          Node child = children.item(y);
          if (child.getNodeType() != Node.ELEMENT_NODE)
            continue;
          switch (child.getNodeName()) {
          case "cmType":
            this.controlMediaType = XmlHelper.getNodeText(child);
            break;
          case "cmNumber":
            this.controlMediaNumber = XmlHelper.getNodeText(child);
            break;
          case "cmDate":
            String cmDate = XmlHelper.getNodeText(child);
            if (StringUtils.isNotEmpty(cmDate))
              this.controlMediaDate = DateFormatter.parseCalendar(cmDate).getTime();
            break;
          default:
            LogHelper.logTraceSilent("ChangePersData", "Unexpected element in <controlMedia>.");
          }
        }
        break;
      default:
        // Other top-level elements are ignored, and logTraceSilent records nothing for them.
        LogHelper.logTraceSilent("ChangePersData", "Unexpected element in <userDataType>.");
      }
    }
  }
}
