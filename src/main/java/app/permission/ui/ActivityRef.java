/*
 * Keeps one Activity in a public field for other code to reach.
 */
package app.permission.ui;

import android.app.Activity;

// 持有弹出权限对话框所用的Activity
public class ActivityRef {
    public Activity activity;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }
}
