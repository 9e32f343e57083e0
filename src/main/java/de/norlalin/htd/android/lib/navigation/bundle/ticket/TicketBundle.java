/*
 * Carries one ticket selection step's state between screens and converts it to and from an Android
 * Bundle under the public keys. fromBundle reads a Bundle into a Builder and build freezes it,
 * while toBundle writes every field back. Because the nullable ids are written only when set, a
 * toBundle and fromBundle round trip keeps null apart from 0.
 */
package de.norlalin.htd.android.lib.navigation.bundle.ticket;

import android.os.Bundle;

/**
 * The ticket handed from one ticket selection screen to the next: the serialized ticket
 * (Ticket.serialize), the field order of the next steps, whether that order is selectable, the
 * selected ticket id, and the favourite it was loaded from.
 */
public final class TicketBundle {
    public static final String KEY_TICKET_DATA = "ticketData";
    public static final String KEY_FIELD_ORDER = "fieldOrder";
    public static final String KEY_SELECTABLE = "selectable";
    public static final String KEY_TICKET_ID = "ticketId";
    public static final String KEY_FAVORITE_ID = "favoriteId";
    public static final String KEY_FAVORITE = "favorite";

    private final String ticketData;
    private final int[] fieldOrder;
    private final boolean selectable;
    private final Long ticketId;
    private final Long favoriteId;
    private final boolean favorite;

    private TicketBundle(Builder builder) {
        this.ticketData = builder.ticketData;
        this.fieldOrder = builder.fieldOrder;
        this.selectable = builder.selectable;
        this.ticketId = builder.ticketId;
        this.favoriteId = builder.favoriteId;
        this.favorite = builder.favorite;
    }

    public String getTicketData() {
        return ticketData;
    }

    /**
     * Returns the same array the caller gave the builder, so changes to it show in this bundle and
     * in any Bundle built from it later.
     */
    public int[] getFieldOrder() {
        return fieldOrder;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public Long getTicketId() {
        return ticketId;
    }

    public Long getFavoriteId() {
        return favoriteId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Null arguments give an empty ticket bundle.
     */
    public static TicketBundle fromBundle(Bundle bundle) {
        Builder builder = new Builder();
        if (bundle != null) {
            // getString and getIntArray give null for absent keys and getBoolean gives false, so a
            // partial bundle leaves those values unset rather than failing. ticketId checks
            // containsKey because getLong would turn a missing id into 0.
            builder.setTicketData(bundle.getString(KEY_TICKET_DATA))
                    .setFieldOrder(bundle.getIntArray(KEY_FIELD_ORDER))
                    .setSelectable(bundle.getBoolean(KEY_SELECTABLE))
                    .setTicketId(bundle.containsKey(KEY_TICKET_ID) ? bundle.getLong(KEY_TICKET_ID) : null);
            // favoriteId and favorite have no public setter, so only this method fills them, by
            // writing the builder's fields directly. A Builder filled through its setters always
            // yields favoriteId null and favorite false.
            builder.favoriteId = bundle.containsKey(KEY_FAVORITE_ID) ? bundle.getLong(KEY_FAVORITE_ID) : null;
            builder.favorite = bundle.getBoolean(KEY_FAVORITE);
        }
        return builder.build();
    }

    public static Bundle toBundle(TicketBundle ticketBundle) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TICKET_DATA, ticketBundle.ticketData);
        bundle.putIntArray(KEY_FIELD_ORDER, ticketBundle.fieldOrder);
        bundle.putBoolean(KEY_SELECTABLE, ticketBundle.selectable);
        // The Longs are written only when non-null, so fromBundle finds the key missing and
        // restores null. A favourite id of 0 is written and comes back as 0, not null.
        if (ticketBundle.ticketId != null) {
            bundle.putLong(KEY_TICKET_ID, ticketBundle.ticketId);
        }
        if (ticketBundle.favoriteId != null) {
            bundle.putLong(KEY_FAVORITE_ID, ticketBundle.favoriteId);
        }
        bundle.putBoolean(KEY_FAVORITE, ticketBundle.favorite);
        return bundle;
    }

    public static final class Builder {
        private String ticketData;
        private int[] fieldOrder;
        private boolean selectable;
        private Long ticketId;
        private Long favoriteId;
        private boolean favorite;

        public Builder setTicketData(String ticketData) {
            this.ticketData = ticketData;
            return this;
        }

        public Builder setFieldOrder(int[] fieldOrder) {
            this.fieldOrder = fieldOrder;
            return this;
        }

        public Builder setSelectable(boolean selectable) {
            this.selectable = selectable;
            return this;
        }

        public Builder setTicketId(Long ticketId) {
            this.ticketId = ticketId;
            return this;
        }

        public TicketBundle build() {
            return new TicketBundle(this);
        }
    }
}
