package util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.widget.Toast;

public class AppUtils {

    // Pixels for dp at the display's density; callers have no Context, so the system metrics are used.
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static Intent createSpeechIntent(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        return intent;
    }

    // The content provider's display name for a content URI, the last path segment for others.
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Turn-by-turn navigation to the stop: to the address when byAddress is true, else to its
     * coordinates. Provider 6 never launches an external navigation app, so it throws with a
     * message that the callers show.
     */
    public static Intent createNavigationIntent(double lat, double lon, String address, boolean byAddress,
                                                String navigationMode, int providerId) {
        if (providerId == 6)
            throw new IllegalArgumentException("This provider has no navigation app.");
        String query = byAddress ? address : lat + "," + lon;
        String uri = "google.navigation:q=" + Uri.encode(query)
                + (navigationMode != null ? "&mode=" + navigationMode : "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The overlay service starts it too, from outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
