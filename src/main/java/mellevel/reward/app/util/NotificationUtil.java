/*
 * Posts a high-priority, auto-cancelling notification with big text, the default sound and the
 * launcher icon, which opens the given intent on tap. After the builder produces the Notification,
 * the framework's right_icon view is made invisible in each of its RemoteViews that exists. The
 * result is then posted under a small random id.
 */
package mellevel.reward.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import mellevel.reward.app.R;

import java.util.Random;

public class NotificationUtil {
    public final String EXTRA_IS_FROM_NOTIFICATION = "is_from_notification";
    private String TAG = NotificationUtil.class.getSimpleName();
    private Context mContext;

    public NotificationUtil(Context mContext) {
        this.mContext = mContext;
    }
    // Method to display the notifications

    public void showNotificationMessage(String title, String message, Intent resultIntent) {
        // A null or empty message posts nothing.
        if (TextUtils.isEmpty(message))
            return;
        // Ids fall in 1..100; two posts that draw the same id share one slot, and the later
        // replaces the earlier.
        int notificationId = (new Random()).nextInt(100) + 1;
        // Request code 0 with FLAG_CANCEL_CURRENT cancels an earlier PendingIntent whose intent
        // matches this one (extras are not compared), so an older notification's tap may stop
        // working.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(title)
                        .setWhen(0)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setStyle(bigTextStyle)
                        .setContentIntent(resultPendingIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[]{});

        Notification notification = builder.build();

        // Hide the small right-hand icon in the notification layouts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The id is looked up by name in the android package; 0 means the platform has no such
            // view, and nothing is hidden.
            int resource = mContext.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (0 != resource) {
                // These RemoteViews fields can be null depending on the builder, so each is
                // checked before use; the collapsed view is only touched when a content intent is
                // set.
                if (null != notification.contentView && notification.contentIntent != null) {
                    notification.contentView.setViewVisibility(resource, View.INVISIBLE);
                }

                if (null != notification.headsUpContentView) {
                    notification.headsUpContentView.setViewVisibility(resource, View.INVISIBLE);
                }

                if (null != notification.bigContentView) {
                    notification.bigContentView.setViewVisibility(resource, View.INVISIBLE);
                }
            }
        } else {
            int resource = mContext.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

            if (null != notification.contentView && 0 != resource) {
                notification.contentView.setViewVisibility(resource, View.INVISIBLE);
            }
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

}
