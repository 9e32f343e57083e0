package de.norlalin.htd.android.lib.dialog.model.error;

import android.content.Context;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;

/**
 * What ErrorDialog shows: the server's error text when there is one, else the message.
 */
public final class ErrorDialogModel {

    public final Context context;
    public final String title;
    public final String processName;
    public final String errorCode;
    public final String errorMessage;
    public final String message;
    public final NoOpDialogListener listener;

    public ErrorDialogModel(ErrorDialogBuilder builder) {
        context = builder.context;
        title = builder.title;
        processName = builder.processName;
        errorCode = builder.errorCode;
        errorMessage = builder.errorMessage;
        message = builder.message;
        listener = builder.listener;
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public String getProcessName() {
        return processName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public NoOpDialogListener getListener() {
        return listener;
    }

    /**
     * The text to show: the error text when it is not empty, else the message.
     */
    public String getDisplayText() {
        return TextUtils.isEmpty(errorMessage) ? message : errorMessage;
    }

    public static final class ErrorDialogBuilder {
        public Context context;
        public String title;
        public String processName;
        public String errorCode;
        public String errorMessage;
        public String message;
        public NoOpDialogListener listener;

        public ErrorDialogBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public ErrorDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The request whose answer failed; it goes to the log.
         */
        public ErrorDialogBuilder setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public ErrorDialogBuilder setErrorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * The error text from the server; shown instead of the message when not empty.
         */
        public ErrorDialogBuilder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public ErrorDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Called when the dialog is closed.
         */
        public ErrorDialogBuilder setListener(NoOpDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public ErrorDialogModel build() {
            return new ErrorDialogModel(this);
        }
    }
}
