// Stand-in for Google Play services' GoogleApiAvailability (Google Play services can't run here).
package b.a.a.c.c;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/** Answers that the services are present. */
public class e_2 {
    private static final e_2 instance = new e_2();

    /** The instance. */
    public static e_2 a() {
        return instance;
    }

    /** Whether the services are available: 0, they are. */
    public int c(Context context) {
        return 0;
    }

    /** Whether the user can resolve the error: never here. */
    public boolean c(int errorCode) {
        return false;
    }

    /** The error dialog. */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new Dialog(activity);
    }
}
