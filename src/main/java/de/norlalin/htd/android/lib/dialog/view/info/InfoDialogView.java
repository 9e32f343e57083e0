/*
 * Inflates an info layout and offers setters for its message and image and a getter for its check
 * box; the fields are filled in onInflate, which the setters depend on.
 */
package de.norlalin.htd.android.lib.dialog.view.info;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

/**
 * Message with an optional image and a "do not show again" box.
 */
public class InfoDialogView extends InflatedFrameLayout {
    public TextView messageView;
    public ImageView imageView;
    public CheckBox dontShowAgainBox;

    public InfoDialogView(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_info_dialog;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        messageView = view.findViewById(R.id.info_message);
        imageView = view.findViewById(R.id.info_image);
        dontShowAgainBox = view.findViewById(R.id.info_dont_show_again);
    }

    /**
     * Replaces the whole text on each call; a null message leaves the text empty.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Also sets the image visible; no method here hides it again.
     */
    public void setImage(@DrawableRes int imageRes) {
        imageView.setImageResource(imageRes);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * @return whether "do not show again" is ticked
     */
    public boolean isDontShowAgainChecked() {
        return dontShowAgainBox.isChecked();
    }
}
