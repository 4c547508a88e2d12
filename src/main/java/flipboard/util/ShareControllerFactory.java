/*
 * Holds ShareDestination, whose only value, FLIPBOARD, is what ComposeActivity's launch intent
 * takes.
 */
package flipboard.util;

public final class ShareControllerFactory {

    public enum ShareDestination { FLIPBOARD }
}
