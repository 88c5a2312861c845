package unnamed;

/**
 * Stand-in for the billing configuration. getMode() picks the story-unlock price text: 0 = the
 * two-SMS text (buyLabels[6]), anything else = the one-SMS text. The stand-in always answers 0.
 */
public final class Billing {
    public static int getMode() {
        return 0;
    }
}
