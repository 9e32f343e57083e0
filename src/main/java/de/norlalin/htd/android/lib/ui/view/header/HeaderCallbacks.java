/*
 * Callbacks for header actions (back, help, settings, close, search text) and for setting the
 * header title or refreshing the header.
 */
package de.norlalin.htd.android.lib.ui.view.header;

public interface HeaderCallbacks {
    void onBackClicked();

    void onHelpClicked();

    void onSettingsClicked();

    void onSearchChanged(String query);

    void onCloseClicked();

    void setHeaderTitle(String title);

    void refreshHeader();
}
