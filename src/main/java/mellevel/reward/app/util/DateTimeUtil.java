/*
 * Formats the current time as text for the created_at and updated_at columns.
 */
package mellevel.reward.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    /**
     * Now, in the local time zone and the format that datetime('now','localtime') writes.
     */
    public static String getNowDateTime() {
        // Locale.US keeps the digits ASCII. A new formatter on each call means no SimpleDateFormat
        // is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
