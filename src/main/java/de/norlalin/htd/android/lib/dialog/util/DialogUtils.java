package de.norlalin.htd.android.lib.dialog.util;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

/**
 * Helpers shared by the dialog builders.
 */
public final class DialogUtils {

    /**
     * Sets the title from the model; a title resource wins over the title text.
     */
    public static AlertDialog.Builder applyTitle(final AlertDialog.Builder builder, final DialogModel model) {
        if (model.getTitleRes() != 0) {
            builder.setTitle(model.getTitleRes());
        } else if (!TextUtils.isEmpty(model.getTitle())) {
            builder.setTitle(model.getTitle());
        }
        return builder;
    }

    /**
     * Sets the message from the model; a message resource wins over the message text.
     */
    public static AlertDialog.Builder applyMessage(final AlertDialog.Builder builder, final DialogModel model) {
        if (model.getMessageRes() != 0) {
            builder.setMessage(model.getMessageRes());
        } else if (!TextUtils.isEmpty(model.getMessage())) {
            builder.setMessage(model.getMessage());
        }
        return builder;
    }

    /**
     * Puts the view into the dialog with the dialog's horizontal margin.
     */
    public static AlertDialog.Builder setContentView(final AlertDialog.Builder builder, final View view) {
        final int margin = builder.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
        return builder.setView(view, margin, margin, margin, 0);
    }

    /**
     * Replaces the positive button's handling once the dialog is shown, so the dialog stays open
     * unless the listener dismisses it. Call before show().
     */
    public static void setPositiveButtonListener(final AlertDialog dialog, final View.OnClickListener listener) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);
            }
        });
    }

    /**
     * Lets links in the message of a shown dialog be clicked.
     */
    public static void makeLinksClickable(final AlertDialog dialog) {
        final TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
