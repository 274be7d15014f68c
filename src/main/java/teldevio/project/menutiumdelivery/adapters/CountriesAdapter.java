/*
 * Shows a list of countries with their names and flags, and stores the one the user taps. While
 * the list is empty the adapter reports a single item of view type 1, drawn as a loading row; once
 * setCountries gets a non-empty list, each position is a country row, sorted so the country with
 * id "tn" comes first. A tap saves the choice as JSON in preferences, blanks the two zone
 * preferences when the country changed, pops the current fragment and restarts
 * LocationSelectionActivity.
 */
package teldevio.project.menutiumdelivery.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import teldevio.project.menutiumdelivery.LocationSelectionActivity;
import teldevio.project.menutiumdelivery.entities.Country;
import teldevio.project.menutiumdelivery.utils.Constants;
import teldevio.project.menutiumdelivery.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import project.iobird.menutium.delivery.R;

public class CountriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned by the adapter: setCountries copies the caller's elements into it, so later changes to
     * the caller's list don't reach the rows.
     */
    private final List<Country> countries;
    /**
     * Used to inflate rows and load flags; the row click casts it to LocationSelectionActivity, so
     * any other context makes the click stop at that cast.
     */
    private final Context context;
    public CountriesAdapter(Context context) {
        this.context = context;
        this.countries = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {

        // Type 1 (loading) is chosen while the list is empty; together with getItemCount returning
        // 1 this gives exactly one loading row. Every position gets type 2 otherwise.
        if (countries == null || countries.isEmpty()) {
            return 1;
        }
        return 2;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading, parent, false);

            return new LoadingViewHolder(view);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_countries_selection, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof CountryViewHolder) {
            CountryViewHolder viewHolder = (CountryViewHolder) holder;
            viewHolder.country = countries.get(pos);
            viewHolder.nameView.setText(viewHolder.country.getDisplayedName());
            // The progress animation is both the placeholder and the error image, so a flag that
            // fails to load keeps showing it.
            if (viewHolder.country != null && !TextUtils.isEmpty(viewHolder.country.getFlagUrl())) {
                Glide
                        .with(context)
                        .load(Uri.parse(viewHolder.country.getFlagUrl()))
                        .apply(Constants.getGlideRequestOptions(Constants.GlideQuality.HIGH).fitCenter().placeholder(R.drawable.progress_animation).error(R.drawable.progress_animation))
                        .into(viewHolder.flagView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One slot for the loading row when there are no countries yet.
        return countries.isEmpty() ? 1 : countries.size();
    }

    // "tn" always sorts first, the rest by the country's own ordering
    private static int compareCountries(Country a, Country b) {
        if (a.getId().equals("tn")) {
            return -1;
        }
        if (b.getId().equals("tn")) {
            return 1;
        }
        return a.compareTo(b);
    }

    public void setCountries(List<Country> countries) {
        // A null or empty list is ignored, so the current countries, or the loading row, stay on
        // screen instead of going blank.
        if (countries == null || countries.isEmpty()) {
            return;
        }
        this.countries.clear();
        this.countries.addAll(countries);
        Collections.sort(this.countries, CountriesAdapter::compareCountries);
        // A full refresh is needed because position 0 also switches its view type from loading to
        // country.
        notifyDataSetChanged();
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {
        final ImageView flagView;
        final TextView nameView;
        /**
         * Set on each bind, so the click listener, created once per holder, acts on the country
         * this row currently shows.
         */
        Country country;

        public CountryViewHolder(View itemView) {
            super(itemView);
            flagView = itemView.findViewById(R.id.country_flag);
            nameView = itemView.findViewById(R.id.country_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any failure, such as malformed stored JSON or a context of another type,
                    // silently skips the remaining steps, so the choice can be saved without any
                    // navigation.
                    try {
                        Gson gson = new Gson();
                        Country oldCountry = gson.fromJson(Utils.getPreference(context, "COUNTRY"), Country.class);
                        // Zones chosen under a different or absent earlier country no longer
                        // apply, so both are blanked before the new country is saved; picking the
                        // same country again, as judged by Country.equals, keeps them.
                        if (oldCountry==null || !oldCountry.equals(country)) {
                            Utils.setPreference(context, "LEVEL_ONE_ZONE", "");
                            Utils.setPreference(context, "LEVEL_TWO_ZONE", "");
                        }
                        Utils.setPreference(context, "COUNTRY", gson.toJson(country));
                        ((LocationSelectionActivity) context).getSupportFragmentManager().popBackStack();
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LocationSelectionActivity to
                        // the top and removes activities above it; the intent carries a COUNTRY
                        // extra set to true.
                        Intent intent = new Intent(context, LocationSelectionActivity.class);
                        intent.putExtra("COUNTRY", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    } catch (Exception ignored) {

                    }
                }
            });
        }
    }
}
