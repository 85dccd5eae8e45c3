/*
 * Applies media-control broadcasts to the shared player in AyatMediaService.activePlayer. It
 * returns early, with no widget refresh, when there is no player, no current item or no intent
 * action. Each recognized action toggles play and pause, skips, flips repeat, or flips the current
 * item's flag in "native_favorites". Afterwards every type 2 widget is refreshed, including after
 * an unrecognized action.
 */
package com.mivirex.ayat.widgets;

import app.widget.ReferenceWidgetProvider;

import androidx.media3.common.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WidgetMediaAction extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		var activePlayer = com.mivirex.ayat.audio.AyatMediaService.activePlayer;
		if (activePlayer == null)
			return;
		if (activePlayer.getCurrentMediaItem() == null || intent.getAction() == null)
			return;
		switch (intent.getAction()) {
			case "com.mivirex.ayat.toggle" -> {
				if (activePlayer.isPlaying())
					activePlayer.pause();
				else {
					// Before resuming, state 4 seeks to the default position and state 1 prepares
					// the player. The second check runs after the seek.
					if (activePlayer.getPlaybackState() == Player.STATE_ENDED)
						activePlayer.seekToDefaultPosition();
					if (activePlayer.getPlaybackState() == Player.STATE_IDLE)
						activePlayer.prepare();
					activePlayer.play();
				}
			}
			case "com.mivirex.ayat.next" -> {
				activePlayer.seekToNext();
			}
			case "com.mivirex.ayat.previous" -> {
				activePlayer.seekToPrevious();
			}
			case "com.mivirex.ayat.repeat" -> {
				// Alternates repeat mode between 1 and 0, and any other current mode becomes 1.
				activePlayer.setRepeatMode(activePlayer.getRepeatMode() == Player.REPEAT_MODE_ONE ? Player.REPEAT_MODE_OFF : Player.REPEAT_MODE_ONE);
			}
			case "com.mivirex.ayat.favorite" -> {
				String id = activePlayer.getCurrentMediaItem().mediaId;
				var favoritesPrefs = context.getSharedPreferences("native_favorites", Context.MODE_PRIVATE);
				var widgetClasses = ReferenceWidgetProvider.WIDGET_CLASSES;
				// Flips the saved flag for the current media id. An absent id counts as false, so
				// its first toggle stores true.
				favoritesPrefs.edit()
						.putBoolean(id,
								!context.getSharedPreferences("native_favorites", Context.MODE_PRIVATE)
										.getBoolean(id, false))
						.apply();
			}
		}
		ReferenceWidgetProvider.updateWidgetsOfType(context, 2);
	}
}
