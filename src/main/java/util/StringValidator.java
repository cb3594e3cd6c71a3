package util;

/**
 * Checks of what the user types.
 */
public class StringValidator {
    /** A user id is 1 to 10 digits, not starting with 0. */
    public static boolean isValidUserId(String text) {
        return text != null && text.matches("[1-9][0-9]{0,9}");
    }
}
