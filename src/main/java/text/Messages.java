package text;

/**
 * Messages built around a number.
 */
public final class Messages {
    private Messages() {
    }

    public static String format(int number, String before, String after) {
        return before + number + after;
    }
}
