/*
 * Stand-in for media3's package-private TtmlStyle, as far as AudioFiles.mergeSources uses it: a
 * style that can be chained with others. It carries no attributes here, so chaining copies none.
 */
package g0;

public final class h_2 {
    public h_2 a(h_2 ancestor) {
        return this;
    }
}
