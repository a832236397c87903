/*
 * Shows the home screen: a header with wallet, earned-progress and task counts read from
 * PrefManager, and a fan-shaped list of offers. The list reads rows from OfferDbHandler through a
 * Cursor. A loader then keeps the list current by swapping each new cursor into OfferAdapter and
 * into the cursor field that taps read from. fetchOffers asks the server for offers through
 * OffersAPI. It runs on pull-to-refresh, and also on its own when the last automatic fetch is
 * older than AppConfig's period and the activity was not opened from a notification. Preference
 * changes redraw the header, and a tapped card opens OfferDetailActivity.
 */
package mellevel.reward.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.cleveroad.fanlayoutmanager.FanLayoutManager;
import com.cleveroad.fanlayoutmanager.FanLayoutManagerSettings;
import com.cleveroad.fanlayoutmanager.callbacks.FanChildDrawingOrderCallback;
import com.google.android.material.appbar.AppBarLayout;

import mellevel.reward.app.R;
import mellevel.reward.app.activity.OfferDetailActivity;
import mellevel.reward.app.adapter.OfferAdapter;
import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.OffersAPI;
import mellevel.reward.app.app.AppConfig;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.util.PrefManager;
import mellevel.reward.app.util.RecyclerTouchListener;

import java.util.Date;

public class HomeFragment extends BaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        AppBarLayout.OnOffsetChangedListener {

    TextView walletAmountText;
    TextView totalOfferAmountText;
    TextView completedTasksText;
    ProgressBar progressBar;
    Drawable progressDrawable;

    private RecyclerView recyclerView;
    private OfferAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private PopupWindow mPopupWindow;
    private FanLayoutManager fanLayoutManager;
    /**
     * This starts as the getAll result and is replaced by each loader result; click positions are
     * resolved against it.
     */
    private Cursor cursor;
    private OffersAPI offersAPI;

