/*
 * Shared static values that are not final, so any code may reassign them.
 */
package app.terminal;

public class CommonConstants {
    public static String EMPTY_TEXT = "";

    public static int FLAG_FOUR = 4;

    public static int FLAG_ONE = 1;

    public static int FLAG_TWO = 2;
}
