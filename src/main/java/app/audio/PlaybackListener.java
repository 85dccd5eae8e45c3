/*
 * Handles each event batch for AyatMediaService. While the static reminder flag is set, it ends
 * the reminder's foreground state on any of three player conditions. It then always refreshes
 * widgets of one type, and refreshes notifications only when the event flags hold any of three
 * codes.
 */
package app.audio;

import adhan.NotificationHelper;

import androidx.media3.common.Player;

import app.widget.ReferenceWidgetProvider;

import com.mivirex.ayat.audio.AyatMediaService;

public final class PlaybackListener implements Player.Listener {
    public final AyatMediaService service;

    public PlaybackListener(AyatMediaService service) {
        this.service = service;
    }

    @Override
    public final void onEvents(Player player, Player.Events events) {
        boolean reminderActive = AyatMediaService.reminderActive;
        AyatMediaService service = this.service;
        // This check runs before the widget and notification refreshes, so those refreshes see the
        // state after the reminder foreground may have been stopped.
        if (reminderActive && (player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_ENDED || events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED) && !player.getPlayWhenReady())) {
            service.stopReminderForeground();
        }

        ReferenceWidgetProvider.updateWidgetsOfType(service, 2);
        if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_MEDIA_METADATA_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
            NotificationHelper.updateNotifications(service);
        }

    }
}
