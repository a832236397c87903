/*
 * Checks for an account before inflating anything, then wires the drawer menu to fragment swaps
 * through showFragment; each tap builds a new fragment and closes the drawer.
 */
package mellevel.reward.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import mellevel.reward.app.R;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.fragment.HistoryFragment;
import mellevel.reward.app.fragment.HomeFragment;
import mellevel.reward.app.fragment.RedeemFragment;

/**
 * The launcher: the home screen, with the drawer leading to history and redeem. Without an
 * account it opens LoginActivity instead.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish skips setContentView, so for a signed-out user the layout
        // is never inflated and its views are never looked up.
        if (!MyApplication.getInstance().getAccountUtil().hasAccount()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        final DrawerLayout drawer = findViewById(R.id.drawer);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                showFragment(new HomeFragment());
            } else if (id == R.id.nav_history) {
                showFragment(new HistoryFragment());
            } else if (id == R.id.nav_redeem) {
                showFragment(new RedeemFragment());
            }
            drawer.closeDrawer(GravityCompat.START);
            return true;
        });

        // Only on a fresh start: after recreation the fragment manager restores the last shown
        // fragment, and adding Home again would replace it.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }
    }
}
