package de.norlalin.htd.android.lib.dialog.model.entitlement;

import android.content.Context;

import androidx.annotation.StringRes;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.util.ProductConfig;

/**
 * Represents a dialog model for entitlement-related information.
 */
public final class EntitlementDialogModel extends DialogModel {

    /**
     * Constructs a new EntitlementDialogModel with the specified context and status.
     *
     * @param context The context for creating the dialog model.
     * @param status  The entitlement status.
     */
    public EntitlementDialogModel(Context context, String status) {
        // The status must not be null, because switching on a null String throws
        // NullPointerException.
        super(EntitlementStrings.createModel(context, status));
    }

    /**
     * Inner static class responsible for creating entitlement-related strings and settings.
     */
    public static final class EntitlementStrings {

        /**
         * Creates the appropriate DialogModelBuilder based on the provided status.
         *
         * @param context The context for creating the DialogModelBuilder.
         * @param status  The entitlement status.
         * @return The created DialogModelBuilder.
         */
        public static DialogModel.DialogModelBuilder createModel(Context context, String status) {
            // The title is fixed; the message and both button labels come from the status.
            return new DialogModel.DialogModelBuilder()
                    .setTitleRes(R.string.title_Informations)
                    .setMessage(getStatusText(context, status))
                    .setPositiveButtonRes(getPositiveButtonRes(status))
                    .setNegativeButtonRes(getNegativeButtonRes(status));
        }

        /**
         * Retrieves the appropriate StringRes for the positive button based on the entitlement status.
         *
         * @param status The entitlement status.
         * @return The StringRes for the button.
         */
        @StringRes
        public static int getPositiveButtonRes(String status) {
            int resId;

            // Matching is exact and case-sensitive, so "expired" falls to the default.
            switch (status) {
                case "EXPIRED":
                    // Entitlement is expired
                    resId = R.string.ent_upload_again;
                    break;
                case "REJECTED":
                    // Entitlement is rejected
                    resId = R.string.ent_upload_again;
                    break;
                case "EXPIRING":
                    // Entitlement is expiring
                    resId = R.string.btn_lbl_to_ticket_purchase;
                    break;
                case "EXPIRINGANDINCHECK":
                    // Entitlement is expiring and in check
                    resId = R.string.btn_lbl_to_ticket_purchase;
                    break;
                // This also covers INCHECK and AWAITING, which get their own message text but the
                // plain OK label.
                default:
                    // Unknown or other status
                    resId = android.R.string.ok;
                    break;
            }

            return resId;
        }

        /**
         * Retrieves the appropriate StringRes for the negative button based on the entitlement status.
         *
         * @param status The entitlement status.
         * @return The StringRes for the negative button.
         */
        @StringRes
        public static int getNegativeButtonRes(String status) {
            int resId;

            // Only three statuses get a custom negative label; EXPIRING reuses the upload title
            // string.
            switch (status) {
                case "EXPIRINGANDINCHECK":
                    // Entitlement is expiring and in check
                    resId = R.string.ent_delete;
                    break;
                case "INCHECK":
                    // Entitlement is in check
                    resId = R.string.ent_delete;
                    break;
                case "EXPIRING":
                    // Entitlement is expiring
                    resId = R.string.ent_upload_title;
                    break;
                default:
                    // Unknown or other status
                    resId = android.R.string.cancel;
            }
            return resId;
        }

        /**
         * Gets the status text based on the entitlement status.
         *
         * @param context The context for retrieving string resources.
         * @param status  The entitlement status.
         * @return The status text.
         */
        public static String getStatusText(Context context, String status) {
            String text;

            // An unknown status yields an empty message rather than an exception.
            switch (status) {
                case "EXPIRED":
                    text = context.getString(R.string.ent_expired);
                    break;
                case "EXPIRINGANDINCHECK":
                case "INCHECK":
                    // This resource needs a format argument, and both in-check statuses share the
                    // same text.
                    text = context.getString(R.string.ent_being_checked, ProductConfig.getInstance(context).getName());
                    break;
                case "REJECTED":
                    text = context.getString(R.string.ent_rejected);
                    break;
                case "EXPIRING":
                    text = context.getString(R.string.ent_expiring);
                    break;
                case "AWAITING":
                    text = context.getString(R.string.ent_not_valid_yet);
                    break;
                default:
                    text = "";
                    break;
            }

            return text;
        }
    }
}
