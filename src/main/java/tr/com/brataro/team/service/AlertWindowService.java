/*
 * Shows a floating overlay for one route stop: a draggable logo button that expands into a card
 * with the stop's name, address, notes and action buttons, plus an exit target at the bottom of
 * the screen that closes the overlay when the button is dropped on it. onCreate builds both
 * windows and wires their listeners once, and each onStartCommand then fills the card from intent
 * extras, so the views from onCreate must exist before onStartCommand can update them. Button
 * handlers report to the app through local broadcasts named alert-action that carry an action name
 * and routeStopId, and several of them also bring MainActivity forward or open a navigation app
 * through AppUtils. The button's last dropped position is kept in default shared preferences and
 * restored when the service is created.
 */
package tr.com.brataro.team.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

import logging.Logger;
import tr.com.brataro.team.MainActivity;
import tr.com.brataro.team.R;
import util.AppUtils;

public class AlertWindowService extends Service {

    /**
     * Shared by onCreate, the drag handler, onLogoClick and hideCard; every change to layoutParams
     * only takes effect once it is passed back through updateViewLayout on this manager.
     */
    private WindowManager windowManager;
    private View alertView;
    private View exitView;
    /**
     * Layout of the button/card window, mutated in place: x and y while dragging, and width when
     * the card opens or closes.
     */
    private WindowManager.LayoutParams layoutParams;
    private ImageView logoView, exitImageView;
    private LinearLayout cardLayout;
    private TextView nameView, addressView, notesView, driverNotesView;
    private ImageButton notesButton;
    private String stopName, address, phoneNumber, navigationMode;
    private GestureDetector gestureDetector;
    /**
     * inDockArea is set by ACTION_MOVE and read by ACTION_UP, so a release inside the exit area
     * dismisses the overlay; arrived and navigateByAddress come from the latest start intent.
     */
    private boolean inDockArea = false, arrived = false, navigateByAddress = false;
    /**
     * Top-left and bottom-right corners of the exit area, compared against the window's x and y,
     * which is its top-left corner.
     */
    private Point dockMin, dockMax;
    private Animation fadeInAnimation;
    private double latitude, longitude;
    private int providerId = 0;
    /**
     * Holds the saved button position under alert_window_button_x and alert_window_button_y.
     */
    SharedPreferences prefs;
    long routeStopId, sequence;

