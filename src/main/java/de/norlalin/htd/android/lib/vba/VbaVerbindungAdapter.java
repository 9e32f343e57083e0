package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Creates the list of connections (result list).<br> The layout for one connection row is defined in
 * vbaverbindung_list_row.xml
 */
public class VbaVerbindungAdapter extends ArrayAdapter<ConnectionListItem> {
	public Context context;
	public DisplayOptions settings;
	

	/**
	 * The layout passed to the base class matches the one getView inflates, but getView is
	 * overridden, so every row is built there.
	 */
	public VbaVerbindungAdapter(Context context, List<ConnectionListItem> connections, DisplayOptions settings) {
		super(context, R.layout.vbaverbindung_list_row, connections);
		this.context = context;
		this.settings = settings;
	}
	
	public class ViewHolder {
		public ImageView icon;
		public TextView startTime;
		public TextView start;
		
		public TextView startDelay;
		
		public TextView arrivalTime;
		public TextView arrivalDelay;
		
		public TextView type;
		public TextView destination;
		public TextView direction;
		
		public ImageView infoIcon;
		public ImageView directionIcon;

		public ImageView mapIcon;
		public ImageView liveIcon;
		public TextView info;
	} 
	
	
	/**
	 * This method is called for every row to display
	 */
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Recycled views come only from this method, so their tag is always a ViewHolder. Any view
		// passed in from elsewhere would fail the cast on the getTag branch.
		if (convertView==null){
			// First time called for this cell create a new layout using the vbaverbindung_list_row.xml
			LayoutInflater li = LayoutInflater.from(context);
			convertView = li.inflate(R.layout.vbaverbindung_list_row, null);
			// Create a holder object. 
			viewHolder = new ViewHolder();
			// fill the holder object with references to the textviews etc
			viewHolder.icon = convertView.findViewById(R.id.vbaverbindung_list_row_icon);
			viewHolder.startTime = convertView.findViewById(R.id.vbaverbindung_list_row_start_time);
			viewHolder.startDelay = convertView.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			viewHolder.start = convertView.findViewById(R.id.vbaverbindung_list_row_start);
			viewHolder.arrivalTime = convertView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			viewHolder.arrivalDelay = convertView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			viewHolder.destination = convertView.findViewById(R.id.vbaverbindung_list_row_destination);
			viewHolder.infoIcon = convertView.findViewById(R.id.vbaverbindung_list_row_info_icon);
			viewHolder.info = convertView.findViewById(R.id.vbaverbindung_list_row_info);

			viewHolder.type = convertView.findViewById(R.id.vbaverbindung_list_row_type);
			viewHolder.direction = convertView.findViewById(R.id.vbaverbindung_list_row_direction);
			viewHolder.directionIcon = convertView.findViewById(R.id.img_dir);

			viewHolder.mapIcon = convertView.findViewById(R.id.img_map_avail);
			viewHolder.liveIcon = convertView.findViewById(R.id.img_live);
			
			// store the cached layout information as tag object to the current converted view
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// get the current item
		ConnectionListItem lvi = getItem(position);
		// When the item is null, the recycled view keeps the contents of the row it last showed.
		if (lvi!=null) {
			bindRow(lvi, viewHolder);
		}
		
		return convertView;
	}
	
	
	/**
	 * Sets every view on each call, including visibility in both branches, because the holder may
	 * belong to a recycled row. Expects item.teilstrecke and its start, destination and vehicle to be
	 * non-null.
	 */
	public final void bindRow(ConnectionListItem item, ViewHolder viewHolder) {
		Teilstrecke part = item.teilstrecke;
		String vehicleStartText = item.startName;
		viewHolder.icon.setImageResource(item.icon);
		viewHolder.startTime.setText(item.startTimePlan);
		viewHolder.arrivalTime.setText(item.zielTimePlan);

		// The planned times set just above are overwritten with realtime times in non-live mode,
		// so they must be set first.
		if (part.isEchtzeitauskunft()) {
			viewHolder = bindRealtimeRow(item, viewHolder);
		} else {
			// no realtime
			viewHolder.liveIcon.setVisibility(View.GONE);
			hideDelays(viewHolder);
		}

		// The platform is appended only for type codes other than -1, e.g. line "S1" and platform
		// "3" give "S1 (3)".
		if (!StringUtils.isEmpty(part.getStart().getPlatform()) && part.getVehicle().getTypeCode() != -1 ) {
			vehicleStartText +=  " (" + part.getStart().getPlatform() + ")";
		}

		viewHolder.start.setText(vehicleStartText);
		
		String type = "";		
		if (StringUtils.isNotBlank(item.description)) {
			type += item.description;
		}
		
		type += item.typeSuffix;
		

				
		viewHolder.type.setText(type);
		viewHolder.direction.setText(item.direction);

		String ziel = item.zielName;
		if (!StringUtils.isEmpty(part.getZiel().getPlatform()) && part.getVehicle().getTypeCode() != -1   ) {
			ziel +=  " (" + part.getZiel().getPlatform() + ")";
		}
		
		viewHolder.destination.setText(ziel);
		
		// The info row shows only for non-blank text. Multiline allows up to 99 lines ending in an
		// ellipsis; otherwise it is a single marquee line.
		if (StringUtils.isNotBlank(item.infoText)){
			viewHolder.infoIcon.setVisibility(ImageView.VISIBLE);
			viewHolder.info.setVisibility(TextView.VISIBLE);
			
			viewHolder.info.setText(item.infoText);
			//Umbruch gewünscht:
			if (item.infoMultiline){
				viewHolder.info.setMaxLines(99);
				viewHolder.info.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				viewHolder.info.setMaxLines(1);
				viewHolder.info.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}
		} else {
			viewHolder.infoIcon.setVisibility(ImageView.GONE);
			viewHolder.info.setVisibility(TextView.GONE);
		}

		// Spezialfall: Typcode -1
		// kein Icon fuer Richtung
		if (part.getVehicle().getTypeCode() == -1) {
			viewHolder.directionIcon.setVisibility(ImageView.GONE);
			viewHolder.mapIcon.setVisibility(ImageView.GONE);
			if (part.getStart().getLocation() !=null && part.getZiel().getLocation() !=null) {
				viewHolder.mapIcon.setVisibility(ImageView.VISIBLE);
			}
		// Spezialfall: Typcode -2
		} else if (part.getVehicle().getTypeCode() == -2) {
			viewHolder.directionIcon.setVisibility(ImageView.GONE);
			viewHolder.mapIcon.setVisibility(ImageView.GONE);
		} else {
			// normal case: display the directionIcon
			viewHolder.directionIcon.setVisibility(ImageView.VISIBLE);
			viewHolder.mapIcon.setVisibility(ImageView.GONE);
		}

	}

