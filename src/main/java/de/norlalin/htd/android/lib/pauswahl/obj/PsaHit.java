package de.norlalin.htd.android.lib.pauswahl.obj;

import de.norlalin.htd.android.lib.pauswahl.adapter.ProductListItem;

/**
 * A product of the product list (tariff screen2): its filter masks over the six tariff
 * dimensions (ts, area, time, user, comf, qual), the wizard steps (field order) that follow its
 * selection, the tariff message and AGB shown with it.
 */
public class PsaHit implements ProductListItem
{
  public int id;
  public String title;
  public long[] paramBits;
  public int[] fieldOrder;
  public int messageId;
  public int agbId;
  public String icon = "";
  public String color = "";
  public String productCode = "";
  public String region = "";
  /**
   * Discount of a happy hour product; -1 without one.
   */
  public int discount = -1;

  public PsaHit(final int id, final String title, final long[] paramBits, final int[] fieldOrder,
                final int messageId, final int agbId)
  {
    this.id = id;
    this.title = title;
    this.paramBits = paramBits;
    this.fieldOrder = fieldOrder;
    this.messageId = messageId;
    this.agbId = agbId;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  /**
   * The icon's drawable name.
   */
  @Override
  public String getNote()
  {
    return icon;
  }

  /**
   * The row colour.
   */
  @Override
  public String getExtra()
  {
    return color;
  }

  public void setIcon(final String icon)
  {
    this.icon = icon;
  }

  public void setColor(final String color)
  {
    this.color = color;
  }

  public long[] getParamBits()
  {
    return paramBits;
  }

  public int[] getFieldOrder()
  {
    return fieldOrder;
  }

  public int getMessageId()
  {
    return messageId;
  }

  public String getProductCode()
  {
    return productCode;
  }

  public void setProductCode(final String productCode)
  {
    this.productCode = productCode;
  }

  public String getRegion()
  {
    return region;
  }

  public void setRegion(final String region)
  {
    this.region = region;
  }

  public int getDiscount()
  {
    return discount;
  }

  public void setDiscount(final int discount)
  {
    this.discount = discount;
  }
}
