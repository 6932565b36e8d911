/*
 * Ends the calling activity: from API 21 it also removes the task from recents, and below that it
 * only finishes the activity.
 */
package com.fennevex.esign;

import android.app.Activity;
import android.os.Build;

public class ExitApplication {

    /**
     * Closes the module: finishes the activity's task.
     */
    public static void exitApplication(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask();
        } else {
            activity.finish();
        }
    }
}
