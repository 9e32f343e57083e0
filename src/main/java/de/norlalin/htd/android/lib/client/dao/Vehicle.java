package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.R;

/**
 * The means of transport of one leg of a connection. Type codes: -1 footpath (no platform, a map
 * route instead), -2 a leg without direction (e.g. a transfer), 1 train, 2 suburban train,
 * 3 underground, 4 tram, 5 bus, 6 ship.
 */
public abstract class Vehicle {

    private static final String[] NAMES = {"Zug ", "S-Bahn ", "U-Bahn ", "Straßenbahn ", "Bus ", "Schiff "};

    public abstract int getTypeCode();

    /**
     * The text the server gives for the vehicle: the line label, or the name of a footpath.
     */
    public abstract String getTypeText();

    public abstract String getLine();

    public abstract String getDirection();

    /**
     * The name of the kind of vehicle put before its text, e.g. "Bus " for code 5; empty for the
     * special codes and unknown ones, whose text names them on its own.
     */
    public static String getText(int typeCode) {
        return typeCode >= 1 && typeCode <= NAMES.length ? NAMES[typeCode - 1] : "";
    }

    public int getIcon() {
        switch (getTypeCode()) {
            case -1:
                return R.drawable.ic_vm_fussweg;
            case 1:
            case 2:
            case 3:
                return R.drawable.ic_vm_zug;
            case 4:
                return R.drawable.ic_vm_strassenbahn;
            case 5:
                return R.drawable.ic_vm_bus;
            default:
                return R.drawable.ic_vm_sonstige;
        }
    }
}
