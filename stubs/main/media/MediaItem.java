/*
 * Stand-in for media3's VideoSize under the name the library-derived PlaybackController gives it;
 * only its empty value is used.
 */
package media;

public final class MediaItem {
    public static final MediaItem EMPTY = new MediaItem();
}
