/*
 * Gives every screen fragment a toolbar that is wired to the activity's navigation drawer.
 * onCreateView keeps the parent container, and onViewCreated uses it to find the drawer and attach
 * an ActionBarDrawerToggle. Subclasses must assign toolbar in their own onCreateView before the
 * view is created, and must call super.onCreateView so the container is stored.
 */
package mellevel.reward.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import mellevel.reward.app.R;
import mellevel.reward.app.activity.BaseActivity;

public class BaseFragment extends Fragment {

    /**
     * This is set by subclasses and installed as the activity's action bar in onViewCreated; if it
     * is still null, the activity gets no toolbar and the toggle gets none.
     */
    protected Toolbar toolbar;
    ViewGroup rootContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null, because onViewCreated finds the drawer through its root
        // view.
        rootContainer = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);

        // The activity's view tree must hold a DrawerLayout with id drawer.
        DrawerLayout drawer = rootContainer.getRootView().findViewById(R.id.drawer);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this.getActivity(), drawer, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawer.setDrawerListener(toggle);
        // This makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();
    }
}
