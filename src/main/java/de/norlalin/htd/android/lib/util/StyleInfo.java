package de.norlalin.htd.android.lib.util;

import android.database.Cursor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The styling values (name to value) of one organisation, stored in the table
 * style(id_kvp, name, value).
 */
public class StyleInfo {

    public final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * Run before the rows of buildValuesMap are inserted: removes the organisation's old rows, so
     * saving replaces them.
     */
    public String buildDeleteSql(int kvp) {
        return "DELETE FROM style WHERE id_kvp = " + kvp;
    }

    /**
     * One entry: the insert template with the placeholders ##kvp##, ##name## and ##value##,
     * mapped to one {name, value} pair per value, both already SQL literals.
     */
    public HashMap<String, Vector<String[]>> buildValuesMap(int kvp) {
        Vector<String[]> rows = new Vector<String[]>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            rows.add(new String[] {SqlValue.toSqlValue(entry.getKey()), SqlValue.toSqlValue(entry.getValue())});
        }
        HashMap<String, Vector<String[]>> map = new HashMap<String, Vector<String[]>>();
        map.put("INSERT INTO style(id_kvp, name, value) VALUES (##kvp##, ##name##, ##value##)", rows);
        return map;
    }

    public String buildSelectQuery(int kvp) {
        return "SELECT name, value FROM style WHERE id_kvp = " + kvp;
    }

    public void loadFromCursor(Cursor cursor) {
        while (cursor.moveToNext()) {
            values.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("value")));
        }
    }
}
