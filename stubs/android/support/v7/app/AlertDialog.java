// Stand-in for the support library's AlertDialog (com.android.support is not served here): the
// framework's android.app.AlertDialog, with a Builder whose buttons take the framework's OK and
// Cancel texts.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The support library's AlertDialog extends AppCompatDialog, not the framework's
 * android.app.AlertDialog as this stub does, so instanceof checks and theming differ.
 */
public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int titleRes;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * The support library has no listener-only overload; its setPositiveButton also takes the
         * button text, while here create() always supplies the framework's OK text.
         */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (titleRes != 0) dialog.setTitle(titleRes);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