	public final ViewHolder bindRealtimeRow(ConnectionListItem item, ViewHolder viewHolder) {
		// Live mode only flags the row as realtime. Non-live mode replaces the times with realtime
		// ones and fills in the delay texts.
		if (settings.isLiveMode()) {
			//Livemode: Zeigt uns, dass es sich um eine Echtzeitverbindung handelt. Es werden keine Differenzzeiten angezeigt
			viewHolder.liveIcon.setVisibility(View.VISIBLE);
			hideDelays(viewHolder);
		} else {
			//Nicht im Livemode: Die Zeiten umschreiben und Differenzzeiten anzeigen
			// Und das Live Icon nicht anzeigen
			viewHolder.startTime.setText(item.startTimeReal);
			viewHolder.arrivalTime.setText(item.zielTimeReal);
			setDelayText(viewHolder.startDelay, item.teilstrecke.getTimeStartReal(), item.teilstrecke.getTimeStartPlan());
			setDelayText(viewHolder.arrivalDelay, item.teilstrecke.getTimeZielReal(), item.teilstrecke.getTimeZielPlan());
			viewHolder.startDelay.setVisibility(View.VISIBLE);
			viewHolder.arrivalDelay.setVisibility(View.VISIBLE);
			viewHolder.liveIcon.setVisibility(View.GONE);
		}
		return viewHolder;
	}

	public final void hideDelays(ViewHolder viewHolder) {
		viewHolder.startDelay.setVisibility(View.GONE);
		viewHolder.arrivalDelay.setVisibility(View.GONE);
	}

	/**
	 * Berechnet die Abweichung und trägt sie in die uebergebene View ein
	 * @param v		ein TextView
	 * @param real	Real
	 * @param plan	Plan
	 */
	public final void setDelayText(TextView v, Calendar real, Calendar plan) {
		// The value is whole minutes. 0 gives "+0" and 5 gives red "+5". -3 already carries its
		// sign and shows green "-3".
		long delayMinutes = DateFormatter.getDelayMinutes(real, plan);
		String differenzString = "";
		if (delayMinutes >= 0 ) {
			differenzString += "+";
		}
		differenzString += String.valueOf(delayMinutes);
		v.setText(differenzString);
		
		if (delayMinutes > 0) {
			v.setTextColor(Color.RED);
		} else {
			// Opaque ARGB colour, used for zero and negative delays.
			v.setTextColor(0xFF00AA00); // r=0 g=170 b=0;
		}
	}

}
