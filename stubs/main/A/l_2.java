/*
 * Stand-in for media3's Loader.LoadTask (the task a Loader is running), which the library keeps
 * private.
 */
package A;

public final class l_2 {
}
