/*
 * A named group of organisation list entries with an org id, comparable with both entries and
 * other groups for sorting.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;
import java.util.Vector;

public class OrgGroup<T> implements Comparable<T>, Serializable {
    public String name = "";
    public int orgId = -1;
    public Vector<OrgListEntry<?>> entries;

    public OrgGroup() {
        entries = new Vector<>();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares names ignoring case. An entry with this group's org id gives 1, so the group sorts
     * after it. An argument of any other type is compared with the empty name, which gives a
     * positive result unless this name is empty.
     */
    @Override
    public int compareTo(T another) {
        String anotherName = "";

        if(another instanceof OrgListEntry) {
            OrgListEntry anotherEntry = (OrgListEntry)another;
            if(anotherEntry.getOrgId() == orgId) {
                return 1;
            }
            anotherName = anotherEntry.getName();
        } else if (another instanceof OrgGroup) {
            anotherName = ((OrgGroup) another).getName();
        }

        return name.compareToIgnoreCase(anotherName);
    }

    public void addEntry(OrgListEntry<?> entry) {
        entries.add(entry);
    }

    public Vector<OrgListEntry<?>> getEntries() {
        return entries;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }
}
