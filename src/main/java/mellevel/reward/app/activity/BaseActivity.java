/*
 * Gives subclasses one call that replaces the fragment in the container view and commits at once;
 * the subclass must first set a layout that holds that id.
 */
package mellevel.reward.app.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import mellevel.reward.app.R;

/**
 * Hosts BaseFragment screens in R.id.container, inside the layout's R.id.drawer.
 */
public class BaseActivity extends AppCompatActivity {

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
