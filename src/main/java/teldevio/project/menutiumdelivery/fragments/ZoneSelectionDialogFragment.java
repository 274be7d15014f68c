/*
 * Shows a searchable, sorted list of zones and tells the fragment that opened it when one is
 * picked. newInstance packs the zone list and a level string into the arguments, and onCreate
 * unpacks them. onCreateView sorts the list and hands it, the level and a callback to a
 * GeoZoneAdapter, and each search-text change re-filters that adapter. When the adapter runs the
 * callback, returnSelectedZone calls the target fragment's onActivityResult with request code and
 * result 4070 and an intent with no extras, then dismisses.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import teldevio.project.menutiumdelivery.adapters.GeoZoneAdapter;
import teldevio.project.menutiumdelivery.entities.GeoZone;
import project.iobird.menutium.delivery.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

public class ZoneSelectionDialogFragment extends androidx.fragment.app.DialogFragment {

    private ArrayList<GeoZone> zones;
    private GeoZoneAdapter adapter;
    private String level;

    private RecyclerView recyclerView;
    private SearchView searchView;

    public ZoneSelectionDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ZoneSelectionDialogFragment.
     */
    public static ZoneSelectionDialogFragment newInstance(ArrayList<GeoZone> zones, String level) {
        ZoneSelectionDialogFragment fragment = new ZoneSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ZONES", zones);
        args.putString("KEY_LEVEL", level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // level is read only together with the zones; without KEY_ZONES both stay null and
            // view creation fails on the sort. The arguments are kept for a recreated dialog.
            if (getArguments().containsKey("KEY_ZONES")) {
                zones = (ArrayList<GeoZone>) getArguments().getSerializable("KEY_ZONES");
                level = getArguments().getString("KEY_LEVEL");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.region_selection_list, container, false);
        recyclerView = view.findViewById(R.id.region_selection_recycler_view);
        searchView = view.findViewById(R.id.region_selection_search_view);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke re-filters the adapter. The adapter is created further down in
                // this method, before the view can receive input.
                adapter.getFilter().filter(query);
                return false;
            }
        });
        // The list is sorted in place, which requires GeoZone to implement Comparable. Null zones
        // here, from missing arguments, would throw.
        Collections.sort(zones);
        // The level string is passed through to the adapter unchanged, and the callback is the
        // only way a pick leaves this dialog.
        adapter = new GeoZoneAdapter(zones, level, getContext(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                returnSelectedZone();
                return null;
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void returnSelectedZone() {
        try {
            Intent resultIntent = new Intent();
            // Any exception, such as a missing target fragment, is swallowed so the dialog is
            // still dismissed.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 4070, resultIntent);
        } catch (Exception e) {

        }
        dismiss();
    }

}
