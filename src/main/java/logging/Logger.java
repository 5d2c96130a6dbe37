package logging;

import android.util.Log;

public class Logger {

    // Writes the message to Android's log under the tag.
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
