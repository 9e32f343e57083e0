/*
 * Shows the dialogs for the Monheim-Pass flows: token expiry, disconnecting, purchase sign-in
 * prompts, result messages and a web info page. Most are plain AlertDialogs that forward button
 * presses to ActionListener or DualActionListener. The pre-purchase prompt is gated by an
 * AppSettings flag that its checkbox can clear. The web view dialog stays hidden until its page
 * finishes loading. Links to the Monheim site are sent from it to an external viewer through an
 * ACTION_VIEW intent.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.config.WebUrls;
import de.norlalin.htd.android.lib.dialog.listener.ActionListener;
import de.norlalin.htd.android.lib.dialog.listener.DualActionListener;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.ui.listener.OverrideUrlListener;
import de.norlalin.htd.android.lib.ui.view.base.WebViewMinSize;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.LocaleUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Utilities for creating Monheim-Pass related dialogs.
 */
public final class MonheimDialogs {

    public static void showTokenExpired(final Context context, final ActionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(context.getString(R.string.err_monheim_token_expired))
                .setPositiveButton(R.string.polish_command_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener is called without a null check here, so callers
                                // must pass one.
                                listener.onAction();
                            }
                        })
                .setNegativeButton(R.string.polish_command_cancel, /* dismiss */ null)
                .show();
    }

    public static void showDisconnectedConfirm(final Context context, final ActionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(ColorUtil.toSpanned(context.getString(R.string.msg_monheim_disconnected)))
                .setPositiveButton(R.string.polish_command_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // A null listener is allowed; OK then only closes the dialog.
                                if (listener != null) {
                                    listener.onAction();
                                }
                            }
                        })
                .setNegativeButton(R.string.polish_command_cancel, /* dismiss */ null)
                .show();
    }

    public static void showDeleteInfo(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(context.getString(R.string.msg_mhp_info_delete))
                .setPositiveButton(R.string.polish_command_ok, /* dismiss */ null)
                .show();
    }

    public static void showAuthBeforePurchase(final Context context, final ActionListener listener) {
        // Shown only while AppSettings still asks for this info; once cleared, the method does
        // nothing.
        if (!AppSettings.needsMonheimPrepurchaseInfo()) {
            return;
        }

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.lbl_dont_show_this_again);

        // The same margin is used left, top and right around the checkbox, with none below.
        final int margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_middle_margin);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.title_Informations)
                .setMessage(ColorUtil.toSpanned(context.getString(R.string.msg_monheim_infrom_auth_before_purchase)))
                .setView(checkBox, margin, margin, margin, 0)
                .setPositiveButton(R.string.lbl_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "don't show again" choice is saved only on Yes; pressing No keeps
                        // the prompt even with the box ticked.
                        if (checkBox.isChecked()) {
                            AppSettings.clearMonheimPrepurchaseInfo();
                        }

                        if (listener != null) {
                            listener.onAction();
                        }
                    }
                })
                .setNegativeButton(R.string.no, /* dismiss */ null)
                .show();

        // Runs after show(), so it works on the dialog as displayed, with its message already laid
        // out.
        DialogUtils.makeLinksClickable(dialog);
    }

    public static void showNotAuthBeforePurchase(final Context context, final DualActionListener listener) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.title_Informations)
                .setMessage(ColorUtil.toSpanned(
                        context.getString(R.string.msg_monheim_infrom_not_auth_before_purchase)))
                .setNeutralButton(R.string.lbl_registration, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSecondaryAction();
                        }
                    }
                })
                .setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPrimaryAction();
                        }
                    }
                })
                .setNegativeButton(R.string.lbl_proceed_without_login, /* dismiss */ null)
                .show();
    }

    public static void showAddSuccess(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(ColorUtil.toSpanned(context.getString(R.string.msg_monheim_success_add)))
                .setPositiveButton(R.string.polish_command_ok, /* dismiss */ null)
                .show();
    }

    public static void showConnectError(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(ColorUtil.toSpanned(context.getString(R.string.err_monheim_connect)))
                .setPositiveButton(R.string.polish_command_ok, /* dismiss */ null)
                .show();
    }

    public static void showDisconnectError(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(ColorUtil.toSpanned(context.getString(R.string.err_monheim_disconnect)))
                .setPositiveButton(R.string.polish_command_ok, /* dismiss */ null)
                .show();
    }

    public static String getLanguageUrl(final Context context) {
        // Only the language part of the locale is used, for example "de" from a German locale.
        return WebUrls.getLocalizedInfoUrl(LocaleUtil.getLocale(context).getLanguage());
    }

    public static void showMonheimWebView(final Context context) {
        final WebViewMinSize web = new WebViewMinSize(context);
        web.loadUrl(getLanguageUrl(context));

        final int margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_middle_margin);

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setTitle(R.string.title_Informations)
                .setView(web, margin, margin, margin, 0)
                .setNegativeButton(R.string.polish_command_ok, /* dismiss */ null)
                .create();

        // As in the general web info dialog, the dialog is shown only once the page has loaded; if
        // it never finishes, nothing appears.
        web.setWebClient(new WebViewMinSize.PageFinishedListener() {
            @Override
            public void onPageFinished() {
                dialog.show();
            }
        });

        web.setOverrideUrlListener(new OverrideUrlListener() {
            @Override
            public boolean shouldOverrideUrl(@NotNull String url) {
                // Plain substring match: any URL containing this text, in host, path or query, is
                // taken out of the web view.
                return url.contains("monheim-pass.de");
            }

            @Override
            public void onOverrideUrl(@NotNull String url) {
                openMonheimLink(context, url);
            }
        });
    }

    public static void openMonheimLink(final Context context, final String link) {
        // Delegates to openUrl.
        openUrl(context, link);
    }

    public static void openUrl(final Context c, final String url) {
        final Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        // Opens the URL with any app that handles ACTION_VIEW; if none is installed, startActivity
        // throws ActivityNotFoundException, which is not caught here.
        c.startActivity(webIntent);
    }
}
