/*
 * Sends the notification actions as broadcasts, the way a notification button would, and checks
 * what the receiver does. DONE passes the stop id to the Dart side and clears the app's
 * notifications, CALL opens a dialer only when one resolves, and LIST opens MainActivity.
 */
package tr.com.brataro.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification actions, broadcast to the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action, String key, String value) {
        // The action is the package prefix plus the short action name, carrying one string extra.
        app.sendBroadcast(new Intent("tr.com.brataro.team." + action).putExtra(key, value));
        // The broadcast is delivered on the main looper, so the looper is idled before any
        // assertion reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doneReachesTheDartSideAndClearsTheNotifications() {
        // The activity is built first so that a Flutter engine and channel are there to receive
        // the call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("stops", "Stops", NotificationManager.IMPORTANCE_DEFAULT));
        // Exactly one notification is posted, so a count of zero afterwards shows the receiver
        // cancelled it.
        manager.notify(1, new Notification.Builder(app, "stops").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        broadcast("ACTION_DONE", "routeStopID", "42");

        List<MethodCall> toDart = activity.getFlutterEngine().getDartExecutor().getCallsToDart(MainActivityTest.CHANNEL);
        assertEquals("notificationActionClicked", toDart.get(0).method);
        // The extra key routeStopID reaches Dart as routeStopId.
        assertEquals("42", toDart.get(0).<String>argument("routeStopId"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void callOpensTheDialerOnlyWhereOneIsInstalled() {
        broadcast("ACTION_CALL", "phoneNumber", "555 12");
        // While nothing can handle ACTION_DIAL, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555 12")), dialer);
        broadcast("ACTION_CALL", "phoneNumber", "555 12");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number goes into the tel: URI as given, space included.
        assertEquals("tel:555 12", dial.getDataString());
    }

    @Test
    public void listOpensMainActivity() {
        // The extra is present only because broadcast always adds one.
        broadcast("ACTION_LIST", "unused", "");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
