/*
 * Renders the detail rows of one connection, where each ConnectionListItem's rowType picks a
 * layout: 1 first stop, 2 vehicle, 3 info, 4 last stop, 5 change, 15 intermediate stop. getView
 * inflates the matching layout and fills a small holder with its child views. It then hands the
 * holder to the bind method for that type. The destination text, with its platform, is built once
 * in getView and passed to the last, change and via binders. Each binder that shows times checks
 * DisplayOptions.isLiveMode: live mode only shows a live icon for realtime data, otherwise real
 * times replace planned ones and setDelayTextWithZero writes the deviation.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Zersplittert die Verbindung in Rows
 * 
 */
public class VbaRowAdapter extends ArrayAdapter<ConnectionListItem> {
	
	public Context context;
	/**
	 * Only isLiveMode is read from it, by the first, via, change and last row binders.
	 */
	public DisplayOptions settings;
	
	public VbaRowAdapter(Context context, List<ConnectionListItem> connections, DisplayOptions settings) {
		// getView does not use this row layout; it inflates its own layout for each row type.
		super(context, R.layout.vbaverbindung_list_row, connections);
		this.context = context;
		this.settings = settings;
	}

	/**
	 * Like the other holders below, created anew in every getView call and not stored as a view
	 * tag, so it only groups the child views looked up for one bind call.
	 */
	public class InfoRowHolder{
		public TextView info;
	}
	
	public class VehicleRowHolder{
		public ImageView icon;
		public TextView type;
		public TextView direction;
		public ImageView mapIcon;
	}
	
	public class FirstRowHolder{
		public TextView startTime;
		public TextView start;
		
		public TextView startDelay;
		public ImageView startLiveIcon;
	}
	
	public class ViaRowHolder{
		public TextView arrivalTime;
		public TextView arrivalDelay;
		public TextView destination;
		
		public ImageView destinationLiveIcon;
		
		/**
		 * Must be a valid position in part.getZwischenhalte(), since both getView and bindViaRow
		 * call get() with it.
		 */
		public int index;
	}
	
	public class LastRowHolder{
		public TextView destinationTime;
		public TextView destinationDelay;
		public TextView destination;
		
		public ImageView destinationLiveIcon;
	}
	
	public class ChangeRowHolder{
		public TextView startTime;
		public TextView start;
		public TextView startDelay;
		public ImageView startLiveIcon;
		
		public TextView arrivalTime;
		public TextView arrivalDelay;
		public ImageView destinationLiveIcon;
	}
	
	/**
	 * This method is called for every row to display
	 */
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// The passed rowView is replaced by a freshly inflated layout for each listed rowType; for
		// any other rowType it is returned as passed and nothing is bound.
		ConnectionListItem lvi = getItem(position);
		Teilstrecke part = lvi.teilstrecke;
		int rowType = lvi.rowType;

		ImageView icon = null;
		
		//Erste Row
		FirstRowHolder firstHolder = null;
		LastRowHolder lastHolder = null;
		ChangeRowHolder changeHolder = null;
		InfoRowHolder infoHolder = null;
		ViaRowHolder viaHolder = null;
		
		//beide Rows
		VehicleRowHolder vehicleHolder = null;
		
