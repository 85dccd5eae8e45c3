/*
 * Static one-line wrappers around platform setters for media-metrics track-change and
 * playback-state events, RemoteViews, and notifications and their actions. Each wrapper forwards
 * its arguments unchanged, except where a constant is fixed: the two track-state helpers and the
 * view-height helper. Callers reach these platform methods only through this class.
 */
package adhan;

import android.app.Notification;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.widget.RemoteViews;

import java.util.HashMap;

public abstract class EventBuilders {
    public static void setWidth(TrackChangeEvent.Builder builder, int i) {
        builder.setWidth(i);
    }

    public static void setCodecName(TrackChangeEvent.Builder builder, String str) {
        builder.setCodecName(str);
    }

    public static void setHeight(TrackChangeEvent.Builder builder, int i) {
        builder.setHeight(i);
    }

    public static void setChannelCount(TrackChangeEvent.Builder builder, int i) {
        builder.setChannelCount(i);
    }

    public static PlaybackStateEvent.Builder newPlaybackStateBuilder() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The map pairs sizes with layouts, so the system picks a layout to match the space the widget
     * is given.
     */
    public static RemoteViews newRemoteViews(HashMap hashMap) {
        return new RemoteViews(hashMap);
    }

    public static void disableAuthentication(Notification.Action.Builder builder) {
        // With false, the action can run from the lock screen without the device being unlocked
        // first.
        builder.setAuthenticationRequired(false);
    }

    public static void setForegroundServiceBehavior(Notification.Builder builder, int i) {
        builder.setForegroundServiceBehavior(i);
    }

    public static void setTrackStateNone(TrackChangeEvent.Builder builder) {
        // 0 is TrackChangeEvent.TRACK_STATE_OFF.
        builder.setTrackState(0);
    }

    public static void setVideoFrameRate(TrackChangeEvent.Builder builder, float f) {
        builder.setVideoFrameRate(f);
    }

    public static void setTrackChangeReason(TrackChangeEvent.Builder builder, int i) {
        builder.setTrackChangeReason(i);
    }

    public static void setContainerMimeType(TrackChangeEvent.Builder builder, String str) {
        builder.setContainerMimeType(str);
    }

    public static void setViewLayoutHeight(RemoteViews remoteViews, float f) {
        // The height always goes to this one fixed view id. Unit 1 is TypedValue.COMPLEX_UNIT_DIP,
        // so f is read as dp.
        remoteViews.setViewLayoutHeight(2131165281, f, 1);
    }

    public static void setTrackStateSelected(TrackChangeEvent.Builder builder) {
        // 1 is TrackChangeEvent.TRACK_STATE_ON.
        builder.setTrackState(1);
    }

    public static void setBitrate(TrackChangeEvent.Builder builder, int i) {
        builder.setBitrate(i);
    }

    public static void setSampleMimeType(TrackChangeEvent.Builder builder, String str) {
        builder.setSampleMimeType(str);
    }
}
