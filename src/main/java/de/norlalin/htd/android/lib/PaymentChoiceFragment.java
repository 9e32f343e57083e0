/*
 * Shows a two-row list of payment methods, each row a map of icon and title that SimpleAdapter
 * binds to the menu_row views, and reacts to taps by row position.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.navigation.Navigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentChoiceFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View mainView = inflater.inflate(R.layout.frag_list, container, false);

		final List<HashMap<String, Object>> menuData = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> value;

		value = new HashMap<String, Object>();
		value.put("icon", R.drawable.ic_eintrag);
		value.put("title", getResources().getString(R.string.pay_mobile));
		menuData.add(value);

		value = new HashMap<String, Object>();
		value.put("icon", R.drawable.ic_eintrag);
        value.put("title", getResources().getString(R.string.pay_credicard_3d));
		menuData.add(value);
		
		// The from and to arrays pair by index, so "title" fills txt_title and "icon" fills
		// img_user.
		final SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), menuData, R.layout.menu_row,
			new String[] {"title", "icon"}, new int[] {R.id.txt_title, R.id.img_user});
		
		final ListView listView = mainView.findViewById(R.id.main_listview);
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(this);
		
		return mainView;
	}

	@Override
	public String getScreenName() {
		return "DirektKaufAuswahl";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Positions follow the order the rows were added in onCreateView: 0 is the mobile row and
		// only shows a toast, 1 is the 3-D Secure card row and navigates by the string id of its
		// own title. A null navigator leaves the tap without effect.
		switch (position) {
		case 0:
			Toast.makeText(getActivity(), "not yet implemented", Toast.LENGTH_LONG).show();
			break;

		case 1:
            Navigator navigator = getNavigator();
            if (navigator != null) {
                navigator.navigateTo(R.string.pay_credicard_3d);
			}
            break;
		};

	}
	

}
