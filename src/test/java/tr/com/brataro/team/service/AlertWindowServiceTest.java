/*
 * Exercises the stop overlay through the path the app uses. open grants the overlay permission,
 * sends startAlertService, and delivers the started service intent to one AlertWindowService,
 * keeping the controller so a later open reaches the running service. Views are looked up in the
 * newest overlay window, which holds the logo button and its card. Tests drive it with touches on
 * the logo, clicks and long presses, then check views, window position, started activities, toasts
 * and calls toward Dart.
 */
package tr.com.brataro.team.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import tr.com.brataro.team.MainActivity;
import tr.com.brataro.team.MainActivityTest;
import tr.com.brataro.team.R;

/** The stop overlay, started through MainActivity's startAlertService as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class AlertWindowServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built anew for each test, so every test starts with its own engine and an empty call list.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * A live list: calls made after this line appear in it, and click reads its last entry.
     */
    private final List<MethodCall> toDart = activity.getFlutterEngine().getDartExecutor().getCallsToDart(MainActivityTest.CHANNEL);
    /**
     * Null until the first open; a test sets it back to null after destroy to get a fresh service.
     */
    private ServiceController<AlertWindowService> controller;
    private View window;

    private void open(Map<String, Object> stop) {
        ShadowSettings.setCanDrawOverlays(true);
        activity.getFlutterEngine().getDartExecutor().callFromDart(MainActivityTest.CHANNEL, "startAlertService", stop);
        // A running overlay gets the next stop as a new start, as Android delivers it
        Intent start = shadowOf(app).getNextStartedService();
        if (controller == null)
            controller = Robolectric.buildService(AlertWindowService.class, start).create();
        controller.withIntent(start).startCommand(0, 1);
        // The newest overlay window is taken, so after a second open the lookups see the updated
        // card.
        window = windows().get(windows().size() - 1);
    }

    // The overlay's windows: the exit target, then the button with its card
    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .toList();
    }

    private <T extends View> T view(int id) {
        return window.findViewById(id);
    }

    private static int drawableOf(ImageButton button) {
        // The resource id the drawable was created from tells which icon is set.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheStopAndHidesWhatTheNextOneLacks() {
        open(MainActivityTest.stop());
        assertEquals("Depot", ((TextView) view(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tvAddress).getVisibility());
        assertEquals("ring twice", ((TextView) view(R.id.tvNotes)).getText().toString());
        assertEquals("back door", ((TextView) view(R.id.tvDriverNotes)).getText().toString());
        assertEquals("3", ((TextView) view(R.id.tvBadge)).getText().toString());
        assertEquals("3", ((TextView) view(R.id.tvSequence)).getText().toString());
        assertEquals(R.drawable.ic_paper_clip_blue_24dp, drawableOf(view(R.id.ibNotes)));
        assertEquals(R.drawable.ic_done_24dp, drawableOf(view(R.id.ibComplete)));
        assertEquals(View.VISIBLE, view(R.id.ibPhone).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ibMessage).getVisibility());

        Map<String, Object> stop = MainActivityTest.stop();
        // Each change hides one view: the address because it equals the name, the empty notes, the
        // null driver notes, and the empty phone number, which hides both the phone and message
        // buttons; isArrived switches the complete icon.
        stop.put("address", "Depot");
        stop.put("notes", "");
        stop.put("driverNotes", null);
        stop.put("phoneNumber", "");
        stop.put("isArrived", true);
        open(stop);
        assertEquals(View.GONE, view(R.id.tvAddress).getVisibility());
        assertEquals(View.GONE, view(R.id.tvNotes).getVisibility());
        assertEquals(View.GONE, view(R.id.tvDriverNotes).getVisibility());
        // With neither kind of note, the notes icon is the plain clip instead of the blue one.
        assertEquals(R.drawable.ic_paper_clip_24dp, drawableOf(view(R.id.ibNotes)));
        assertEquals(R.drawable.ic_done_arrived, drawableOf(view(R.id.ibComplete)));
        assertEquals(View.GONE, view(R.id.ibPhone).getVisibility());
        assertEquals(View.GONE, view(R.id.ibMessage).getVisibility());
    }

    @Test
    public void aMissingSequenceOrABadColourShowsAMessage() {
        Map<String, Object> stop = MainActivityTest.stop();
        // A null sequence, and then an unparsable colour, each end in a toast that carries the
        // exception's text, and the test goes on.
        stop.put("sequence", null);
        open(stop);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NullPointerException"));

        stop.put("sequence", "3");
        stop.put("color", "red-ish");
        open(stop);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Unknown color"));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // All touches go to the logo, which handles both taps and drags.
        view(R.id.ivLogo).dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float x, float y) {
        // A drag is a down at the origin, a halfway move, the full move and an up, so the button
        // moves by (x, y) from where it was.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, x / 2, y / 2);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private WindowManager.LayoutParams place() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @Test
    public void tappingTheButtonOpensAndFoldsTheCard() {
        open(MainActivityTest.stop());
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A down and up at the same point with no move counts as a tap and toggles the card.
        touch(MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, view(R.id.llCard).getVisibility());
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.GONE, view(R.id.llCard).getVisibility());
    }

    @Test
    public void aDraggedButtonKeepsItsPlaceForTheNextOverlay() {
        open(MainActivityTest.stop());
        drag(50, 80);
        assertEquals(50, place().x);
        assertEquals(80, place().y);
        // Destroying and rebuilding the service checks that the position outlives the overlay.
        controller.destroy();
        controller = null;

        open(MainActivityTest.stop());
        assertEquals(50, place().x);
        assertEquals(80, place().y);
        drag(-70, 20);
        // From (50, 80), a drag of (-70, 20) would give x = -20, but x stops at 0 while y reaches
        // 100.
        assertEquals(0, place().x);
        assertEquals(100, place().y);
    }

    @Test
    public void droppingTheButtonOnTheExitTargetClosesTheOverlay() {
        open(MainActivityTest.stop());
        View exit = windows().get(0);
        // Inside the dock area around the exit target at the bottom of the display
        int height = app.getResources().getDisplayMetrics().heightPixels;
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // The exit target shows while the button is held over that area; releasing there removes
        // every overlay window and the service stops itself.
        touch(MotionEvent.ACTION_MOVE, 100, height - 100);
        assertEquals(View.VISIBLE, exit.getVisibility());
        touch(MotionEvent.ACTION_UP, 100, height - 100);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    private void click(int id, String data) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newest call is checked: its data names the button, and routeStopId is the
        // stop's "42".
        MethodCall last = toDart.get(toDart.size() - 1);
        assertEquals("alertActionClicked", last.method);
        assertEquals(Map.of("data", data, "routeStopId", "42"), last.arguments);
    }

    // The newest started activity first
    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString();
    }

    @Test
    public void cardButtonsReachTheDartSide() {
        open(MainActivityTest.stop());
        String navigation = "google.navigation:q=Main%20St%201&mode=d";
        // The card is made visible directly rather than by a tap, since only its buttons are under
        // test here.
        view(R.id.llCard).setVisibility(View.VISIBLE);
        click(R.id.ibNotes, "btnNotes");
        assertEquals(".MainActivity", nextActivity());
        assertEquals(View.GONE, view(R.id.llCard).getVisibility());

        click(R.id.ibCancel, "btnCancel");
        // Cancel and complete each start both MainActivity and navigation to the address.
        assertEquals(".MainActivity", nextActivity());
        assertEquals(navigation, nextActivity());
        click(R.id.ibComplete, "btnComplete");
        assertEquals(".MainActivity", nextActivity());
        assertEquals(navigation, nextActivity());

        view(R.id.llCard).setVisibility(View.VISIBLE);
        click(R.id.ibPhone, "btnPhone");
        // The phone button folds the card, as notes does.
        assertEquals(View.GONE, view(R.id.llCard).getVisibility());
        click(R.id.ibMessage, "btnMessage");

        int sent = toDart.size();
        view(R.id.ibNavigate).performClick();
        assertEquals(navigation, nextActivity());
        view(R.id.llCard).setVisibility(View.VISIBLE);
        view(R.id.ibClose).performClick();
        assertEquals(View.GONE, view(R.id.llCard).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Navigate and close send nothing to the Dart side, as the unchanged count shows; close
        // also folds the card.
        assertEquals(sent, toDart.size());

        click(R.id.btnReturn, "btnReturn");
        assertEquals(".MainActivity", nextActivity());
        // Return brings MainActivity forward, removes the overlay windows and starts nothing else.
        assertTrue(windows().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void provider6ShowsWhyItDoesNotNavigate() {
        Map<String, Object> stop = MainActivityTest.stop();
        stop.put("selectedProviderId", 6);
        open(stop);
        view(R.id.ibNavigate).performClick();
        // With provider 6, navigate starts no activity and shows a non-empty toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }

    @Test
    public void aLongPressCopiesTheNameOrTheAddress() {
        open(MainActivityTest.stop());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        view(R.id.tvName).performLongClick();
        // A long press on the name, and then on the address, puts that text on the clipboard.
        assertEquals("Depot", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        view(R.id.tvAddress).performLongClick();
        assertEquals("Main St 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
