/*
 * Builds the detail screen once, in onCreate, from the serialized Offer extra and the tasks stored
 * locally for that offer, adding one inflated row per task. The start button's listener captures
 * that task list, so the fallback url comes from the list as it was read at creation.
 */
package mellevel.reward.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;

import mellevel.reward.app.R;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.data.model.Task;

import java.util.List;

/**
 * Shows the offer in the "offer" extra with its tasks. Start opens the offer's app with usage
 * tracking when it is installed, or else the first task's url.
 */
public class OfferDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_detail);

        // The lines below dereference this, so the starting intent has to carry an Offer under
        // "offer".
        final Offer offer = (Offer) getIntent().getSerializableExtra("offer");
        ((TextView) findViewById(R.id.offer_name)).setText(offer.getName());
        ((TextView) findViewById(R.id.offer_instruction)).setText(offer.getInstruction());
        ((NetworkImageView) findViewById(R.id.offer_cover)).setImageUrl(offer.getCover(), MyApplication.getInstance().getImageLoader());

        final List<Task> tasks = OfferDbHandler.getInstance(this).getTasks(offer);
        ViewGroup taskList = findViewById(R.id.task_list);
        for (Task task : tasks) {
            // Passing the parent with attachToRoot false gives the row layout params from
            // task_list; addView then attaches it.
            View row = LayoutInflater.from(this).inflate(R.layout.item_task, taskList, false);
            ((TextView) row.findViewById(R.id.task_name)).setText(task.getName());
            ((TextView) row.findViewById(R.id.task_amount)).setText("₹ " + task.getAmount());
            ((TextView) row.findViewById(R.id.task_status)).setText(task.getStatus() == Task.STATUS_COMPLETE ? "Completed" : "Pending");
            taskList.addView(row);
        }

        findViewById(R.id.start_button).setOnClickListener(v -> {
            // A non-null launch intent means the offer's package is installed with a launchable
            // activity; if it is not and there are no tasks either, the tap does nothing.
            if (getPackageManager().getLaunchIntentForPackage(offer.getPackageName()) != null) {
                MyApplication.getInstance().getAppUsageUtil().startTrackingAndLaunchApp(this, offer);
            } else if (!tasks.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tasks.get(0).getUrl())));
            }
        });
    }
}
