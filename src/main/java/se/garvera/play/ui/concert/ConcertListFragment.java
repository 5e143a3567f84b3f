/*
 * Shows concerts in a grid whose adapter is built on ConcertListPresenter's lists, which this
 * fragment reads and refreshes directly. onCreateView inflates the layout, wires the search bar
 * and registers a refresh receiver; onActivityCreated then creates the presenter, builds the
 * recycler and starts both loads. The presenter reports through the ConcertListView callbacks,
 * which rebuild the recycler and hide progress on the UI thread. The search bar filters by typed
 * text or by a menu choice of all, favorites, interviews or premium. A cast state listener, live
 * only between onResume and onPause, shows an introductory overlay when cast devices appear.
 */
package se.garvera.play.ui.concert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.firebase.messaging.FirebaseMessaging;
import com.hko.screen.R;

import java.util.List;

import se.garvera.play.app.AccountType;
import se.garvera.play.app.AppController;
import se.garvera.play.app.ConcertBroadcasts;
import se.garvera.play.model.ConcertItem;
import se.garvera.play.search.SearchFilter;
import se.garvera.play.search.SearchSuggestion;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.MediaKeyHelper;
import se.garvera.play.util.PreferenceHelper;
import se.garvera.play.util.ThemeHelper;
import se.garvera.play.util.UserHelper;
import se.garvera.play.CastDialogFactory;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.ui.calendar.CalendarDetailActivity;
import se.garvera.play.ui.WelcomeActivity;
import se.garvera.play.ui.premium.BuyPremiumFragment;
import se.garvera.play.ui.player.YoutubePlayerActivity;

public class ConcertListFragment extends BaseFragment implements ConcertCellAdapter.ItemClickListener, ConcertListView {

    /**
     * Delay in milliseconds handed to SearchFilter with every suggestion and result filter call.
     */
    public static final long SEARCH_DELAY_MS = 250;
    /**
     * The inflated view; detached from an earlier parent before being inflated again.
     */
    private View cachedView;

    /**
     * Shown by showLoading, hidden by updateViews, and also used as the anchor view for the
     * premium popup.
     */
    ProgressBar progressBar;
    protected RelativeLayout searchLayout;
    protected FloatingSearchView searchView;
    /**
     * Hidden whenever a search finds results or a menu filter is applied; adjustEmptyTextLayout
     * moves it down after a failed load.
     */
    private TextView messageView;
    private View mainView;

    private ConcertCellAdapter adapter;
    private String logTag = "ConcertListFragment";
    /**
     * Set in onCreateOptionsMenu and null before that, which is why showCastOverlay checks it.
     */
    private MenuItem castMenuItem;
    /**
     * The last filter chosen from the search bar menu; onResume applies it again so the filter
     * survives leaving and returning to the screen.
     */
    private MenuItem pendingMenuItem;
    /**
     * Created in onActivityCreated; the search listeners and item clicks dereference it when they
     * fire, so they rely on it being set by then.
     */
    private ConcertListPresenter presenter;
    /**
     * Added in onResume and removed in onPause, so the overlay can only be triggered while the
     * fragment is resumed.
     */
    private CastStateListener castStateListener;
    private CastContext castContext;
    private RecyclerView recyclerView;
    /**
     * Registered with the activity in onCreateView and unregistered in onDestroyView, so its
     * lifetime follows the view's.
     */
    private ConcertRefreshReceiver refreshReceiver;
    /**
     * The overlay currently on screen; cleared when it is dismissed, so null means none is
     * showing.
     */
    private IntroductoryOverlay castOverlay;

    /**
     * The last submitted query, put back as the bar title when focus clears and reset to empty
     * when the bar gains focus.
     */
    private String searchQuery = "";

