/*
 * Handles broadcasts carrying one of three actions after first closing system dialogs. A done
 * action copies its extras into a local notification-action broadcast for MainActivity and cancels
 * all of this app's notifications. A call action opens the dialer for the bundled phone number,
 * and a list action brings MainActivity to the front.
 */
package tr.com.brataro.team;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

public class NotificationReceiver extends BroadcastReceiver {
    String label = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialog);

        String action = intent.getAction();
        NotificationManager manager =
                (NotificationManager) context.getApplicationContext().
                        getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle bundle = intent.getExtras();
        Intent localIntent = new Intent("notification-action");
        if ("tr.com.brataro.team.ACTION_DONE".equals(action)) {
            // Every extra, including routeStopID, is copied, so MainActivity's receiver can
            // forward it to Dart.
            localIntent.putExtras(bundle);
            LocalBroadcastManager.
                    getInstance(context).sendBroadcast(localIntent);
            manager.cancelAll();
        } else if ("tr.com.brataro.team.ACTION_CALL".equals(action)) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                Objects.requireNonNull(bundle);
                // A missing phoneNumber yields "tel:" with an empty number; ACTION_DIAL opens the
                // dialer and places no call.
                callIntent.setData(Uri.parse("tel:" + bundle.getString("phoneNumber", "")));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The dialer is started only if some app can handle the intent.
                if (callIntent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(callIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("tr.com.brataro.team.ACTION_LIST".equals(action)) {
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        }
    }
}
