// Stand-in for AndroidX AppCompat's AlertDialog (AndroidX is not served here): the platform
// AlertDialog and its Builder, which give the same setTitle, setMessage, setPositiveButton and create.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
