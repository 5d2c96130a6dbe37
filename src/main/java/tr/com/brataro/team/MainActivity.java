/*
 * Bridges a Flutter UI and native Android features over one method channel set up in
 * configureFlutterEngine. Dart calls arrive in onMethodCall, which checks overlay permission,
 * starts speech recognition, hands over or reads the file the activity was opened with, launches
 * navigation, and starts or stops the overlay alert service. Results travel the other way through
 * invokeMethod: speech text from onActivityResult, and actions relayed by two local broadcast
 * receivers. The launch URI is captured in onCreate and cleared once Dart consumes it. The channel
 * is assigned only in configureFlutterEngine, and every callback that reaches Dart goes through
 * it.
 */
package tr.com.brataro.team;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import logging.Logger;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import tr.com.brataro.team.service.AlertWindowService;

import util.AppUtils;

public class MainActivity extends FlutterActivity {
    /**
     * Last values received by the startAlertService channel call; each call overwrites them.
     */
    String stopName, address, routeStopId, phoneNumber, sequence, notes,driverNotes, color;
    /**
     * Lets onActivityResult tell the recognizer's reply apart from other results, such as the
     * overlay settings screen started with request code 0.
     */
    final int speechRequestCode = 99;
    final String version = "1";
    /**
     * URI the activity was launched with, kept until Dart reads it through getIntentData or
     * readImportFile; null when there was none, when it has been consumed, or when it points into
     * the app's own data directory.
     */
    private Uri intentData;
    private MethodChannel channel;
    /**
     * Collects recognized phrases across one speech session; startSpeechToText replaces it with an
     * empty buffer.
     */
    private StringBuilder speechBuffer;

