/*
 * Shows a message dialog whose one visible button sends the user to the app's store page when the
 * update is forced. The dialog is built from the message_popup layout on each call, so the context
 * passed in needs to be one that can show a dialog, such as an Activity.
 */
package mellevel.reward.app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import mellevel.reward.app.R;

public class AppUpdateAndMessageUtil {

    Context context;

    public AppUpdateAndMessageUtil(Context context) {
        this.context = context;
    }

    public void showAlertDialog(String message, boolean isForceUpdate) {

        View view = LayoutInflater.from(context).inflate(R.layout.message_popup, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final TextView id_message = view.findViewById(R.id.id_message);
        final Button negative_button = view.findViewById(R.id.negative_button);
        final Button positive_button = view.findViewById(R.id.positive_button);
        // INVISIBLE rather than GONE keeps the negative button's space in the layout; its dismiss
        // listener below stays attached though the button can't be tapped.
        negative_button.setVisibility(View.INVISIBLE);
        positive_button.setText("Update Now");
        // A forced update can't be closed with back or an outside touch.
        if (isForceUpdate)
            alertDialog.setCancelable(false);

        id_message.setText(message);

        negative_button.setOnClickListener(v -> alertDialog.dismiss());

        positive_button.setOnClickListener(v -> {
            // When the update is not forced, tapping the button does nothing and the dialog stays
            // open.
            if (isForceUpdate) {
                final String appPackageName = context.getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market: scheme opens the store app; with no app to handle it, the
                    // exception falls through to the web page for the same package.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });


        alertDialog.setView(view);
        alertDialog.show();
    }
}
