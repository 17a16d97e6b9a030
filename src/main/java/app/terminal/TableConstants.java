package app.terminal;

public class TableConstants {

    // Eight entries; the last one is left at 0.
    public static final int[] SUPPORTED_CODES = new int[]{1, 4, 5, 6, 2, 3, 9, 0};

    /**
     * This is not final, unlike the array reference above, so callers may reassign it.
     */
    public static int DEFAULT_BUFFER_SIZE = 384;


}
