// Stand-in for SystemUI's notification listener, a class of the host program (SystemUI, not rebuilt here) that the
// module looks up by name and hooks: SystemUI hands it each notification posted.
package com.android.systemui.statusbar;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener {

    public void onNotificationPosted(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
    }
}
