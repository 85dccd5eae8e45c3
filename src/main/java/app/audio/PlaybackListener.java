/*
 * Handles each event batch for AyatMediaService. While the static reminder flag is set, it ends
 * the reminder's foreground state on any of three player conditions. It then always refreshes
 * widgets of one type, and refreshes notifications only when the event flags hold any of three
 * codes.
 */
package app.audio;

import adhan.NotificationHelper;

import app.widget.ReferenceWidgetProvider;

import com.mivirex.ayat.audio.AyatMediaService;

import j.Y_2;
import j.Z;
import j.b0_2;
import j.p_2;

public final class PlaybackListener implements Z {
    public final AyatMediaService service;

    public PlaybackListener(AyatMediaService service) {
        this.service = service;
    }

    @Override
    public final void H(b0_2 player, Y_2 events) {
        boolean reminderActive = AyatMediaService.reminderActive;
        p_2 flags = events.a;
        AyatMediaService service = this.service;
        // This check runs before the widget and notification refreshes, so those refreshes see the
        // state after the reminder foreground may have been stopped.
        if (reminderActive && (player.l() != null || player.f() == 4 || flags.a.get(5) && !player.t())) {
            service.stopReminderForeground();
        }

        ReferenceWidgetProvider.updateWidgetsOfType(service, 2);
        if (flags.a(1, 14, 5)) {
            NotificationHelper.updateNotifications(service);
        }

    }
}
