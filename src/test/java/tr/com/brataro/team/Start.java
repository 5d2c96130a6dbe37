/*
 * Runs the app as a scripted session rather than as a check: it launches MainActivity, sends each
 * call from the calls property over the channel and prints what follows. After each call it
 * drains, in this order: started activities (granting the overlay permission and feeding the
 * speech results when those screens open); started services (one AlertWindowService gets each
 * start, then the overlay is printed); stopped services (destroying the overlay); and the calls
 * sent back to Dart.
 */
package tr.com.brataro.team;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import tr.com.brataro.team.service.AlertWindowService;

/**
 * The start, as Android starts the app: App, then MainActivity (opened with -Duri when given).
 * This example does the host's part: it plays the Dart side, sending the calls in -Dcalls (JSON:
 * [{"method": "...", "arguments": {...}}]) on the channel, and prints each reply, each call that
 * comes back to the Dart side, and each activity or service that the app starts or stops. A started
 * overlay is created as Android would and the texts it shows are printed. -Dspeech (a JSON list)
 * gives what a recognizer hears after startSpeechToText; after the overlay permission screen has
 * opened, the user grants the permission there.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String CHANNEL = "tr.com.brataro.team/channel";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no overlay runs; it is set on the first started service and cleared when a stop
     * is seen.
     */
    private ServiceController<AlertWindowService> overlay;

    @Test
    public void start() throws Exception {
        String uri = System.getProperty("uri", "");
        // Without a uri property the activity starts as it would from the launcher, with
        // ACTION_MAIN and no data.
        Intent launch = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        launch.setClass(app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // The list fills as the app calls Dart; entries are removed once printed, so each appears
        // only once.
        List<MethodCall> callsToDart = dart.getCallsToDart(CHANNEL);

        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        JSONArray speech = new JSONArray(System.getProperty("speech", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            System.out.println(method + " -> " + dart.callFromDart(CHANNEL, method, toMap(call.optJSONObject("arguments"))));
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  started activity: " + started.toUri(0));
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                    ShadowSettings.setCanDrawOverlays(true);
                    System.out.println("  the user grants the overlay permission");
                }
                if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.getAction()))
                    for (int s = 0; s < speech.length(); s++) {
                        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                                new ArrayList<>(List.of(speech.getString(s))));
                        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, heard);
                    }
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("  started service: " + started.getComponent().getClassName() + " " + started.getExtras());
                if (overlay == null) {
                    // Created only once, so later starts reach the same instance, as Android
                    // delivers a new start to a running service.
                    overlay = Robolectric.buildService(AlertWindowService.class, started).create();
                }
                // Flags 0 and start id 1; the main looper is then idled so posted work runs before
                // the overlay is printed.
                overlay.withIntent(started).startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
                printOverlay();
            }
            for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
                System.out.println("  stopped service: " + stopped.getComponent().getClassName());
                // A stop seen before any start has nothing to destroy.
                if (overlay != null)
                    overlay.destroy();
                overlay = null;
            }
            // Idling here lets calls posted to the main looper reach the Dart side before the list
            // is printed.
            shadowOf(Looper.getMainLooper()).idle();
            while (!callsToDart.isEmpty())
                System.out.println("  to Dart: " + callsToDart.remove(0));
        }
    }

    private void printOverlay() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                printVisible(window, "  overlay: ");
    }

    private void printVisible(View view, String indent) {
        // The card is the one hidden view still walked: a folded card prints a marker followed by
        // its hidden contents, while any other hidden view is skipped along with its children.
        if (view.getId() == R.id.llCard && view.getVisibility() != View.VISIBLE)
            System.out.println(indent + "card, folded:");
        else if (view.getVisibility() != View.VISIBLE)
            return;
        // Text views print only when their text is not empty; image buttons have no text, so they
        // print their content description in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        else if (view instanceof ImageButton)
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        // Children keep the same indent, so the listing is flat.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printVisible(((ViewGroup) view).getChildAt(i), indent);
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        if (json == null)
            return null;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A JSON null becomes Java null rather than JSONObject.NULL; nested objects and arrays
            // stay JSON types.
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }
}
