/*
 * Inflates view_message and keeps its single TextView. The movement method is set once at
 * inflation, so clickable spans in any message passed to setMessage later react to taps.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.R;

/**
 * A scrollable message whose links can be clicked.
 */
public class MessageView extends InflatedFrameLayout {
    public TextView messageText;

    public MessageView(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_message;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        messageText = view.findViewById(R.id.message_text);
        // LinkMovementMethod sends taps to clickable spans such as ClickableTextSpan and also lets
        // the text scroll.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setMessage(Spanned message) {
        messageText.setText(message);
    }
}