    /**
     * Brings MainActivity forward, tells it which stop the return was for, then removes the whole
     * overlay and stops the service, unlike the notes, phone and message actions, which only
     * collapse the card.
     */
    private void onReturnClick(View view) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context;
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("alert-action")
                        .putExtra("data", "btnReturn")
                        .putExtra("routeStopId", routeStopId));

        dismiss();

    }

    private void onNotesClick(View view) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("alert-action")
                        .putExtra("data", "btnNotes")
                        .putExtra("routeStopId", routeStopId));

        hideCard();

    }

    /**
     * Opens the navigation app, then MainActivity, then broadcasts btnCancel; a failure to build
     * or start the navigation intent is shown as a message and does not stop the later steps, and
     * the overlay stays up.
     */
    private void onCancelClick(View view) {

        try {
            startActivity(AppUtils.createNavigationIntent(latitude, longitude, address, navigateByAddress, navigationMode, providerId));
        } catch (Exception ex) {
            AppUtils.showMessage(getApplicationContext(), ex.getMessage());
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("alert-action")
                        .putExtra("data", "btnCancel")
                        .putExtra("routeStopId", routeStopId));

    }

    /**
     * Same order as onCancelClick, but broadcasts btnComplete so the app can tell the two actions
     * apart for the same routeStopId.
     */
    private void onCompleteClick(View view) {

        try {
            startActivity(AppUtils.createNavigationIntent(latitude, longitude, address, navigateByAddress, navigationMode, providerId));
        } catch (Exception ex) {
            AppUtils.showMessage(getApplicationContext(), ex.getMessage());
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("alert-action")
                        .putExtra("data", "btnComplete")
                        .putExtra("routeStopId", routeStopId));

    }

    private void onCloseClick(View view) {

        hideCard();

    }

    /**
     * Opens the navigation app only: no broadcast is sent and the card stays open.
     */
    private void onNavigateClick(View view) {

        try {
            startActivity(AppUtils.createNavigationIntent(latitude, longitude, address, navigateByAddress, navigationMode, providerId));
        } catch (Exception ex) {
            AppUtils.showMessage(getApplicationContext(), ex.getMessage());
        }

    }

    private void onPhoneClick(View view) {

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("alert-action")
                        .putExtra("data", "btnPhone")
                        .putExtra("routeStopId", routeStopId));

        hideCard();

    }

    private void onMessageClick(View view) {

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("alert-action")
                        .putExtra("data", "btnMessage")
                        .putExtra("routeStopId", routeStopId));

        hideCard();

    }

    /**
     * onSingleTapUp returning true makes GestureDetector.onTouchEvent report true for the up event
     * of a tap, which the logo's touch listener uses to tell a tap from a drag.
     */
    private static class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Toggles the card. The window is widened to full width before the card is shown so it spans
     * the screen; hideCard shrinks it back so only the logo is covered. The fade-in runs either
     * way and is guarded because the animation may have failed to load.
     */
    private void onLogoClick(View view) {

        if (cardLayout.getVisibility() == View.VISIBLE)
            hideCard();
        else {

            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            windowManager.updateViewLayout(alertView, this.layoutParams);
            cardLayout.setVisibility(View.VISIBLE);
        }

        try {
            logoView.startAnimation(fadeInAnimation);
        } catch (Exception ignored) {
        }

    }

    /**
     * Copies the stop name; returning false leaves the long press unconsumed.
     */
    private boolean onNameLongClick(View view) {
        copyToClipboard(nameView.getText().toString());
        return false;
    }

    private boolean onAddressLongClick(View view) {
        copyToClipboard(addressView.getText().toString());
        return false;
    }

    /**
     * Collapses the card and returns the window to WRAP_CONTENT width, so with
     * FLAG_NOT_TOUCH_MODAL touches beside the small button reach the apps behind it.
     */
    void hideCard() {
        try {
            cardLayout.setVisibility(View.GONE);
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            windowManager.updateViewLayout(alertView, this.layoutParams);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Each view is removed in its own try so a failure on one does not skip the other; the null
     * checks cover a service whose onCreate returned before inflating. A second call, such as
     * dismiss followed by onDestroy, has its removal exceptions swallowed.
     */
    void removeViews() {

        try {
            if (alertView != null)
                windowManager.removeView(alertView);
        } catch (Exception ignored) {
        }

        try {
            if (exitView != null)
                windowManager.removeView(exitView);
        } catch (Exception ignored) {
        }

    }

    /**
     * Removes the windows before stopSelf so the overlay disappears immediately; onDestroy calls
     * removeViews again.
     */
    void dismiss() {

        try {

            removeViews();
            stopSelf();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        WindowManager.LayoutParams layoutParamsExit;
        LayoutInflater layoutInflater;
        Point displaySize;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        try {

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // Overlays must use TYPE_APPLICATION_OVERLAY from Android O on; earlier versions use
            // TYPE_PHONE.
            int windowType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                windowType = WindowManager.LayoutParams.TYPE_PHONE;

            // Not focusable, so keys and the soft keyboard stay with the app underneath; not touch
            // modal, so touches outside this window pass to the windows behind it.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );

            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            // Top-left gravity makes layoutParams.x and y plain pixel offsets from the top-left
            // corner, which the drag math, the clamp to 0 and the dock comparison all rely on.
            layoutParams.gravity = Gravity.TOP | Gravity.START;

            // Exit target window: full screen width, 140 dp tall, anchored to the bottom of the
            // screen.
            layoutParamsExit = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(140),
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );

            layoutParamsExit.gravity = Gravity.BOTTOM | Gravity.START;

            gestureDetector = new GestureDetector(this, new SingleTapListener());

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The display size in pixels is needed later to place the exit area around the bottom
            // centre.
            displaySize = new Point(metrics.widthPixels, metrics.heightPixels);

            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        } catch (WindowManager.BadTokenException ignored) {
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            return;
        }

        // On failure fadeInAnimation stays null, and onLogoClick guards its use.
        try {
            fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        } catch (Exception ignored) {
        }

        if (layoutInflater == null)
            return;

        try {

            alertView = layoutInflater.inflate(R.layout.alert_window, null);
            exitView = layoutInflater.inflate(R.layout.alert_window_exit, null);
            logoView = alertView.findViewById(R.id.ivLogo);
            exitImageView = exitView.findViewById(R.id.ivExit);
            cardLayout = alertView.findViewById(R.id.llCard);
            nameView = alertView.findViewById(R.id.tvName);
            addressView = alertView.findViewById(R.id.tvAddress);
            notesView = alertView.findViewById(R.id.tvNotes);
            driverNotesView = alertView.findViewById(R.id.tvDriverNotes);

            nameView.setOnLongClickListener(view -> {
                onNameLongClick(view);
                return false;
            });

            addressView.setOnLongClickListener(view -> {
                onAddressLongClick(view);
                return false;
            });

            // Worked example, if size is 180 px and margin 60 px on a 1080 by 1920 display:
            // dockMin is (540 - 270, 1920 - 480) = (270, 1440) and dockMax is (540 + 90, 1920 -
            // 60) = (630, 1860).
            int size = AppUtils.dpToPx(60);
            int margin = AppUtils.dpToPx(20);

            // Screen area around the exit target; dropping the button inside it closes the window
            dockMin = new Point(displaySize.x / 2 - (int) (size * 1.5), displaySize.y - (size + margin) * 2);
            dockMax = new Point(displaySize.x / 2 + size / 2, displaySize.y - margin);

            alertView.findViewById(R.id.btnReturn).setOnClickListener(view -> {
                onReturnClick(view);
            });

            notesButton = alertView.findViewById(R.id.ibNotes);
            notesButton.setOnClickListener(view -> {
                onNotesClick(view);
            });

            alertView.findViewById(R.id.ibCancel).setOnClickListener(view -> {
                onCancelClick(view);
            });

            ImageButton btnComplete = alertView.findViewById(R.id.ibComplete);

            if (arrived)
                btnComplete.setImageResource(R.drawable.ic_done_arrived);

            btnComplete.setOnClickListener(view -> {
                onCompleteClick(view);
            });

            alertView.findViewById(R.id.ibClose).setOnClickListener(view -> {
                onCloseClick(view);
            });

            alertView.findViewById(R.id.ibNavigate).setOnClickListener(view -> {
                onNavigateClick(view);
            });

            logoView.setClickable(true);

            // Handles dragging of the logo. DOWN records where the window and the finger started,
            // MOVE offsets the window by the finger's travel, and UP either dismisses the overlay
            // in the exit area or saves the new position.
            logoView.setOnTouchListener(new View.OnTouchListener() {

                private int downX;
                private int downY;
                private float downRawX;
                private float downRawY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // A tap is forwarded as a click, so onLogoClick toggles the card, and the exit
                    // target is hidden in case a slight drag showed it.
                    if (gestureDetector.onTouchEvent(event)) {

                        exitView.setVisibility(View.GONE);
                        view.performClick();
                        return (true);
                    }

                    try {

                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {

                            // Both the window origin and the raw finger position are kept, so
                            // movement is measured relative to the screen and not the view, which
                            // itself moves.
                            downX = layoutParams.x;
                            downY = layoutParams.y;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            return (true);
                        } else if (action == MotionEvent.ACTION_UP) {

                            exitView.setVisibility(View.GONE);

                            if (inDockArea)
                                dismiss();
                            else {

                                // Negative coordinates are clamped to 0 before saving, so a later
                                // restore always starts on screen along the top and left edges.
                                final SharedPreferences.Editor editor = prefs.edit();

                                if (layoutParams.x < 0)
                                    layoutParams.x = 0;

                                if (layoutParams.y < 0)
                                    layoutParams.y = 0;

                                editor.putInt("alert_window_button_x", layoutParams.x);
                                editor.putInt("alert_window_button_y", layoutParams.y);
                                editor.apply();
                            }

                            return (true);
                        } else if (action == MotionEvent.ACTION_MOVE) {

                            // Worked example: the window started at (100, 200), the finger went
                            // down at raw (150, 250) and is now at (180, 400), so the window moves
                            // to (130, 350).
                            layoutParams.x = downX + (int) (event.getRawX() - downRawX);
                            layoutParams.y = downY + (int) (event.getRawY() - downRawY);

                            // Only vertical travel counts: more than 10 px shows the exit target,
                            // and only while the card is collapsed.
                            float diff = Math.abs(downRawY - event.getRawY());

                            if (diff > 10 && cardLayout.getVisibility() == View.GONE)
                                exitView.setVisibility(View.VISIBLE);

                            try {

                                // Inclusive bounds check of the window's top-left corner against
                                // the exit area computed in onCreate.
                                if (layoutParams.x >= dockMin.x && layoutParams.y >= dockMin.y && layoutParams.x <= dockMax.x && layoutParams.y <= dockMax.y) {

                                    exitImageView.setBackgroundResource(R.drawable.circle_red_bordered);
                                    // Haptic feedback fires only on entering the area, not on
                                    // every move inside it.
                                    if (!inDockArea)
                                        exitImageView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                                    inDockArea = true;

                                } else {

                                    exitImageView.setBackgroundResource(R.drawable.circle_white_bordered);
                                    inDockArea = false;
                                }

                            } catch (Exception ignored) {
                            }

                            windowManager.updateViewLayout(alertView, layoutParams);
                            return (true);
                        }
                    } catch (Exception ignored) {
                    }

                    // Actions other than DOWN, MOVE and UP, and any exception above, fall through
                    // to false.
                    return (false);
                }

            });

            logoView.setOnClickListener(view -> {
                onLogoClick(view);
            });


            // Restores the saved position, defaulting to (0, 0); a negative saved coordinate
            // resets both to 0.
            Point point = new Point(prefs.getInt("alert_window_button_x", 0), prefs.getInt("alert_window_button_y", 0));

            if (point.x >= 0 && point.y >= 0) {
                layoutParams.x = point.x;
                layoutParams.y = point.y;
            } else {
                layoutParams.x = 0;
                layoutParams.y = 0;
            }

            // The button window is added after the exit target.
            windowManager.addView(exitView, layoutParamsExit);
            windowManager.addView(alertView, layoutParams);

        } catch (WindowManager.BadTokenException ignored) {
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    @Override
    public void onDestroy() {

        removeViews();
        super.onDestroy();
    }

    /**
     * Fills the card from the extras on every start. routeStopID and sequence are required numeric
     * strings: a missing or non-numeric value throws before any view is touched, and the catch
     * logs the error and shows it as a message.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            routeStopId = Long.parseLong(Objects.requireNonNull(intent.getStringExtra("routeStopID")));
            sequence = Long.parseLong(Objects.requireNonNull(intent.getStringExtra("sequence")));
            stopName = intent.getStringExtra("stopName");
            address = intent.getStringExtra("address");
            String notes = intent.getStringExtra("notes");
            String driverNotes = intent.getStringExtra("driverNotes");
            phoneNumber = intent.getStringExtra("phoneNumber");
            latitude = intent.getDoubleExtra("lat", 0);
            longitude = intent.getDoubleExtra("lon", 0);
            navigationMode = intent.getStringExtra("navigationMode");
            String color = intent.getStringExtra("color");
            providerId = intent.getIntExtra("selectedProviderId", 0);
            navigateByAddress = intent.getBooleanExtra("startNavigationAppByAddress", false);
            arrived = intent.getBooleanExtra("isArrived", false);

            // These lookups need the view inflated in onCreate; if inflation did not happen,
            // alertView is null and the resulting exception goes to the catch below.
            TextView sequenceView = alertView.findViewById(R.id.tvSequence);
            ImageView markerView = alertView.findViewById(R.id.ivMarker);
            TextView badgeView = alertView.findViewById(R.id.tvBadge);

            nameView.setText(stopName);
            addressView.setText(address);
            // The address and notes are reset on every start so a previous stop's don't linger; the blue
            // paper clip marks a stop that has notes.
            addressView.setVisibility(View.GONE);
            driverNotesView.setVisibility(View.GONE);
            notesView.setVisibility(View.GONE);
            notesButton.setImageResource(R.drawable.ic_paper_clip_24dp);


            if (notes != null && !notes.isEmpty()) {

                notesView.setText(notes);
                notesView.setVisibility(View.VISIBLE);
                notesButton.setImageResource(R.drawable.ic_paper_clip_blue_24dp);
            }

            if (driverNotes != null && !driverNotes.isEmpty()) {

                driverNotesView.setText(driverNotes);
                driverNotesView.setVisibility(View.VISIBLE);
            }


            // The complete icon is set both ways, so a reused service does not keep the arrived
            // icon from an earlier stop.
            ImageButton btnComplete = alertView.findViewById(R.id.ibComplete);

            if (arrived)
                btnComplete.setImageResource(R.drawable.ic_done_arrived);
            else
                btnComplete.setImageResource(R.drawable.ic_done_24dp);

            badgeView.setText(String.valueOf(sequence));
            // The same color tints the sequence circle, the badge and the marker; a color string
            // that parseColor cannot read throws here and skips the rest of the update.
            sequenceView.getBackground().setTint(Color.parseColor(color));
            badgeView.getBackground().setTint(Color.parseColor(color));
            markerView.getDrawable().setTint(Color.parseColor(color));
            sequenceView.setText(String.valueOf(sequence));

            // The address row is shown only when it adds information: non-empty and different from
            // the stop name.
            if (address != null && address.length() > 0 && !address.equals(stopName))
                addressView.setVisibility(View.VISIBLE);

            ImageButton phoneButton = alertView.findViewById(R.id.ibPhone);
            ImageButton messageButton = alertView.findViewById(R.id.ibMessage);

            // Hidden first so that a stop with no phone number does not keep buttons from the
            // previous stop; listeners are attached only when a number exists.
            phoneButton.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);

            if (phoneNumber != null && phoneNumber.length() > 0) {

                phoneButton.setVisibility(View.VISIBLE);
                messageButton.setVisibility(View.VISIBLE);

                phoneButton.setOnClickListener(view -> {
                    onPhoneClick(view);
                });

                messageButton.setOnClickListener(view -> {
                    onMessageClick(view);
                });
            }

        } catch (Exception ex) {

            Logger.log("error", ex.toString());
            AppUtils.showMessage(getApplicationContext(), ex.toString());
        }

        // START_STICKY asks the system to recreate the service if it is killed; such a restart can
        // deliver a null intent, in which case the first getStringExtra throws and the catch
        // reports it.
        return START_STICKY;
    }

    /**
     * Used by both long-click handlers; the haptic feedback always comes from nameView, whichever
     * text was copied.
     */
    void copyToClipboard(String value) {

        try {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", value);
            clipboard.setPrimaryClip(clip);
            nameView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        } catch (Exception ex) {

            AppUtils.showMessage(getApplicationContext(), ex.getMessage());
        }
    }

    /**
     * Only delegates, so removing the app's task does not remove the overlay or stop the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
