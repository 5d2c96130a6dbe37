/*
 * Drives MainActivity's channel methods from tests, playing the Dart side. Each test calls a
 * method through DartExecutor.callFromDart, then checks the reply and the activities, services and
 * calls back to Dart that Robolectric records. launch builds the activity with an optional VIEW
 * URI, and call launches one with no data when a test has not, so a test that needs launch data
 * must call launch first. stop builds the startAlertService argument map that
 * AlertWindowServiceTest reuses along with CHANNEL.
 */
package tr.com.brataro.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import tr.com.brataro.team.service.AlertWindowService;

/** The method calls from the Dart side, through the channel that MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Public so the other tests call and listen on the same channel name.
     */
    public static final String CHANNEL = "tr.com.brataro.team/channel";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DartExecutor dart;

    private void launch(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data).setClass(app, MainActivity.class);
        // setup takes the activity through create, start and resume, so the engine and its channel
        // exist before any call is sent.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        // Launches lazily, so a test that already called launch keeps its own activity and launch
        // data.
        if (dart == null)
            launch(null);
        return dart.callFromDart(CHANNEL, method, arguments);
    }

    /**
     * Returns a new mutable map on each call, so a test may change entries without affecting
     * others; lat and lon are doubles, selectedProviderId an int and the flags booleans.
     */
    public static Map<String, Object> stop() {
        Map<String, Object> stop = new HashMap<>();
        stop.put("name", "Depot");
        stop.put("address", "Main St 1");
        stop.put("routeStopId", "42");
        stop.put("phoneNumber", "555");
        stop.put("sequence", "3");
        stop.put("notes", "ring twice");
        stop.put("driverNotes", "back door");
        stop.put("color", "#FF0000");
        stop.put("lat", 41.5);
        stop.put("lon", 29.25);
        stop.put("navigationMode", "d");
        stop.put("selectedProviderId", 1);
        stop.put("startAppByAddress", true);
        stop.put("startAlertService", true);
        stop.put("startNavigation", false);
        stop.put("isArrived", false);
        return stop;
    }

    @Test
    public void checkDrawOverlayPermissionRepliesWhetherGranted() {
        assertEquals(false, call("checkDrawOverlayPermission", null).value);
        // The reply follows the permission at call time, not at launch: false first, then true
        // once it is granted.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("checkDrawOverlayPermission", null).value);
    }

    @Test
    public void openOverlaySettingsOpensThePermissionScreenForThisPackage() {
        assertEquals("success: null", call("openOverlaySettings", null).toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The data is "package:" plus the app's package name, so the settings screen opens on this
        // app.
        assertEquals("package:tr.com.brataro.team", started.getDataString());
    }

    @Test
    public void speechResultsComeBackAsOneGrowingTextPerStart() {
        assertEquals("ok", call("startSpeechToText", null).value);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // Each result is trimmed and appended with one trailing space: " go left " gives "go left
        // " (the call at index 0), then "stop" gives "go left stop " at index 1.
        hear(request, " go left ");
        hear(request, "stop");
        List<MethodCall> toDart = dart.getCallsToDart(CHANNEL);
        assertEquals("speechToTextResult", toDart.get(1).method);
        assertEquals("go left stop ", toDart.get(1).<String>argument("speechResult"));

        // A new start resets the text, so the third call carries only "again ".
        call("startSpeechToText", null);
        hear(shadowOf(app).getNextStartedActivity(), "again");
        assertEquals("again ", toDart.get(2).<String>argument("speechResult"));
    }

    private void hear(Intent request, String text) {
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text)));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void speechWithNoRecognizerRepliesUnavailable() {
        launch(null);
        // With activity checks on, starting an activity that nothing resolves fails, as on a
        // device without a recognizer, and the method replies with error code UNAVAILABLE.
        shadowOf(app).checkActivities(true);
        assertEquals("UNAVAILABLE", call("startSpeechToText", null).errorCode);
    }

    @Test
    public void getIntentDataRepliesTheLaunchFileOnce() {
        launch(Uri.parse("file:///sdcard/Download/route.csv"));
        // The reply is the file name, a "|" and the URI; the second call gets no reply at all, so
        // the launch file is handed out only once.
        assertEquals("route.csv|file:///sdcard/Download/route.csv", call("getIntentData", null).value);
        assertEquals("no reply", call("getIntentData", null).toString());
    }

    @Test
    public void aLaunchFileInTheAppsDataDirectoryIsDropped() {
        // The ".." segment still resolves inside the data directory, and the expected "no reply"
        // shows the path is judged after it is resolved.
        launch(Uri.fromFile(new File(app.getApplicationInfo().dataDir, "files/../files/secret.csv")));
        assertEquals("no reply", call("getIntentData", null).toString());
    }

    @Test
    public void readImportFileReadsTheLaunchFileBeforeFilePath() throws Exception {
        File launched = folder.newFile("launched.csv");
        // The CRLF input checks line endings: "a;b\r\nc" comes back as "a;b\nc\n", with every line
        // ending in one "\n".
        Files.writeString(launched.toPath(), "a;b\r\nc");
        File other = folder.newFile("other.csv");
        Files.writeString(other.toPath(), "other");
        launch(Uri.fromFile(launched));
        Map<String, Object> arguments = Map.of("filePath", Uri.fromFile(other).toString());
        // The launch file wins over filePath the first time; once it is taken, the same arguments
        // read other.csv.
        assertEquals("a;b\nc\n", call("readImportFile", arguments).value);
        assertEquals("other\n", call("readImportFile", arguments).value);
    }

    @Test
    public void readImportFileErrors() {
        // Null arguments with no launch file, and a filePath naming a file that does not exist,
        // give different error messages.
        assertEquals("import file not available.", call("readImportFile", null).errorMessage);
        String missing = Uri.fromFile(new File(folder.getRoot(), "missing.csv")).toString();
        assertEquals("File not found.", call("readImportFile", Map.of("filePath", missing)).errorMessage);
    }

    @Test
    public void startAlertServiceNavigatesByAddressOrCoordinatesButNotForProvider6() {
        Map<String, Object> stop = stop();
        stop.put("startNavigation", true);
        stop.put("startAlertService", false);
        call("startAlertService", stop);
        Intent navigation = shadowOf(app).getNextStartedActivity();
        // By address, "Main St 1" is URI-encoded to "Main%20St%201" and mode "d" is appended; the
        // intent carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals("google.navigation:q=Main%20St%201&mode=d", navigation.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, navigation.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        stop.put("startAppByAddress", false);
        call("startAlertService", stop);
        // By coordinates the query is "41.5,29.25", with the comma encoded as %2C.
        assertEquals("google.navigation:q=41.5%2C29.25&mode=d", shadowOf(app).getNextStartedActivity().getDataString());

        stop.put("selectedProviderId", 6);
        call("startAlertService", stop);
        // With provider 6 no navigation starts, and with startAlertService false no service starts
        // either.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startAlertServiceStartsTheOverlayOnlyWithThePermission() {
        // Without the overlay permission the call still succeeds but starts no service.
        assertEquals("success: null", call("startAlertService", stop()).toString());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("success: null", call("startAlertService", stop()).toString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlertWindowService.class.getName(), service.getComponent().getClassName());
        // The service extras use their own keys: routeStopId becomes routeStopID, name becomes
        // stopName and startAppByAddress becomes startNavigationAppByAddress.
        assertEquals("42", service.getStringExtra("routeStopID"));
        assertEquals("Depot", service.getStringExtra("stopName"));
        assertEquals(29.25, service.getDoubleExtra("lon", 0), 0);
        assertEquals(true, service.getBooleanExtra("startNavigationAppByAddress", false));
    }

    @Test
    public void stopAlertServiceStopsTheOverlay() {
        assertEquals("success: null", call("stopAlertService", null).toString());
        assertEquals(AlertWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openMyAppBringsMainActivityToTheFront() {
        assertEquals("success: null", call("openMyApp", null).toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The flags are compared exactly, so no flag beyond clear-top, single-top and new-task may
        // be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                started.getFlags());
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // An unknown method name gets the "not implemented" reply rather than an error.
        assertEquals("not implemented", call("deleteEverything", null).toString());
    }
}
