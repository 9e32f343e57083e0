package de.norlalin.htd.android.lib.pauswahl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.TicketProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * One step of the ticket selection, for the slot in the argument "param": a tariff dimension
 * (0 ts, 1 area, 2 time, 4 comf, 5 qual) is picked from a list; the user types (3) are picked, or
 * counted when the ticket includes counts; the texts (7 from, 8 to, 9 zone, 10 ident, 11 via) are
 * typed, with the tariff's word list as suggestions. The next step comes from PsaFragmentFactory.
 */
public class PsaParamFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String KEY_PARAM = "param";

    public int param;
    public List<TicketProduct> options = new ArrayList<>();
    public int[] counts;
    public ListView listView;
    public AutoCompleteTextView input;
    public Button nextButton;

    public static PsaParamFragment newInstance(Bundle ticketBundle, int param) {
        PsaParamFragment fragment = new PsaParamFragment();
        ticketBundle.putInt(KEY_PARAM, param);
        fragment.setArguments(ticketBundle);
        return fragment;
    }

    /**
     * The items of a tariff dimension that the ticket still allows (bit i of its mask = item i), in
     * item order.
     */
    public static List<TicketProduct> getOptions(Ticket ticket, int param) {
        List<TicketProduct> result = new ArrayList<>();
        List<TicketProduct> items = ProductConfig.getInstance(ticket.mContext).getItemsByDimension(param);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if ((ticket.paramBits[param] & (1L << i)) != 0) {
                    result.add(items.get(i));
                }
            }
        }
        return result;
    }

    public boolean isCounting() {
        return param == 3 && AppContext.getTicket().includeCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_psa_param, container, false);
        param = getArguments().getInt(KEY_PARAM);
        listView = view.findViewById(R.id.main_listview);
        input = view.findViewById(R.id.psa_param_input);
        nextButton = view.findViewById(R.id.psa_param_next);
        nextButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.menu_TicketErwerb));
        // Back to the ticket as it was when this step was first shown, also after returning from
        // a later step.
        Ticket ticket = AppContext.getTicket();
        ticket.loadFromString(TicketBundle.fromBundle(getArguments()).getTicketData());
        ((TextView) findView(R.id.psa_param_title)).setText(getTitle(ticket));

        boolean textStep = param > 5;
        listView.setVisibility(textStep ? View.GONE : View.VISIBLE);
        input.setVisibility(textStep ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(textStep || isCounting() ? View.VISIBLE : View.GONE);
        if (textStep) {
            input.setText(ticket.texts[param]);
            input.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, getSuggestions(ticket)));
        } else {
            options = getOptions(ticket, param);
            counts = new int[options.size()];
            showOptions();
            listView.setOnItemClickListener(this);
        }
    }

    public final void showOptions() {
        if (isCounting()) {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < options.size(); i++) {
                rows.add(options.get(i).getTitle() + ": " + counts[i]);
            }
            listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title, rows));
            int total = 0;
            for (int count : counts) {
                total += count;
            }
            nextButton.setEnabled(total > 0);
        } else {
            listView.setAdapter(new ProductAdapter<>(getActivity(), options, R.layout.menu_row));
        }
    }

    /**
     * The slot's title from the tariff; a title "A#B" gives B when flag 0x20 asks for the second
     * variant (fromToFlag for from and to, timeFlags for the zone), as in the ticket's own text.
     */
    public final String getTitle(Ticket ticket) {
        int ts = ticket.paramBits[0] > 0 ? AppSettings.log2(ticket.paramBits[0]) : 0;
        String title = ProductConfig.getInstance(getActivity()).getParamTitle(ts, param);
        if (title.indexOf('#') > 0) {
            int flags = param == 9 ? ticket.timeFlags : param == 7 || param == 8 ? ticket.fromToFlag : 0;
            title = (flags & 0x20) == 0x20 ? title.substring(title.indexOf('#') + 1) : title.substring(0, title.indexOf('#'));
        }
        return title;
    }

    /**
     * Places (from, to, zone) come from the ts item's place word list, idents from its ident word
     * list; vias have none.
     */
    public final List<String> getSuggestions(Ticket ticket) {
        ProductConfig config = ProductConfig.getInstance(getActivity());
        int ts = ticket.paramBits[0] > 0 ? AppSettings.log2(ticket.paramBits[0]) : 0;
        String listName = null;
        if (param >= 7 && param <= 9 && config.getFromWordlists() != null) {
            listName = config.getFromWordlists()[ts][0];
        } else if (param == 10 && config.identWordlists != null) {
            listName = config.identWordlists[ts];
        }
        List<String> words = listName == null || listName.isEmpty() ? null
                : HandyTicketDatabase.getInstance(getActivity()).getWortlist(config.configId, listName);
        return words != null ? words : new ArrayList<String>();
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        if (isCounting()) {
            // each tap adds one traveller of that type; after 9 it starts again at 0
            counts[position] = (counts[position] + 1) % 10;
            showOptions();
        } else {
            AppContext.getTicket().selectParam(param, options.get(position).getParamValue());
            showNextStep();
        }
    }

    @Override
    public void onClick(View v) {
        Ticket ticket = AppContext.getTicket();
        if (isCounting()) {
            Vector<Integer> values = new Vector<>();
            for (int count : counts) {
                values.add(count);
            }
            ticket.setCounts(values);
        } else {
            String text = input.getText().toString().trim();
            // only the via may stay empty
            if (text.isEmpty() && param != 11) {
                input.setError(getString(R.string.msg_psa_param_missing));
                return;
            }
            ticket.texts[param] = text;
            ticket.paramSet[param] = true;
        }
        hideKeyboard();
        showNextStep();
    }

    public final void showNextStep() {
        TicketBundle bundle = TicketBundle.fromBundle(getArguments());
        navigateTo(PsaFragmentFactory.create(
                PsaFragmentFactory.nextArguments(AppContext.getTicket(), bundle.getFieldOrder(), bundle), this));
    }

    @Override
    public String getScreenName() {
        return "PsaParam";
    }
}
