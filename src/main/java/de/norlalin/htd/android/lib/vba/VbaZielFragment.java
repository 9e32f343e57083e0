/*
 * Destination-entry screen built on AuskunftInputFragment: it supplies the connection-search
 * result fragment, created with this fragment's own arguments, and a resolver titled with the
 * destination string. It removes the current point once the inherited view is built.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftInputFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.Resolver;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;

public class VbaZielFragment extends AuskunftInputFragment {

	@Override
	public Fragment createResultFragment() {
		return ConnectionSearch.createFragment(ConnectionSearch.SCREEN_SEARCH, getArguments());
	}

	@Override
	public Resolver createResolver() {
		return Resolver.create(getContext(), getString(R.string.title_Ziel), 2, ConnectionSearch.getSearchConfig());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super.onCreateView, so it acts on the state that setup created.
        removeCurrentPoint();

        return view;
    }

    @Override
    public String getScreenName() {
        return "VBAZiel";
    }
}
