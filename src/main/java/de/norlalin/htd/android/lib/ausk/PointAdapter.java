/*
 * Binds a list of Point objects to point_list_row rows and passes taps to a
 * PointSelectionListener. Each row shows the point's icon and text, plus a place line only in the
 * case checked in onBindViewHolder. The row and its edit button report the same Point through two
 * different listener methods. The adapter stores the given list reference without copying it, so
 * changes to that list appear only after the usual RecyclerView notify calls.
 */
package de.norlalin.htd.android.lib.ausk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

/**
 * The suggestions and history of the place/stop input: icon of the point type, point text and the
 * place below it.
 */
public class PointAdapter extends RecyclerView.Adapter<PointAdapter.PointHolder> {

    public final List<Point> points;
    public final PointSelectionListener listener;

    public PointAdapter(List<Point> points, PointSelectionListener listener) {
        this.points = points;
        this.listener = listener;
    }

    public static class PointHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView text;
        public final TextView ort;
        public final View edit;

        public PointHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.point_row_icon);
            text = view.findViewById(R.id.point_row_text);
            ort = view.findViewById(R.id.point_row_ort);
            edit = view.findViewById(R.id.point_row_edit);
        }
    }

    @NonNull
    @Override
    public PointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PointHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.point_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PointHolder holder, int position) {
        // The final local lets the click listeners created below capture this row's point. They
        // are replaced on every bind, so a recycled holder never reports an earlier point.
        final Point point = points.get(position);
        holder.icon.setImageResource(point.getIcon());
        holder.text.setText(point.getPointText());
        // The place is shown below the point only when the point has its own text.
        boolean showOrt = StringUtils.isNotEmpty(point.getPoint()) && StringUtils.isNotEmpty(point.getOrtText());
        holder.ort.setText(showOrt ? point.getOrtText() : "");
        // GONE rather than just empty text frees the line's space, e.g. a point with an empty
        // getPoint shows only its text line.
        holder.ort.setVisibility(showOrt ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPointSelected(point);
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPointEdit(point);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the current size of the shared list on each call.
        return points.size();
    }
}
