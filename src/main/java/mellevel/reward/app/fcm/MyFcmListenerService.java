/*
 * Handles Firebase Cloud Messaging for the app by receiving data messages and tracking
 * registration-token changes. onMessageReceived reads "type", "title" and "message" from the
 * payload and routes them to a handler. A handler may post a notification that opens MainActivity,
 * mark a local task complete, or store a new wallet amount and then notify. onNewToken saves each
 * new token in PrefManager and subscribes to the TOPICS names. When an account exists and the
 * token differs from the stored one, it also asks APIService to register the token.
 */
package mellevel.reward.app.fcm;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mellevel.reward.app.activity.MainActivity;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.TaskDbHandler;
import mellevel.reward.app.data.model.Task;
import mellevel.reward.app.service.APIService;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * The topics joined after each new token; "global" is the topic that the prefix check in
     * onMessageReceived treats as a plain notification.
     */
    private static final String[] TOPICS = {"global", "mellevel"};
    private final String TAG = MyFcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        String type = data.get("type");
        String title = data.get("title");
        String messageToShow = data.get("message");

        // Messages with no sender, or sent to the global topic, always become a plain notification
        // whatever their type. All others dispatch on "type": "0" notifies, "1" updates a task,
        // "2" sets the wallet. Any other or missing type is ignored.
        if (from == null || from.startsWith("/topics/global")) {
            handleGeneralType(title, messageToShow);
        } else if (type != null) {
            switch (type) {
                case "0":
                    handleGeneralType(title, messageToShow);
                    break;
                case "1":
                    // A missing or non-numeric task_id makes Long.parseLong throw
                    // NumberFormatException out of this handler, so no task is updated.
                    handleTaskCompleteType(Long.parseLong(data.get("task_id")));

                    break;
                case "2":
                    // "amount" must be present and parse as a float; "12.5" gives 12.5f, while a
                    // null value makes Float.parseFloat throw NullPointerException.
                    float walletAmount = Float.parseFloat(data.get("amount"));
                    handleWalletUpdate(walletAmount, title, messageToShow);
                    break;
            }
        }
    }

    private void handleGeneralType(String title, String message) {
        // The notification uses getDefaultIntent, so tapping it opens MainActivity.
        MyApplication.getInstance().getNotificationUtil().showNotificationMessage(title, message, getDefaultIntent());
    }

    private void handleTaskCompleteType(long taskId) {
        TaskDbHandler dbHandler = new TaskDbHandler(getApplicationContext());
        // Only the local database row changes; nothing is shown to the user for this type.
        dbHandler.updateStatus(taskId, Task.STATUS_COMPLETE);
    }

    private void handleWalletUpdate(float walletAmount, String title, String messageToShow) {
        // The stored amount replaces the wallet value rather than adding to it, and it is saved
        // before the notification is posted.
        MyApplication.getInstance().getPrefManager().setWalletAmount(walletAmount);
        handleGeneralType(title, messageToShow);
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // HomeFragment reads this extra from the activity intent and skips its automatic offer
        // fetch when it is true.
        intent.putExtra("is_from_notification", true);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so MainActivity starts as
        // its new root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        try {
            if (MyApplication.getInstance().getAccountUtil().hasAccount()) {
                // The comparison runs before the new token is saved, because after setGcmToken the
                // two would always be equal and registration would never start.
                if (!MyApplication.getInstance().getPrefManager().getGcmToken().equals(token)) {
                    Intent intent = new Intent(this, APIService.class);
                    intent.setAction(APIService.ACTION_REGISTER_GCM);
                    intent.putExtra(APIService.EXTRA_TOKEN, token);
                    startService(intent);
                }
            }
            // The token is stored whether or not an account exists, so a later call compares
            // against the latest token.
            MyApplication.getInstance().getPrefManager().setGcmToken(token);
            subscribeTopics(token);
        } catch (Exception ex) {
            // Any failure is reported instead of thrown; an exception raised before this point
            // leaves the token unsaved and the topics unsubscribed.
            MyApplication.getInstance().trackException(ex);
        }
    }

    private void handleMessage(String title) {
        // Shows the title through the app's alert-dialog helper with isForceUpdate set to false.
        MyApplication.getInstance().getAppUpdateAndMessageUtil().showAlertDialog(title, false);
    }

    private void subscribeTopics(String token) {
        for (String topic : TOPICS) {
            // Runs after every token change, so the instance is joined to each name in TOPICS.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