		// ToDo: the detailed work is made during every getView() call. Remove this heavy work if possible.
		if (rowType == 1){
			// Erste Zeile:
			rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_firstrow, null);
			firstHolder = new FirstRowHolder();
			icon = rowView.findViewById(R.id.vbaverbindung_list_row_icon);
			firstHolder.startTime = rowView.findViewById(R.id.vbaverbindung_list_row_start_time);
			firstHolder.startDelay = rowView.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			firstHolder.start = rowView.findViewById(R.id.vbaverbindung_list_row_start);
			firstHolder.startLiveIcon = rowView.findViewById(R.id.vbaverbindung_list_row_start_icon_live);
		} else if (rowType == 3){
			// Info Zeile:
			rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_inforow, null);
			infoHolder = new InfoRowHolder();
			icon = rowView.findViewById(R.id.vbaverbindung_list_row_info_icon);
			infoHolder.info = rowView.findViewById(R.id.vbaverbindung_list_row_info);
		} else if (rowType == 2){
			//Fahrzeug-Details:
			rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_vehiclerow, null);
			vehicleHolder = new VehicleRowHolder();
			vehicleHolder.icon = rowView.findViewById(R.id.vbaverbindung_list_row_icon);
			vehicleHolder.type = rowView.findViewById(R.id.vbaverbindung_list_row_type);
			vehicleHolder.direction = rowView.findViewById(R.id.vbaverbindung_list_row_direction);
			vehicleHolder.mapIcon = rowView.findViewById(R.id.img_map_avail);
		} else if (rowType == 5){
			rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_changerow, null);
			changeHolder = new ChangeRowHolder();
			changeHolder.startTime = rowView.findViewById(R.id.vbaverbindung_list_row_start_time);
			changeHolder.startDelay = rowView.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
			changeHolder.startLiveIcon = rowView.findViewById(R.id.vbaverbindung_list_row_start_icon_live);
			changeHolder.arrivalTime = rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			changeHolder.arrivalDelay = rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			changeHolder.start = rowView.findViewById(R.id.vbaverbindung_list_row_start);
			changeHolder.destinationLiveIcon = rowView.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
		} else if (rowType == 15) {
			// When the segment hides intermediate stops, an empty layout is inflated and set GONE
			// and no holder is created, so no binder runs for this row.
			if (part.isShowZwischenhalte()) {
				//Zwischenhalt-Zeile
				rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_viarow, null);
				rowView.setVisibility(View.VISIBLE);
				
				viaHolder = new ViaRowHolder();
				
				icon = rowView.findViewById(R.id.vbaverbindung_list_row_icon);
				viaHolder.arrivalTime = rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
				viaHolder.arrivalDelay = rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
				viaHolder.destination = rowView.findViewById(R.id.vbaverbindung_list_row_destination);
				// bindViaRow reads the times of the index-th entry of getZwischenhalte().
				viaHolder.index = lvi.index;
				viaHolder.destinationLiveIcon = rowView.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
			} else {
				rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_emptyrow, null);
				rowView.setVisibility(View.GONE);
			}
			
		} else if (rowType == 4){
			//Normale letzte zeile
			rowView = LayoutInflater.from(context).inflate(R.layout.vbaverbindung_list_lastrow, null);
			lastHolder = new LastRowHolder();
			icon = rowView.findViewById(R.id.vbaverbindung_list_row_icon);
			lastHolder.destinationTime = rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time);
			lastHolder.destinationDelay = rowView.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
			lastHolder.destination = rowView.findViewById(R.id.vbaverbindung_list_row_destination);
			lastHolder.destinationLiveIcon = rowView.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
		}
		
		//Aufbereiten der Reihen
		//----------------------------------------

		if (firstHolder != null){
			bindFirstRow(firstHolder, lvi);
		}
		
		if (vehicleHolder!=null){
			bindVehicleRow(vehicleHolder, lvi);
		}
		
		if (infoHolder != null){
			// Info rows only get their text; the icon keeps the visibility the layout defines.
			infoHolder.info.setText(lvi.infoText);
		}
		//Ziel mit Steig
		String ziel = lvi.zielName;
		// Destination with platform, built for every row type but used only by the last, change
		// and via rows (there the platform of the intermediate stop). E.g. "Hbf" with platform "2"
		// gives "Hbf (2)"; for vehicle type -1 the platform is not added.
		Point zielPoint = part == null ? null : (rowType == 15 ? part.getZwischenhalte().get(lvi.index) : part.getZiel());
		// part is non-null whenever zielPoint is, but part.getVehicle() must also be non-null
		// here.
		if (zielPoint != null && StringUtils.isNotBlank(zielPoint.getPlatform()) && part.getVehicle().getTypeCode() != -1) {
			ziel +=  " (" + zielPoint.getPlatform() + ")";
		}
		
		if (lastHolder != null){
			bindLastRow(lastHolder, lvi, ziel);
		}
		
		if (changeHolder !=null) {
			bindChangeRow(changeHolder, lvi, ziel);
		}

				
		if (viaHolder != null){
			bindViaRow(viaHolder, lvi, ziel);
		}
		
		return rowView;
	}

	/**
	 * Re-checks isShowZwischenhalte, so for a segment with hidden stops the holder is left
	 * untouched.
	 */
	public final void bindViaRow(ViaRowHolder viaHolder, ConnectionListItem lvi,
			String ziel) {
		Teilstrecke part = lvi.teilstrecke;
			
		if (part.isShowZwischenhalte()) {
			viaHolder.destination.setText(ziel);
			Point zwischenhalt = part.getZwischenhalte().get(viaHolder.index);
			
			// Without a planned time the whole time column is hidden. With a planned time but no
			// actual time, only the planned time is set, and the live icon and delay keep their
			// layout defaults.
			if (zwischenhalt.getTimeStampSoll() != null ) {
				viaHolder.arrivalTime.setText(DateFormatter.formatTime(zwischenhalt.getTimeStampSoll()));				
				
				if (zwischenhalt.getTimeStampIst() !=null) {
					viaHolder.destinationLiveIcon.setVisibility(View.VISIBLE);
					if (settings.isLiveMode()) {
						viaHolder.arrivalTime.setText(DateFormatter.formatTime(zwischenhalt.getTimeStampIst()));
						viaHolder.arrivalDelay.setVisibility(View.GONE);
					} else {
						// withZero false leaves the delay text empty when real equals plan, where
						// the first, change and last rows show "+0".
						setDelayTextWithZero(viaHolder.arrivalDelay, zwischenhalt.getTimeStampIst(), zwischenhalt.getTimeStampSoll(), false);
					}
				}
			} else {
				viaHolder.arrivalTime.setVisibility(View.GONE);
				viaHolder.destinationLiveIcon.setVisibility(View.GONE);
				viaHolder.arrivalDelay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The upper half shows the arrival of lvi.teilstrecke and the lower half the departure of
	 * lvi.nextTeilstrecke, which must therefore be non-null.
	 */
	public final void bindChangeRow(ChangeRowHolder changeHolder, ConnectionListItem lvi,
			String ziel) {
		Teilstrecke part = lvi.teilstrecke;
		
		changeHolder.start.setText(ziel);
		changeHolder.arrivalTime.setText(lvi.zielTimePlan);
		// INVISIBLE keeps the icon's space in the layout, whereas the first and last rows use
		// GONE.
		changeHolder.destinationLiveIcon.setVisibility(View.INVISIBLE);
		changeHolder.arrivalDelay.setVisibility(View.GONE);			
		
		if (part.isEchtzeitauskunft()){
			if (settings.isLiveMode()) {
				changeHolder.destinationLiveIcon.setVisibility(View.VISIBLE);
			} else {
				// Outside live mode the real arrival text replaces the planned one, and the delay
				// is computed from the segment's Calendar values, not from the preformatted
				// strings.
				changeHolder.arrivalTime.setText(lvi.zielTimeReal);
				setDelayText(changeHolder.arrivalDelay, lvi.teilstrecke.getTimeZielReal(), lvi.teilstrecke.getTimeZielPlan());
				changeHolder.arrivalDelay.setVisibility(View.VISIBLE);

			}
		}
				
				
		
		//Nachste Zeile
		changeHolder.startTime.setText(lvi.startTimePlan);
		changeHolder.startLiveIcon.setVisibility(View.INVISIBLE);
		
		changeHolder.startDelay.setVisibility(View.GONE);
		
		// The departure half follows the next segment's realtime flag, independently of whether
		// the arriving segment has realtime data.
		if (lvi.nextTeilstrecke.isEchtzeitauskunft()){
			if (settings.isLiveMode()) {
				changeHolder.startLiveIcon.setVisibility(View.VISIBLE);
			} else {
				changeHolder.startTime.setText(lvi.startTimeReal);
				setDelayText(changeHolder.startDelay, lvi.nextTeilstrecke.getTimeStartReal(), lvi.nextTeilstrecke.getTimeStartPlan());
				changeHolder.startDelay.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void bindLastRow(LastRowHolder lastHolder, ConnectionListItem lvi,
			String ziel) {
		Teilstrecke part = lvi.teilstrecke;

		// The planned time is set first and replaced only in the realtime, non-live branch below.
		lastHolder.destinationTime.setText(lvi.zielTimePlan);
		lastHolder.destination.setText(ziel);
		
		//Aussageloses Icon (spart das manuelle enablen)
		lastHolder.destinationLiveIcon.setVisibility(View.GONE);
		lastHolder.destinationDelay.setVisibility(View.GONE);
		if (part.isEchtzeitauskunft()){
			if (settings.isLiveMode()) {
				lastHolder.destinationLiveIcon.setVisibility(View.VISIBLE);
			} else {
				lastHolder.destinationTime.setText(lvi.zielTimeReal);
				setDelayText(lastHolder.destinationDelay, lvi.teilstrecke.getTimeZielReal(), lvi.teilstrecke.getTimeZielPlan());
				lastHolder.destinationDelay.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void bindFirstRow(FirstRowHolder firstHolder, ConnectionListItem lvi) {
		Teilstrecke part = lvi.teilstrecke;

		firstHolder.startTime.setText(lvi.startTimePlan);
		
		String vehicleStartText = lvi.startName;
		// Example: start name "Hbf" with platform "3" gives "Hbf (3)"; a null start, a blank
		// platform or vehicle type -1 leaves just the name.
		if (part.getStart() != null && StringUtils.isNotBlank(part.getStart().getPlatform()) && part.getVehicle().getTypeCode() != -1)
			vehicleStartText +=  " (" + part.getStart().getPlatform() + ")";
		firstHolder.start.setText(vehicleStartText);
		
		// Both are hidden up front and shown again only in the realtime branches below.
		firstHolder.startLiveIcon.setVisibility(View.GONE);
		firstHolder.startDelay.setVisibility(View.GONE);
		//Wir sind in Echtzeit:
		if (part.isEchtzeitauskunft()){
			if (settings.isLiveMode()) {
				firstHolder.startLiveIcon.setVisibility(View.VISIBLE);
			} else {
				firstHolder.startTime.setText(lvi.startTimeReal);
				setDelayText(firstHolder.startDelay, part.getTimeStartReal(), part.getTimeStartPlan());
				firstHolder.startDelay.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	public final void bindVehicleRow(VehicleRowHolder vehicleHolder, ConnectionListItem lvi){
		vehicleHolder.direction.setText(lvi.direction);
		vehicleHolder.icon.setImageResource(lvi.icon);
		
		// The type text is Vehicle.getText(typeCode), then the description if not blank, then
		// typeSuffix, joined with no separators added here.
		StringBuffer text = new StringBuffer();
		text.append(Vehicle.getText(lvi.typeCode));
		if (StringUtils.isNotBlank(lvi.description)) {
			text.append(lvi.description);

			// When the description is blank, neither branch runs, so the map icon and direction
			// keep their layout visibility.
			if (lvi.typeCode == -1) { // map icon only for type code -1
				vehicleHolder.mapIcon.setVisibility(ImageView.VISIBLE);
				vehicleHolder.direction.setVisibility(View.GONE);
			} else {
				vehicleHolder.mapIcon.setVisibility(ImageView.GONE);
			}
		}

		text.append(lvi.typeSuffix);

		vehicleHolder.type.setText(text.toString());
	}
	

	
	/**
	 * Berechnet die Abweichung und trägt sie in die uebergebene View ein
	 * @param v		ein TextView
	 * @param real	Real
	 * @param plan	Plan
	 */
	public final void setDelayText(TextView v, Calendar real, Calendar plan) {
		// Passes withZero true, so an on-time value reads "+0" instead of an empty string.
		setDelayTextWithZero(v, real, plan, true);
	}

	/**
	 * Berechnet die Abweichung und trägt sie in die uebergebene View ein
	 * 
	 * @param v
	 *            ein TextView
	 * @param real
	 *            Real
	 * @param plan
	 *            Plan
	 * @param withZero set the textview to "" or to "+0"
	 */
	public final void setDelayTextWithZero(TextView v, Calendar real,
			Calendar plan, boolean withZero) {
		// Example: a delay of 3 gives "+3" in red, -2 gives "-2" in green, and 0 gives "+0" or ""
		// depending on withZero, also in green; colour depends only on whether the delay is
		// positive.
		long delayMinutes = DateFormatter.getDelayMinutes(real, plan);

		if (delayMinutes == 0) {
			String differenzString = "";
			if (withZero) {
				differenzString += "+";
				differenzString += String.valueOf(delayMinutes);
			}
			v.setText(differenzString);
		} else if (delayMinutes > 0) {
			v.setText("+" + String.valueOf(delayMinutes));
		} else {
			// negativ
			v.setText(String.valueOf(delayMinutes));
		}
		
		if (delayMinutes > 0) {
			v.setTextColor(Color.RED);
		} else {
			v.setTextColor(0xFF00AA00); // r=0 g=170 b=0;
		}
	}

}
