package de.norlalin.htd.android.lib.vba;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftInputFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.Resolver;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;

/**
 * Input of the start of the journey planner; the chosen start goes back to the search form.
 */
public class VbaStartFragment extends AuskunftInputFragment {

    @Override
    public Fragment createResultFragment() {
        return ConnectionSearch.createFragment(ConnectionSearch.SCREEN_SEARCH, getArguments());
    }

    @Override
    public Resolver createResolver() {
        return Resolver.create(getContext(), getString(R.string.title_Start), 1, ConnectionSearch.getSearchConfig());
    }

    @Override
    public String getScreenName() {
        return "VBAStart";
    }
}
