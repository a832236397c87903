/*
 * Picks one of three pager layouts from the "POSITION" argument and inflates it.
 */
package mellevel.reward.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import mellevel.reward.app.R;

public class PlaceholderFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout;
        // The arguments must be set, or getArguments returns null; a missing key reads as 0, which
        // selects the first layout.
        int position = this.getArguments().getInt("POSITION");
        if (position == 0)
            layout = R.layout.pager_item_one;
        else if (position == 1)
            layout = R.layout.pager_item_two;
        else
            layout = R.layout.pager_item_three;

        return inflater.inflate(layout, container, false);
    }

}
