// Stand-in for a vendor system_server notification service (host program, not rebuilt here), one of the names the
// module's system_server hook tries: apps' notifications are queued through it.
package com.meizu.notification;

import android.app.Notification;

public class NotificationManagerService {

    public void enqueueNotificationInternal(String pkg, String opPkg, int callingUid, int callingPid, String tag,
            int id, Notification notification, int userId) {
    }
}
