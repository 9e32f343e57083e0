package de.norlalin.htd.android.lib.util;

import de.norlalin.htd.android.lib.dbobj.StoredConfig;

/**
 * One organisation (transit association) of the region list, as stored in the table tarife.
 */
public class OrgListEntry<T> {

    public final int orgId;
    public final String name;
    public final String version;
    public final String regURL;
    public final String isExternal;
    public final String assortmentDescr;
    public final String listToShowIn;
    /**
     * Whether the tariff data itself is stored, not just the list entry.
     */
    public boolean dataOfflineAvailable;

    /**
     * An entry of the server's organisation list; its tariff data is not stored yet.
     */
    public OrgListEntry(int orgId, String name, String version, String regURL, String isExternal,
                        String assortmentDescr, String listToShowIn) {
        this.orgId = orgId;
        this.name = name;
        this.version = version;
        this.regURL = regURL;
        this.isExternal = isExternal;
        this.assortmentDescr = assortmentDescr;
        this.listToShowIn = listToShowIn;
    }

    public OrgListEntry(StoredConfig config) {
        this(config.getIdKvp(), config.getName(), config.getVer(), config.getServerUrl(), config.getIsExternal(),
                config.getAssortmentDescr(), config.getLists());
        dataOfflineAvailable = StringUtils.isNotEmpty(config.getStructure());
    }

    public int getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getRegURL() {
        return regURL;
    }

    public String isExternalStr() {
        return isExternal;
    }

    public String getAssortmentDescr() {
        return assortmentDescr;
    }

    public String getListToShowIn() {
        return listToShowIn;
    }

    public boolean isDataOfflineAvailable() {
        return dataOfflineAvailable;
    }
}
