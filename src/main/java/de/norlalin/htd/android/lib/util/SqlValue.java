package de.norlalin.htd.android.lib.util;

import android.database.DatabaseUtils;

/**
 * Turns a value into an SQL literal for the statements that HandyTicketDatabase builds as text.
 */
public final class SqlValue {

    private SqlValue() {
    }

    /**
     * A quoted, escaped string literal ("it's" gives 'it''s'), or NULL for null.
     */
    public static String toSqlValue(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }
}