    /**
     * The refresh spinner is cleared on a Volley error, an error reply or on success. Parsed data
     * is not used here; the list shows rows from the offer loader. A fresh listener replaces the
     * old one on the reused OffersAPI each call.
     */
    private void fetchOffers() {
        swipeRefreshLayout.setRefreshing(true);
        // One OffersAPI is built on the first refresh and reused for later ones.
        if (offersAPI == null) {
            offersAPI = new OffersAPI(getActivity());
        }
        offersAPI.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onParsedData(Object response) {
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccessful() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        offersAPI.call();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home_fragment, menu);

        // Set Tint of Menu
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            // The wrapped drawable is what setTint acts on, so it must be set back on the item for
            // the tint to show.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(MyApplication.getInstance(), R.color.menu_icon));
            menu.getItem(i).setIcon(drawable);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The super call stores the container that BaseFragment needs to find the drawer.
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        LinearLayout homeFragmentLinearLayout = rootView.findViewById(R.id.home_fragment_LinLay);

        setTitle();
        // The toolbar must be assigned here, before onViewCreated installs it and builds the
        // drawer toggle.
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        progressDrawable = getResources().getDrawable(R.drawable.custom_progressbar_home);
        walletAmountText = rootView.findViewById(R.id.you_earn_textview);
        totalOfferAmountText = rootView.findViewById(R.id.can_earnTV);
        completedTasksText = rootView.findViewById(R.id.textview_totalcompleted_outof);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // This must come after the header views are found, because it writes into them.
        setProgressYouEarned();

        recyclerView = rootView.findViewById(R.id.recycler_view);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                recyclerView, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, final int position) {
                // The detail screen opens 100 ms after the tap. The Offer is read at the tap, as
                // the shared cursor may have moved when the delayed task runs.
                if (cursor.moveToPosition(position)) {
                    final Offer offer = new Offer(cursor);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), OfferDetailActivity.class);
                            intent.putExtra("offer", offer);
                            startActivity(intent);
                            MyApplication.getInstance().trackEvent("Offer", "Click", "Offer Name -" + offer.getName());
                        }
                    }, 100);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));


        // Each card is 197 by 230 dp, and the fan bounces items by a 2-degree angle.
        FanLayoutManagerSettings fanLayoutManagerSettings = FanLayoutManagerSettings
                .newBuilder(getContext())
                .withFanRadius(true)
                .withAngleItemBounce(2f)
                .withViewHeightDp(230)
                .withViewWidthDp(197)
                .build();

        fanLayoutManager = new FanLayoutManager(getContext(), fanLayoutManagerSettings);
        recyclerView.setLayoutManager(fanLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // This first cursor lets the list and taps work before the loader delivers its own cursor.
        cursor = OfferDbHandler.getInstance(getActivity()).getAll();
        adapter = new OfferAdapter(getActivity(), cursor);
        recyclerView.setAdapter(adapter);
        // Overlapping cards are drawn in the order FanLayoutManager gives, not in child order.
        recyclerView.setChildDrawingOrderCallback(new FanChildDrawingOrderCallback(fanLayoutManager));

        // With loader id 0, initLoader reuses an existing loader after a recreation and hands back
        // its last cursor instead of querying again.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                return OfferDbHandler.getInstance(getContext()).getAllCursorLoader();
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
                // The adapter and the field are given the same cursor, so a tapped position maps
                // to the row that was drawn.
                adapter.swapCursor(data);
                cursor = data;
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
                // Only the adapter drops its cursor here; the field still holds the last cursor
                // delivered.
                adapter.swapCursor(null);
            }
        });


        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        ((AppBarLayout) rootView.findViewById(R.id.app_bar)).addOnOffsetChangedListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                fetchOffers();
            }
        });

        Intent intent = getActivity().getIntent();
        boolean isFromNotification = intent.getBooleanExtra("is_from_notification", false);

        // A launch from a notification never starts the automatic fetch, whatever the timestamp.
        if (!isFromNotification) {
            // The check is posted so it runs after the layout is attached and the refresh spinner
            // can be shown.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    long currTime = new Date().getTime();
                    long oldTime = MyApplication.getInstance().getPrefManager().getAutoOfferFetchTimestamp();
                    if (currTime - oldTime > AppConfig.AUTO_FETCH_OFFER_TIME_PERIOD) {
                        swipeRefreshLayout.setRefreshing(true);
                        // The timestamp is marked before the request, so a failed fetch still
                        // waits a full period before the next automatic try.
                        MyApplication.getInstance().getPrefManager().markAutoOfferFetchTimestamp();
                        fetchOffers();
                    }
                }
            });
        }

        // This routes preference writes, such as the wallet amount set by the messaging service,
        // to onSharedPreferenceChanged.
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(this);
        return rootView;

    }

    private void setProgressYouEarned() {
        progressBar.setProgressDrawable(progressDrawable);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
                PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(false);
        // Both totals are cut to whole numbers before the ratio is taken.
        int totalOfferAmount = (int) MyApplication.getInstance().getPrefManager().getFromPreferenceTotalOfferAmount();
        int totalEarnedAmount = (int) MyApplication.getInstance().getPrefManager().getFromPreferenceTotalEarnedAmount();
        // If 30 is earned of 120, then 30/120f = 0.25 and the progress is 25. If both totals are
        // 0, then 0/0f is NaN and the cast gives 0.
        int progressValue = (int) ((totalEarnedAmount / (float) totalOfferAmount) * 100);
        progressBar.setProgress(progressValue);
        // The wallet value is printed as stored, with the rupee sign prefixed.
        walletAmountText.setText("₹ " + MyApplication.getInstance().getPrefManager().getWalletAmount());
        totalOfferAmountText.setText("₹ " + totalOfferAmount);

        int totalTasks = MyApplication.getInstance().getPrefManager().getKeyTotalTasks();
        int completedTasks = MyApplication.getInstance().getPrefManager().getKeyTotalCompletedTasks();

        completedTasksText.setText(completedTasks + " tasks completed of " + totalTasks);
    }


    private void setTitle() {
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded; refresh is only enabled then, so a
        // pull made while the bar is collapsing is not taken as a refresh.
        swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed here and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * This is called for every key written; only the three keys below are acted on.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Either total changing redraws the progress.
        if (key.equals(PrefManager.KEY_WALLET_AMOUNT))
            setTitle();

        if (key.equals(PrefManager.KEY_TOTAL_OFFER_AMOUNT))
            setProgressYouEarned();

        if (key.equals(PrefManager.KEY_TOTAL_EARNED))
            setProgressYouEarned();
    }

    /**
     * Update prompt with the negative button hidden. When isForceUpdate is true the dialog cannot be
     * cancelled and "Update Now" opens the store listing. When it is false that button does nothing.
     */
    public void showAlertDialog(String title, final boolean isForceUpdate) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.message_popup, null);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        TextView textView = view.findViewById(R.id.id_message);
        Button btnNegative = view.findViewById(R.id.negative_button);
        Button btnPositive = view.findViewById(R.id.positive_button);

        // INVISIBLE hides the button but keeps its space in the popup layout.
        btnNegative.setVisibility(View.INVISIBLE);
        btnPositive.setText("Update Now");

        if (isForceUpdate) {
            // A dialog that is not a forced update stays cancelable with back or an outside tap.
            dialog.setCancelable(false);
        }


        textView.setText(title);

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isForceUpdate) {
                    final String appPackageName = getActivity().getApplicationContext().getPackageName();
                    try {
                        // The market scheme opens an installed store app first.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // With no app able to handle the market link, the web listing for the same
                        // package opens.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }
        });

        // The custom view must be set before show for the popup layout to appear.
        dialog.setView(view);
        dialog.show();
    }
}
