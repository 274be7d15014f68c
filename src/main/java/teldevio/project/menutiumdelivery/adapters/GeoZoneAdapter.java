/*
 * Shows a searchable list of GeoZone entries in a RecyclerView and saves the tapped zone, as Gson
 * JSON, under the preference key given at construction. The Filter rebuilds the shown list from a
 * full copy by a case-insensitive substring match on each displayed name. A tap writes the row's
 * zone to preferences and then calls the callback. A level-one choice that differs from the stored
 * one also clears the stored level-two zone.
 */
package teldevio.project.menutiumdelivery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import teldevio.project.menutiumdelivery.entities.GeoZone;
import teldevio.project.menutiumdelivery.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import project.iobird.menutium.delivery.R;

public class GeoZoneAdapter extends RecyclerView.Adapter implements Filterable {

    private List<GeoZone> allZones;
    private List<GeoZone> filteredZones;
    private String preferenceKey;
    private Context context;
    private Callable<Void> callback;

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<GeoZone> filteredList = new ArrayList<>();
            // Null or empty text restores every zone. Text made only of spaces passes this test
            // but trims to an empty pattern, which every name contains, so it also shows all
            // zones.
            if (charSequence == null || charSequence.length() == 0) {
                filteredList.addAll(allZones);
            } else {
                // Example: typing "  NOR" becomes "nor", which matches "North Bank" but not
                // "Lakeside".
                String filterPattern = charSequence.toString().toLowerCase().trim();
                for (GeoZone item : allZones) {
                    if (item.getDisplayedName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering finishes on a worker thread, so the
            // shown list changes only here, just before notifyDataSetChanged redraws it.
            filteredZones.clear();
            filteredZones.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    public GeoZoneAdapter(List<GeoZone> list, String key, Context ctx, Callable<Void> call) {
        // filteredZones is the caller's own list, not a copy, so each published filter result
        // clears and refills that list. allZones is copied first, so the full set survives.
        filteredZones = list;
        allZones = new ArrayList<>(list);
        preferenceKey = key;
        context = ctx;
        callback = call;
    }

    public ZoneViewHolder createZoneViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_geo_zone, parent, false);
        return new ZoneViewHolder(itemView);
    }

    public void bindZone(ZoneViewHolder holder, int position) {
        // Keeping the zone on the holder lets its click listener act on whichever zone the
        // recycled row currently shows.
        holder.zone = filteredZones.get(position);
        holder.nameView.setText(holder.zone.getDisplayedName());
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class ZoneViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        GeoZone zone;

        public ZoneViewHolder(final View view) {
            super(view);
            nameView = view.findViewById(R.id.text_geo_zone_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Gson gson = new Gson();
                        // Choosing a different level-one zone invalidates the stored level-two zone
                        if (preferenceKey.equals("LEVEL_ONE_ZONE")) {
                            // This check must run before the new zone is saved below, or the
                            // stored value would always equal the tapped zone. Equality is by id,
                            // so tapping the stored zone again keeps the level-two choice.
                            String current = Utils.getPreference(context, "LEVEL_ONE_ZONE");
                            GeoZone currentZone = gson.fromJson(current, GeoZone.class);
                            if (currentZone == null || !currentZone.equals(zone)) {
                                Utils.setPreference(context, "LEVEL_TWO_ZONE", "");
                            }
                        }
                        Utils.setPreference(context, preferenceKey, gson.toJson(zone));
                        // Called only after the preference is written, so the callback can read
                        // the new selection.
                        callback.call();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createZoneViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter is raw, so holders arrive typed as RecyclerView.ViewHolder. Every holder
        // comes from createZoneViewHolder, which is why the cast holds.
        bindZone((ZoneViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return this.filteredZones.size();
    }
}