    // onActivityResult for speech result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful speech results that carry data are handled; a cancelled recognition or
        // any other request code is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == speechRequestCode && data != null) {
            Map<String, String> result = new HashMap<>();
            ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the top-ranked hypothesis is kept, and the trailing space separates phrases, so
            // "hello" followed by "world" leaves "hello world " in the buffer.
            String text = texts.get(0).trim() + " ";
            speechBuffer.append(text);
            // Dart receives the whole accumulated text, not just the latest phrase.
            result.put("speechResult", speechBuffer.toString());
            channel.invokeMethod("speechToTextResult", result);
        }
    }

    // Lifecycle and receiver registration
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers are registered with the in-process LocalBroadcastManager, so only
        // broadcasts sent from inside this app, such as NotificationReceiver's
        // notification-action, reach them.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(notificationReceiver, new IntentFilter("notification-action"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(alertReceiver, new IntentFilter("alert-action"));
        // Keep the launch URI for Dart to fetch later, but discard it when it names a file inside
        // the app's private data directory.
        intentData = getIntent().getData();
        if (intentData != null && isAppPrivateFile(intentData))
            intentData = null;
    }

    // Whether a file URI points into the application's own data directory
    private boolean isAppPrivateFile(Uri uri) {
        // URIs with any other scheme, such as content URIs, are never treated as private here.
        if (!"file".equals(uri.getScheme()))
            return false;
        try {
            // Canonical paths resolve symbolic links and .. segments. Appending the separator to
            // both sides keeps a sibling such as /data/app2 from matching /data/app, and still
            // lets the directory itself match.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            // Both the encoded and the decoded form are tested, because percent-escapes can make
            // the two paths differ.
            String[] paths = {uri.getEncodedPath(), uri.getPath()};
            for (String p : paths) {
                if (p == null)
                    continue;
                String canonical = new File(p).getCanonicalPath() + File.separator;
                if (canonical.startsWith(dataDir))
                    return true;
            }
            return false;
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as private, so onCreate drops the URI.
            return true;
        }
    }
    @Override
    protected void onDestroy() {
        // Unregistering is wrapped so that a failure here cannot keep super.onDestroy from
        // running.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    // Read InputStream as String
    private String readStream(InputStream is) throws IOException {
        // Decodes with the platform default charset and ends every line, including the last, with
        // "\n", so "a\r\nb" comes back as "a\nb\n".
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null)
            response.append(inputLine).append("\n");
        // Closing the reader also closes the stream it wraps.
        in.close();
        return response.toString();
    }

    /**
     * Forwards the routeStopID extra to Dart as notificationActionClicked, under the differently
     * cased key routeStopId.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // requireNonNull turns a missing action into an exception, which the catch below
                // only prints.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "notification-action":
                        Map<String, String> result = new HashMap<>();
                        result.put("routeStopId", intent.getStringExtra("routeStopID"));
                        channel.invokeMethod("notificationActionClicked", result);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Forwards alert-action broadcasts to Dart as alertActionClicked, with the data string and the
     * route stop id.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "alert-action":
                        Map<String, String> result = new HashMap<>();
                        String data = intent.getStringExtra("data");
                        // The id arrives as a long extra and is sent as a string, so an absent
                        // extra becomes "0".
                        String routeStopId = String.valueOf(intent.getLongExtra("routeStopId", 0));
                        result.put("data", data);
                        result.put("routeStopId", routeStopId);
                        channel.invokeMethod("alertActionClicked", result);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dispatches each Dart call by method name; an exception that escapes a branch is printed and
     * not passed to result.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Logger.log("onMethodCall: ",call.method);
        try {
            switch (call.method) {
                case "checkDrawOverlayPermission":
                    result.success(checkDrawOverlayPermission());
                    break;
                case "openOverlaySettings":
                    openOverlaySettings();
                    result.success(null);
                    break;
                case "startSpeechToText":
                    try {
                        // A fresh buffer for each session, so phrases from an earlier session are
                        // not carried over; onActivityResult appends to it.
                        speechBuffer = new StringBuilder();
                        startActivityForResult(AppUtils.createSpeechIntent(this), speechRequestCode);
                        result.success("ok");
                    } catch (Exception e) {
                        // If the recognizer intent cannot be built or started, Dart gets an
                        // UNAVAILABLE error instead of "ok".
                        result.error("UNAVAILABLE", "speech unavailable.",null);
                    }
                    break;
                case "getIntentData":
                    // Replies only while a launch URI is pending, with the name from
                    // AppUtils.getFileName and the URI joined by "|". The URI is then cleared, so
                    // it is handed over once.
                    if (intentData != null) {
                        result.success(AppUtils.getFileName(this, intentData) + "|" + intentData.toString());
                        intentData = null;
                    }
                    break;
                case "readImportFile":
                    // A pending launch URI takes priority. The filePath argument is parsed only
                    // when there is none, and a missing or empty path leaves nothing to read.
                    if (intentData == null) {
                        String path = call.argument("filePath");
                        if (path != null && path.length() > 0)
                            intentData = Uri.parse(path);
                    }
                    if (intentData != null) {
                        File file = null;
                        try {
                            // File URIs are opened directly from their encoded path. Any other
                            // scheme, or an exception here such as a null scheme, falls back to
                            // the content resolver.
                            if (intentData.getScheme().equals("file")) {
                                String path = intentData.getEncodedPath();
                                file = new File(path);
                            }
                        } catch (Exception e) {
                            file = null;
                        }
                        // Try-with-resources closes the stream. The URI is cleared only after a
                        // successful read, so a failed read can be tried again.
                        try (InputStream ins = file != null ? new FileInputStream(file)
                                : getContentResolver().openInputStream(intentData)) {
                            result.success(readStream(ins));
                            intentData = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.error("UNAVAILABLE", "File not found.",null);
                        }
                    }
                    else
                        result.error("UNAVAILABLE", "import file not available.",null);
                    break;
                case "startAlertService":
                    stopName = call.argument("name");
                    address = call.argument("address");
                    routeStopId = call.argument("routeStopId");
                    phoneNumber = call.argument("phoneNumber");
                    sequence = call.argument("sequence");
                    notes = call.argument("notes");
                    driverNotes = call.argument("driverNotes");
                    color = call.argument("color");
                    // Numeric and boolean arguments are unboxed straight from the call, so a
                    // missing one throws into the outer catch before any reply is sent.
                    double lat = call.argument("lat");
                    double lon = call.argument("lon");
                    String navigationMode = call.argument("navigationMode");
                    int selectedProviderId = call.argument("selectedProviderId");
                    boolean startByAddress = call.argument("startAppByAddress");
                    boolean startAlertService = call.argument("startAlertService");
                    boolean startNavigation = call.argument("startNavigation");
                    boolean isArrived = call.argument("isArrived");
                    // Navigation launches for every provider except id 6. A launch failure is only
                    // shown as a message, and the alert service below is still started.
                    if (startNavigation && selectedProviderId != 6) {
                        try {
                            startActivity(AppUtils.createNavigationIntent(lat, lon, address, startByAddress, navigationMode, selectedProviderId));
                        } catch (Exception e) {
                            AppUtils.showMessage(getApplicationContext(), e.getMessage());
                        }
                    }
                    if (startAlertService)
                        startAlertService(stopName, address, routeStopId, phoneNumber, sequence, notes, driverNotes, color, lat, lon,
                                startByAddress, navigationMode, selectedProviderId, isArrived);
                    result.success(null);
                    break;
                case "stopAlertService":
                    // An explicit intent for the service class is enough to stop it; no extras are
                    // needed.
                    stopService(new Intent(getApplicationContext(), AlertWindowService.class));
                    result.success(null);
                    break;
                case "openMyApp":
                    // Brings the existing activity forward instead of stacking a new one:
                    // CLEAR_TOP with SINGLE_TOP reuses the instance, and NEW_TASK allows starting
                    // from the application context.
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        GeneratedPluginRegistrant.registerWith(engine);

        // The channel name must match the one the Dart side opens, or calls in either direction
        // find no handler.
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "tr.com.brataro.team/channel");
        channel.setMethodCallHandler(this::onMethodCall);
    }

    public boolean checkDrawOverlayPermission() {
        // Before Android M, overlay permission is granted at install time, so the check passes
        // there; from M on, the user must grant it in settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    public void openOverlaySettings() {
        // The settings screen exists only from M on; on older versions nothing happens, which
        // matches checkDrawOverlayPermission returning true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // onActivityResult ignores request code 0, so returning from settings sends nothing to
            // Dart.
            startActivityForResult(intent, 0);
        }
    }

    public void startAlertService(String stopName, String address, String routeStopId, String phoneNumber, String sequence,
                                  String notes,String driverNotes, String color, double lat, double lon,
                                  boolean startByAddress, String navigationMode, int selectedProviderId, boolean isArrived) {

        // Without overlay permission this returns without starting the service, yet onMethodCall
        // still answers success.
        if (!checkDrawOverlayPermission())
            return;

        Intent intent = new Intent(getApplicationContext(), AlertWindowService.class);
        Bundle bundle = new Bundle();
        bundle.putString("stopName", stopName);
        bundle.putString("address", address);
        // Some bundle keys differ from the channel argument names: routeStopId is stored as
        // routeStopID, and startByAddress as startNavigationAppByAddress.
        bundle.putString("routeStopID", routeStopId);
        bundle.putString("sequence", sequence);
        bundle.putString("notes", notes);
        bundle.putString("driverNotes", driverNotes);
        bundle.putString("phoneNumber", phoneNumber);
        bundle.putString("color", color);
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        bundle.putString("navigationMode", navigationMode);
        bundle.putInt("selectedProviderId", selectedProviderId);
        bundle.putBoolean("startNavigationAppByAddress", startByAddress);
        bundle.putBoolean("isArrived", isArrived);
        intent.putExtras(bundle);
        startService(intent);
    }

}