    public static ConcertListFragment newInstance() {
        return new ConcertListFragment();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The application context lets the presenter hold no reference to the activity.
        Context applicationContext = getActivity().getApplicationContext();
        presenter = new ConcertListPresenter(applicationContext, this);
        // An empty list until the load completes, so the search bar can be used before then.
        setupRecycler();
        // With a non-empty, unrestricted cache this calls onConcertsLoaded at once, before this
        // method returns.
        presenter.loadConcerts();
        // Does nothing for non-partner accounts and never calls back into this fragment.
        presenter.loadPartnerConcerts();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        castStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int state) {
                // Any state but NO_DEVICES_AVAILABLE, such as connecting or connected, replaces
                // the overlay with a fresh one.
                if (state != CastState.NO_DEVICES_AVAILABLE)
                    showCastOverlay();
            }
        };
        castContext = CastContext.getSharedInstance(getActivity());
    }

    @Override
    public void onPause() {

        castContext.removeCastStateListener(castStateListener);
        super.onPause();
    }


    @Override
    public void onResume() {

        // Reapplying the filter reads the presenter's current lists, so data refreshed while
        // paused shows up under the same filter.
        if (pendingMenuItem != null)
            showFilteredConcerts(pendingMenuItem);
        setTitle(getString(R.string.menu_concerts));
        castContext.addCastStateListener(castStateListener);
        super.onResume();
    }


    /**
     * Resets the toolbar title each time the visibility hint changes, whether the fragment became
     * visible or not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        setTitle(getString(R.string.menu_concerts));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Detaches the earlier view from its old parent before a new one is inflated in its place.
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null)
                parent.removeView(cachedView);
        }
        // Any exception in this block is logged and swallowed; if inflation itself throws,
        // cachedView keeps its earlier value, null on first creation, and that is what is
        // returned.
        try {
            cachedView = inflater.inflate(R.layout.fragment_concert_list, container, false);
            mainView = cachedView.findViewById(R.id.fragment_concert_list_main_view);
            messageView = cachedView.findViewById(R.id.fragment_concert_list_textView);
            progressBar = cachedView.findViewById(R.id.fragment_concert_list_progressbar);
            searchLayout = cachedView.findViewById(R.id.fragment_concert_list_layout_search);
            searchView = cachedView.findViewById(R.id.fragment_search_view_search_view);
            recyclerView = cachedView.findViewById(R.id.fragment_concert_list_recycler_view);
            // Must follow the lookups above, since the listeners are attached to searchView.
            setupSearchListeners();
            registerRefreshReceiver();

        } catch (InflateException e) {
            Log.d(logTag, "InflateExceptioin, bypass");

        } catch (Exception e) {
            Log.d(logTag, "Exceptioin " + e.getMessage());
        }
        // Runs on every view creation, whether or not inflation succeeded.
        checkUserTypeExpiration();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return cachedView;
    }

    @Override
    public void showLoading() {
        // progressBar stays null when inflation failed.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    private void setupSearchListeners() {
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                Log.d(logTag, "search <" + oldQuery + ">,<" + newQuery + ">");

                // Clearing a non-empty query restores the full list; any other change fetches
                // suggestions. Example: "ab" to "" restores all concerts, while "" to "a" and even
                // "" to "" go to the suggestion branch.
                if (!oldQuery.equals("") && newQuery.equals("")) {
                    searchView.clearSuggestions();
                    showAllConcerts();
                } else {
                    searchView.showProgress();
                    // Suggestions come from presenter.concerts, while submitted searches below
                    // filter presenter.allConcerts.
                    SearchFilter.filterSuggestions(getActivity(), newQuery, presenter.concerts, 5, SEARCH_DELAY_MS, new SearchFilter.SuggestionCallback() {
                        @Override
                        public void onSuggestions(List<SearchSuggestion> list) {
                            searchView.swapSuggestions(list);
                            searchView.hideProgress();
                        }
                    });

                }

            }
        });

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String query) {

                // Kept so onFocusCleared can show the submitted text as the bar title.
                searchQuery = query;
                searchView.showProgress();
                // Searches every loaded concert regardless of the menu filter in effect.
                SearchFilter.filterItems(getActivity(), query, presenter.allConcerts, 5, SEARCH_DELAY_MS, new SearchFilter.FilterCallback() {
                    @Override
                    public void onFiltered(List<ConcertItem> list) {
                        adapter.refreshData(list);
                        // A null or empty result keeps the previous message state and raises a
                        // toast instead.
                        if (list != null && list.size() > 0)
                            messageView.setVisibility(View.GONE);
                        else
                            showNoResults(getString(R.string.no_search_result));
                        searchView.hideProgress();
                    }
                });
            }

            @Override
            public void onSuggestionClicked(com.arlib.floatingsearchview.suggestions.model.SearchSuggestion searchSuggestion) {

            }

        });

        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {

                // Focusing the bar drops any filtered result. Example: after submitting "jazz" the
                // list is filtered and searchQuery is "jazz"; tapping the bar shows every concert
                // and empties searchQuery, so leaving without submitting leaves an empty title.
                adapter.refreshData(presenter.allConcerts);
                searchQuery = "";
                Log.d(logTag, "onFocus()");
            }

            @Override
            public void onFocusCleared() {
                //handle close search
                searchView.setSearchBarTitle(searchQuery);
                Log.d(logTag, "onFocusCleared()");

            }
        });

        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {

                Log.d(logTag, "onHomeClicked()");
            }
        });

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // Remembered before applying so onResume can apply the same filter again.
                pendingMenuItem = item;
                showFilteredConcerts(item);
            }
        });
    }

    private void showAllConcerts() {

        adapter.refreshData(presenter.allConcerts);
    }

    /**
     * Maps a menu item to one of the presenter's lists; an id matching no case leaves the list
     * unchanged. Empty lists are reported by toast while messageView stays hidden.
     */
    private void showFilteredConcerts(MenuItem item) {

        messageView.setVisibility(View.GONE);
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.action_all:
                showAllConcerts();
                break;
            case R.id.action_favorites:
                // Rebuilt first so favorites added or removed elsewhere since the last load are
                // reflected.
                filterFavorites();
                adapter.refreshData(presenter.favoriteConcerts);
                if (AppUtils.isNullOrEmpty(presenter.favoriteConcerts))
                    showNoResults(getString(R.string.no_favorites));
                break;
            case R.id.action_interviews:
                adapter.refreshData(presenter.interviewConcerts);
                if (AppUtils.isNullOrEmpty(presenter.interviewConcerts))
                    showNoResults(getString(R.string.no_interviews));
                break;
            case R.id.action_premium:
                adapter.refreshData(presenter.premiumConcerts);

                if (AppUtils.isNullOrEmpty(presenter.premiumConcerts))
                    showNoResults(getString(R.string.no_premiums));

                break;

        }
    }

    /**
     * Refills favoriteConcerts in place from allConcerts, matching ids without regard to case, so
     * stored id "ABC" selects a concert whose objectId is "abc". When no favorite ids are returned
     * the list keeps its old contents.
     */
    private void filterFavorites() {

        List<String> favoriteObjectIds = MediaKeyHelper.getFavoriteIds();
        if (presenter != null && presenter.favoriteConcerts != null && favoriteObjectIds != null) {

            presenter.favoriteConcerts.clear();
            for (ConcertItem concert : presenter.allConcerts)
                if (AppUtils.containsIgnoreCase(favoriteObjectIds, concert.getObjectId()))
                    presenter.favoriteConcerts.add(concert);
        }
    }


    /**
     * Shows a centred popup saying premium time has run out; OK dismisses it and replaces
     * content_frame with BuyPremiumFragment on the back stack so Back returns here, while close
     * only dismisses it. UserHelper is told once the popup is shown.
     */
    public void showPremiumPopup(View anchorView) {
        String title = getString(R.string.menu_information);
        String timeoutMessage = getString(R.string.premium_run_out_of_time);
        PopupWindow pw;
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_window_alert, null);

        // The final true makes the popup focusable, so it takes input while open.
        pw = new PopupWindow(layout, getResources().getDimensionPixelOffset(R.dimen.popup_width), getResources().getDimensionPixelOffset(R.dimen.popup_height), true);
        ((TextView) layout.findViewById(R.id.popup_window_alert_textview_title)).setText(title);
        ((TextView) layout.findViewById(R.id.popup_window_alert_textview_content)).setText(timeoutMessage);

        // The anonymous click listeners below can only capture a final local.
        final PopupWindow finalPw = pw;
        layout.findViewById(R.id.popup_window_alert_textview_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finalPw != null) {
                    finalPw.dismiss();
                }

                BuyPremiumFragment buyPremiumFragment = new BuyPremiumFragment();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, buyPremiumFragment, "BUY_PREMIUM_TAG")
                        .addToBackStack("CONCERT_MENU_TAG").commit();
            }
        });

        layout.findViewById(R.id.popup_window_alert_textview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (finalPw != null) {
                    finalPw.dismiss();
                }
            }
        });
        pw.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        // Called right after showing, whichever button the user later presses.
        UserHelper.INSTANCE.saveQueryPremiumInfo(getActivity());
    }

    /**
     * Logged-out users get a login item and logged-in users a search item; the cast button is set
     * up in both cases, so each menu resource must contain media_route_menu_item whose action view
     * is a MediaRouteButton.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        if (!UserHelper.INSTANCE.isUserLoggedIn()) {
            inflater.inflate(R.menu.menu_login, menu);
            setMenuIcon(menu.findItem(R.id.action_login), R.attr.drawable_login);
        } else {
            inflater.inflate(R.menu.menu_search, menu);
            setMenuIcon(menu.findItem(R.id.action_search), R.attr.drawable_search);
        }
        castMenuItem = CastButtonFactory.setUpMediaRouteButton(getActivity().getApplicationContext(), menu, R.id.media_route_menu_item);
        MediaRouteButton mediaRouteButton = (MediaRouteButton) castMenuItem.getActionView();
        // Cast route selection uses the dialogs this factory supplies.
        mediaRouteButton.setDialogFactory(new CastDialogFactory());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // The icon is set again from the theme attribute when the item is pressed.
            setMenuIcon(item, R.attr.drawable_search);
            toggleSearchBar();
            return true;
        }
        if (id == R.id.action_login) {
            setMenuIcon(item, R.attr.drawable_login);
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            // Opens the welcome screen without its intro part, going straight to login.
            intent.putExtra(WelcomeActivity.EXTRA_SHOWING_INTRO, false);
            startActivity(intent);
            return true;
        }
        // Items not handled here, such as the cast button, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Resolves the drawable that the theme attribute resId names, giving ThemeHelper colorAccent
     * as well, and sets it on the item.
     */
    private void setMenuIcon(MenuItem menuItem, int resId) {
        ThemeHelper helper = new ThemeHelper();
        Drawable drawable = helper.getDrawableAttr(getActivity(), resId, R.attr.colorAccent);
        menuItem.setIcon(drawable);
    }

    /**
     * Hiding the bar also clears the query and message and restores every concert, so no search
     * result stays on screen once the bar is gone.
     */
    private void toggleSearchBar() {

        boolean visible = searchLayout.getVisibility() == View.VISIBLE;
        if (visible) {
            searchLayout.setVisibility(View.GONE);
            searchView.clearQuery();
            messageView.setVisibility(View.GONE);
            showAllConcerts();
        } else {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Skipped for the free app type and once the premium flag in AppController is set. Otherwise
     * the user type may be adjusted; when that reports a change the user sees that premium expired
     * and is subscribed to the "freemium" messaging topic.
     */
    private void checkUserTypeExpiration() {
        if (AppHelper.appType() == AppHelper.AppType.free) return;
        if (AppController.getInstance().getPremium()) {
            Log.d(logTag, "User type expiration has been checked");
            return;
        }

        Log.d(logTag, "check user type expiration");
        // Read before adjustUserType, which may change it.
        final int userType = UserHelper.INSTANCE.getUserType();
        final boolean upgraded = UserHelper.INSTANCE.adjustUserType(getActivity());

        // Set before the outcome is known; this is the flag the early return above reads.
        AppController.getInstance().setPremium(true);
        if (upgraded) {
            if (userType == AccountType.PARTNER.getValue() || userType == AccountType.YEARLY_SUBSCRIPTION.getValue()) {

                Toast.makeText(getActivity(), getString(R.string.premium_expired), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getActivity(), getString(R.string.premium_expired), Toast.LENGTH_LONG).show();
            // subscribe to freemium topic
            FirebaseMessaging.getInstance().subscribeToTopic("freemium");
        }
    }

    /**
     * Pushes the message a third of the screen height down, for example a 640 pixel top margin on
     * a 1920 pixel screen. The FrameLayout params require messageView's parent to be a
     * FrameLayout.
     */
    private void adjustEmptyTextLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginTop = AppUtils.getSystemScreenHeight() / 3;
        params.setMargins(0, marginTop, 0, 0);
        messageView.setLayoutParams(params);
    }

    /**
     * Builds a new adapter over presenter.concerts on every call, two columns on large screens and
     * one otherwise. If recyclerView is null the adapter is created but never attached.
     */
    private void setupRecycler() {

        adapter = new ConcertCellAdapter(getActivity(), presenter.concerts);
        int spanCount = AppUtils.isLargeScreenLayout(getActivity()) ? 2 : 1;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
        adapter.setClickListener(this);
    }

    /**
     * Live concerts open the YouTube player with their youtubeId, others open the calendar detail
     * screen. Both get the object id, the screen title and the thumbnail URL that the presenter
     * cached under that id.
     */
    @Override
    public void onItemClick(View view, int position) {

        if (presenter.concerts != null) {
            // The adapter shows presenter.concerts itself (refreshData refills it in place), so
            // the position indexes the shown list, filtered or not.
            ConcertItem concert = presenter.concerts.get(position);
            if (concert != null) {
                Intent intent;

                if (concert.isLive()) {
                    intent = new Intent(getActivity(), YoutubePlayerActivity.class);
                    intent.putExtra("youtubeId", concert.getYoutubeId());
                } else {
                    intent = new Intent(getActivity(), CalendarDetailActivity.class);
                }
                intent.putExtra("key", concert.getObjectId());
                intent.putExtra("title", getString(R.string.menu_concerts));
                intent.putExtra("image_url",
                        PreferenceHelper.getUrl(getActivity().getBaseContext(), concert.getObjectId()));
                getActivity().startActivity(intent);
            }
        }
    }

    private void showNoResults(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConcertsLoaded() {
        // isAdded guards against callbacks arriving after the fragment left its activity, when
        // getActivity would be null.
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The recycler is rebuilt so the adapter reflects the freshly set lists before
                    // progress is hidden.
                    setupRecycler();
                    updateViews();
                }
            });
    }

    @Override
    public void onConcertsFailed() {
        // Like onConcertsLoaded, views are touched on the UI thread whatever thread reports.
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                    // The failure is reported by toast; adjustEmptyTextLayout then repositions
                    // messageView.
                    showNoResults(getString(R.string.no_concerts));
                    adjustEmptyTextLayout();
                }
            });

    }


    /**
     * Hides progress and redraws the list, then, if UserHelper asks for it, shows the premium
     * popup 100 ms later.
     */
    public void updateViews() {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Captured in a final local for the delayed runnable, which anchors the popup on the
        // progress bar.
        final View view = progressBar;
        if (UserHelper.INSTANCE.shouldAskForUpdatingPremium(getActivity()))
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPremiumPopup(view);
                }
            }, 100);
    }

    private void registerRefreshReceiver() {

        refreshReceiver = new ConcertRefreshReceiver();
        // Only CONCERT_UPDATED_ACTION broadcasts reach the receiver.
        IntentFilter intentFilter = new IntentFilter(ConcertBroadcasts.CONCERT_UPDATED_ACTION);
        if (getActivity() != null) {
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered with the view that onCreateView registered it for, so a screen that returns
        // from the background keeps refreshing. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, which happens when onCreateView did not register it.
        try {
            if (refreshReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(refreshReceiver);
            }
        } catch (IllegalArgumentException iae) {
            Log.d(logTag, "onDestroy: IllegalArgumentException");
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    /**
     * Each update broadcast goes through loadConcerts, so it is served from ContentStore when the
     * cache is non-empty and unrestricted and fetched otherwise.
     */
    private class ConcertRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // update UI
            if (presenter != null)
                presenter.loadConcerts();
        }
    }

    /**
     * Removes any overlay already shown, then builds a new one only while the cast menu item
     * exists and is visible. Posting defers building until after the current message.
     * setSingleTime limits the overlay to one showing, and the dismiss listener clears
     * castOverlay.
     */
    private void showCastOverlay() {
        if (castOverlay != null)
            castOverlay.remove();
        if (castMenuItem != null && castMenuItem.isVisible()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    castOverlay = new IntroductoryOverlay.Builder(getActivity(), castMenuItem)
                            .setTitleText("Introducing Cast")
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            castOverlay = null;
                                        }
                                    }).build();
                    castOverlay.show();
                }
            });
        }
    }
}
