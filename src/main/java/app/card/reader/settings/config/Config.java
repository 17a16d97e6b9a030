package app.card.reader.settings.config;

/**
 * Settings and session state of the card reader, shared by CardReader, both drivers and the
 * secure channel. Times are in milliseconds unless a name says otherwise.
 */
public class Config {
    /** Time a command waits for its answer. */
    public static int defaultTimeout = 10 * 1000;
    /** Resends of a command that gets no answer. */
    public static int defaultRetryCount = 2;
    /** Classic driver: rounds of resends before the command fails. */
    public static int defaultTimeoutCount = 2;
    /** Classic driver: one-second ticks between resends. */
    public static int defaultResendCount = 2;
    /** LE driver: resends of a command. */
    public static int maxRetries = 2;
    /** LE driver: one-second ticks between resends. */
    public static int retryInterval = 3;
    /** Timeout of the secure-channel commands. */
    public static int commandTimeout = 10 * 1000;

    /** Set once the secure channel is up; encrypted commands wait until then. */
    public static boolean sessionReady = false;
    /** Session keys of the secure channel (hex): 3DES key and MAC key. */
    public static String desKey;
    public static String macKey;

    // What the reader told about itself while the channel was set up
    public static String deviceCode;
    public static String deviceName;
    public static String serial;
    public static String publicKey;
    public static String randomA;
    public static String randomB;
}
