package app.emv2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The trace value of a transaction for the verification data: the time it starts, to the second.
 */
public class TraceGenerator {
    public static String next() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
