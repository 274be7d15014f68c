/*
 * Shows a vertical list of active countries read once from a Firebase Realtime Database. The
 * adapter is attached and the query started only when the inflated root view is a RecyclerView,
 * and the single-value listener then hands the results to that adapter.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import teldevio.project.menutiumdelivery.adapters.CountriesAdapter;
import teldevio.project.menutiumdelivery.entities.Country;
import teldevio.project.menutiumdelivery.utils.DBC;
import project.iobird.menutium.delivery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CountriesSelectionFragment extends Fragment {

    /**
     * Created in onCreateView before loadCountries runs, so the query callback can reach it; it
     * stays null if the root view is not a RecyclerView.
     */
    CountriesAdapter adapter;

    public static CountriesSelectionFragment newInstance() {
        return new CountriesSelectionFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countries_selection_list, container, false);

        try {
            // Any exception here, such as getActivity() returning null, is swallowed and the view
            // is still built and returned.
            getActivity().setTitle(getString(R.string.select_location));
        } catch (Exception e) {

        }

        // Set the adapter
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new CountriesAdapter(getContext());
            recyclerView.setAdapter(adapter);
            loadCountries();
        }

        return view;
    }

    private void loadCountries() {
        // Keeps only children of the countries node whose is_active child equals true, and reads
        // them once instead of listening for later changes.
        DBC.dbRef(getString(R.string.database_url)).child("countries").orderByChild("is_active").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Children are keyed by their database key, so the snapshot is read as a
                // key-to-Country map; the result is null when no country matches.
                Map<String, Country> countries = dataSnapshot.getValue(new GenericTypeIndicator<HashMap<String, Country>>() {
                });
                if (countries != null) {
                    // Only the values are passed on, so the keys are dropped and the list order
                    // follows HashMap iteration, not database order.
                    adapter.setCountries(new ArrayList<>(countries.values()));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
