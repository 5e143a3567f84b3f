/*
 * Presents the premium benefits and a button leading to the purchase screen. onCreateView sizes
 * the header image to the screen width, shows the upgrade button only when the user helper allows
 * it, and fills the list with four general benefits or, for the HKO brand flavour, two
 * brand-specific ones. A click checks the network first and then replaces the content frame with
 * BuyPremiumFragment. The title depends on whether the user is already premium.
 */
package se.garvera.play.ui.premium;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.hko.screen.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.garvera.play.app.AppController;
import se.garvera.play.app.Brand;
import se.garvera.play.model.Benefit;
import se.garvera.play.ui.BaseFragment;
import se.garvera.play.util.AppHelper;
import se.garvera.play.util.AppUtils;
import se.garvera.play.util.UserHelper;

public class UpgradePremiumFragment extends BaseFragment implements View.OnClickListener {
    private ImageView imageView;
    private RecyclerView recyclerView;
    /**
     * Replaced by loadPerks with a fixed-size list from Arrays.asList, so items cannot be added to
     * it afterwards.
     */
    private List<Benefit> perks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upgrade_premium, container, false);
        imageView = view.findViewById(R.id.imageViewPremium);
        recyclerView = view.findViewById(R.id.fragment_upgrade_premium_recycler_view);

        adjustImageHeight();
        Button button = view.findViewById(R.id.button_upgrade);
        button.setOnClickListener(this);
        // The button keeps its click listener even when hidden; only its visibility depends on
        // shouldShowUpgradeMenu.
        if (UserHelper.INSTANCE.shouldShowUpgradeMenu()) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
            button.setOnClickListener(this);
        }

        setupRecycler();
        return view;
    }

    /**
     * loadPerks must run before the adapter is built, because the adapter keeps the list reference
     * it receives and loadPerks replaces the field with a new list.
     */
    private void setupRecycler() {
        loadPerks();
        PremiumAdapter adapter = new PremiumAdapter(getActivity(), perks);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void loadPerks() {
        // Turns the %@ placeholder into {0} so MessageFormat can insert the orchestra name into
        // the second benefit's details.
        String detail2 = getString(R.string.premium_detail_2).replace("%@", "{0}");
        detail2 = MessageFormat.format(detail2, AppHelper.orchestra(getActivity()));
        Benefit benefit1 = new Benefit(getString(R.string.premium_title_1), getString(R.string.premium_detail_1));
        Benefit benefit2 = new Benefit(getString(R.string.premium_title_2), detail2);
        Benefit benefit3 = new Benefit(getString(R.string.premium_title_3), getString(R.string.premium_detail_3));
        Benefit benefit4 = new Benefit(getString(R.string.premium_title_4), getString(R.string.premium_detail_4));

        Benefit benefit5 = new Benefit(getString(R.string.premium_title_hko_1), getString(R.string.premium_detail_hko_1));
        Benefit benefit6 = new Benefit(getString(R.string.premium_title_hko_2), getString(R.string.premium_detail_hko_2));

        Benefit[] perksArray = new Benefit[]{
                benefit1, benefit2, benefit3, benefit4
        };
        Benefit[] hkoArray = new Benefit[] {benefit5, benefit6};

        // HKO builds get only the two brand benefits; every other brand gets the four general
        // ones, including the one naming the orchestra.
        if (Brand.appBrand.equals(Brand.HKO.flavor))
            perks = Arrays.asList(hkoArray);
        else
            perks = Arrays.asList(perksArray);
    }

    /**
     * Sizes the image so it keeps the drawable's aspect ratio at full screen width, e.g. width
     * 1080 and ratio 1.5 give 720 px, with any fraction truncated by the int cast; a ratio of 0
     * returns early so nothing is divided by zero.
     */
    private void adjustImageHeight() {
        float ratio = AppUtils.getImageRatio(getResources(), R.drawable.premium);
        if (ratio == 0) return;
        int width = AppUtils.getSystemScreenWidth();
        int neededHeight = (int) (width / ratio);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = neededHeight;

        Log.d("UpgradePremiumFragment", "image height is set to " + Integer.toString(neededHeight));
    }

    /**
     * Without a network connection a toast is shown and the screen stays; otherwise
     * BuyPremiumFragment replaces the content frame and is added to the back stack, so back
     * returns here.
     */
    @Override
    public void onClick(View view) {
        if (!AppController.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show();
            return;
        }
        BuyPremiumFragment fragment = new BuyPremiumFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "BUY_PREMIUM_TAG")
                .addToBackStack("BUY_PREMIUM_TAG").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateTitle();
    }

    /**
     * Premium users see the premium title, all others the upgrade title.
     */
    private void updateTitle() {
        if (UserHelper.INSTANCE.isUserPremium())
            setTitle(getString(R.string.premium));
        else
            setTitle(getString(R.string.upgrade_to_premium));
    }
}
