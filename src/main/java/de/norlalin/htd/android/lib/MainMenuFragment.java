/*
 * On each resume, the fragment rebuilds the menu rows together with the parallel list targets,
 * which holds the title resource for each row position. The ticket purchase and coupon rows are
 * always there; connection search, the PSA entry and the tariff's info entry are added only when
 * the loaded config provides them. A click reads the target at the tapped position and opens the
 * matching screen, and target 0 opens the info entry's link in the web view.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.coupons.CouponMenuFragment;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.psa.ParamsFragment;
import de.norlalin.htd.android.lib.util.InfoEntry;
import de.norlalin.htd.android.lib.util.ProductConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main menu: opens the top-level screens that the loaded tariff offers.
 */
public class MainMenuFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    /**
     * The title resource of each row, in row order; 0 for the tariff's info entry.
     */
    public final List<Integer> targets = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call runs before the layout is inflated and returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ProductConfig config = ProductConfig.getInstance(getActivity());
        updateHeader(config.getName());

        // Rebuilt on every resume: a tariff downloaded in the background may offer other screens.
        targets.clear();
        // The rows and targets are rebuilt together so that index i in both always describes the
        // same row.
        menuItems = new ArrayList<>();
        addRow(getString(R.string.menu_TicketErwerb), R.string.menu_TicketErwerb);
        if (ConnectionSearch.getSearchConfig() != null) {
            addRow(getString(R.string.menu_VBA), R.string.menu_VBA);
        }
        if (config.getPsaEntry(0) != null) {
            addRow(getString(R.string.menu_PSA), R.string.menu_PSA);
        }
        addRow(getString(R.string.lbl_coupons), R.string.lbl_coupons);
        InfoEntry info = config.getInfoEntry();
        // The info row uses the tariff's own name as its title and 0 as its target, since it has
        // no title resource.
        if (info.insert) {
            addRow(info.name, 0);
        }

        ListView list = (ListView) findView(R.id.main_listview);
        // Each row map gives its "title" and "icon" values to txt_title and img_user.
        list.setAdapter(new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row,
                new String[]{"title", "icon"}, new int[]{R.id.txt_title, R.id.img_user}));
        list.setOnItemClickListener(this);
    }

    public void addRow(String title, int target) {
        // addRow is the only place that adds rows, and it always adds a target with each one.
        HashMap<String, Object> row = new HashMap<>();
        row.put("title", title);
        row.put("icon", R.drawable.ic_eintrag);
        menuItems.add(row);
        targets.add(target);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: with no search config and no PSA entry, the rows are purchase, coupons and
        // info, so position 2 reads target 0 and goes to the else branch.
        int target = targets.get(position);
        if (target == R.string.menu_TicketErwerb) {
            navigateTo(new ProductSelectionFragment());
        } else if (target == R.string.menu_VBA) {
            navigateTo(ConnectionSearch.createFragment(ConnectionSearch.SCREEN_SEARCH, null));
        } else if (target == R.string.menu_PSA) {
            navigateTo(new ParamsFragment());
        } else if (target == R.string.lbl_coupons) {
            navigateTo(new CouponMenuFragment());
        } else {
            Navigator navigator = getNavigator();
            // Without a navigator, for example when the fragment is detached, the tap does
            // nothing.
            if (navigator != null) {
                navigator.openUrl(ProductConfig.getInstance(getActivity()).getInfoEntry().link);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "MainMenu";
    }
}
