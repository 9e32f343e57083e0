package de.norlalin.htd.android.lib.ui.view.listpopup;

/**
 * One row of a list popup: the key reported on selection and the title shown.
 */
public class ListPopupItem {
    public final String key;
    public final String title;

    public ListPopupItem(String key, String title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
