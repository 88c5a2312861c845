package unnamed;

/**
 * Stand-in for the channel configuration. getMode() picks the SMS-shop layout: 0 = five offers,
 * 1 = three. The stand-in always answers 0.
 */
public final class Navigation {
    public static int getMode() {
        return 0;
    }
}
