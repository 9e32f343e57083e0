package de.norlalin.htd.android.lib.client.dao;

/**
 * A document of the tariff (tariff "references"): its type (e.g. "agb") and url.
 */
public class DocumentReference
{
  public final String type;
  public final String url;
  public final String title;
  public final String fileName;

  public DocumentReference(final String type, final String url, final String title, final String fileName)
  {
    this.type = type;
    this.url = url;
    this.title = title;
    this.fileName = fileName;
  }
}
