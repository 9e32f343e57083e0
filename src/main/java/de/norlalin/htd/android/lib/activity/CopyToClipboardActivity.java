package de.norlalin.htd.android.lib.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

/**
 * Shares a coupon: start() opens the share chooser with the share text and offers "copy code" as
 * an extra entry. That entry is this activity, which copies the bare code to the clipboard and
 * closes again without showing anything.
 */
public class CopyToClipboardActivity extends Activity {

    private static final String EXTRA_CODE = "code";

    /**
     * @param activity  starting activity; nothing happens without one
     * @param shareText text handed to the chosen app
     * @param code      coupon code the "copy code" entry puts on the clipboard
     */
    public static void start(final Activity activity, final String shareText, final String code) {
        if (activity == null) {
            return;
        }
        final Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareText);
        final Intent copy = new Intent(activity, CopyToClipboardActivity.class)
                .putExtra(EXTRA_CODE, code);
        final Intent chooser = Intent.createChooser(send, activity.getString(R.string.lbl_share));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{
                new LabeledIntent(copy, activity.getPackageName(), R.string.lbl_copy_code, 0)});
        activity.startActivity(chooser);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String code = getIntent().getStringExtra(EXTRA_CODE);
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && code != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.lbl_coupon_purchase_code), code));
            Toast.makeText(this, R.string.msg_code_copied, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
