/*
 * Gives XML response subclasses a toString that XmlReflectionPrinter builds from the object
 * itself.
 */
package de.norlalin.htd.android.lib.xml;

import de.norlalin.htd.android.lib.xml.util.XmlReflectionPrinter;

public abstract class XmlResponseBase {

  @Override
  public String toString() {
    return XmlReflectionPrinter.print(this);
  }
}
