/*
 * Lists purchased multi-section tickets: each row shows a ticket icon, a title built from the
 * section's attribute string, and how many sections remain out of the total. Rows reuse inflated
 * views through a ViewHolder stored as the view's tag.
 */
package de.norlalin.htd.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.dbobj.PurchasedSection;

import java.util.HashMap;
import java.util.List;

public class PurchasedSectionAdapter extends ArrayAdapter<PurchasedSection>
{
    /**
     * Holds the item from the most recent getView call and is overwritten as each row is bound.
     */
    public PurchasedSection currentSection = null;

    public class ViewHolder
    {
        public TextView titleView = null;
        public TextView subtitleView = null;
        public ImageView iconView = null;
    }

    public PurchasedSectionAdapter(Context context, List<PurchasedSection> purchasedSectionList,
        int viewResourceId)
    {
        super(context, viewResourceId, purchasedSectionList);
    }

    /**
     * Appends the key's value after a space and trims, so the first value gets no leading space; a
     * missing or empty value returns the text unchanged.
     */
    public final String appendValue(String textValue, HashMap<String, String> hashMap, String key)
    {
        String value = hashMap.get(key);
        if (value != null && value.length() != 0)
        {
            textValue += " " + value;
            return textValue.trim();
        }
        else
        {
            return textValue;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // New views store their ViewHolder as the tag, so recycled views skip the findViewById
        // lookups.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(R.layout.gekaufte_abschnitte_listitem, null);

            viewHolder.titleView = convertView.findViewById(R.id.text1);
            viewHolder.iconView = convertView.findViewById(R.id.imageView1);
            viewHolder.subtitleView = convertView.findViewById(R.id.text2);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        currentSection = getItem(position);

        viewHolder.iconView.setImageResource(R.drawable.ic_ticket_new);

        // String der Form #key=value#key=value aufsplitten und HashMap damit fuellen
        String rawRestriction = currentSection.getAttributeString();
        HashMap<String, String> expiringTicketAttributeHashMap = new HashMap<String, String>();
        String[] splitRawRestriction = rawRestriction.split("#");

        // Starts at 1 because the string begins with '#', leaving split element 0 empty. Example:
        // "#01=A#02=B" maps 01 to A and 02 to B; a segment with no "=" or with more than one maps
        // its first part to an empty string.
        for (int i = 1; i < splitRawRestriction.length; i++)
        {
            String s = splitRawRestriction[i];
            String[] kv = s.split("=");
            if (kv.length != 2)
            {
                kv = new String[] {kv[0], ""};
            }
            expiringTicketAttributeHashMap.put(kv[0], kv[1]);
        }

        String titleText = "";
        // Values of keys 01 to 04 are joined in that order; with 01 set to A and 03 to C the title
        // is "A C".
        titleText = appendValue(titleText, expiringTicketAttributeHashMap, "01");
        titleText = appendValue(titleText, expiringTicketAttributeHashMap, "02");
        titleText = appendValue(titleText, expiringTicketAttributeHashMap, "03");
        titleText = appendValue(titleText, expiringTicketAttributeHashMap, "04");


        viewHolder.titleView.setText(titleText);

        // Remaining sections are total minus used; e.g. 10 sections with 3 used shows 7 / 10
        // between the two labels.
        String abschnitteText = getContext().getString(R.string.abschnitte_noch) + " "
            + (currentSection.getSectionCount() - currentSection.getUsedSectionCount())
            + " / " + currentSection.getSectionCount() + " "
            + getContext().getString(R.string.abschnitte_verfuegbar);
        viewHolder.subtitleView.setText(abschnitteText);

        return convertView;
    }
}
