/*
 * Lets the user choose a level-one zone and then a level-two zone within the country saved as JSON
 * in the "COUNTRY" preference. On view creation it restores both zones from the "LEVEL_ONE_ZONE"
 * and "LEVEL_TWO_ZONE" preferences. It then wires each input to query the Firebase Realtime
 * Database: level-one zones by country id, and level-two zones by the chosen level-one zone's id.
 * Active results are shown in a ZoneSelectionDialogFragment whose target is this fragment with
 * request code 4070, and its callback makes onActivityResult reload both zones from preferences.
 * Confirm restarts LocationSelectionActivity once both zones are set.
 */
package teldevio.project.menutiumdelivery.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import teldevio.project.menutiumdelivery.LocationSelectionActivity;
import teldevio.project.menutiumdelivery.entities.Country;
import teldevio.project.menutiumdelivery.entities.GeoZone;
import teldevio.project.menutiumdelivery.utils.DBC;
import teldevio.project.menutiumdelivery.utils.Utils;
import project.iobird.menutium.delivery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionSelectionFragment extends Fragment {

    private ProgressBar progressBar;

    public RegionSelectionFragment() {
        // Required empty public constructor
    }

    /**
     * Both zones are assigned only in restoreSavedZones and mirror the saved preferences. A null
     * value means nothing is saved for that level.
     */
    private GeoZone levelOneZone;
    private GeoZone levelTwoZone;
    private TextInputEditText levelOneZoneInput, levelTwoZoneInput;
    private TextInputLayout levelOneLayout, levelTwoLayout;
    private TextView confirmText;

    public static RegionSelectionFragment newInstance() {
        return new RegionSelectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Gson gson = new Gson();
    private Country country;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_region_selection, container, false);
        ((LocationSelectionActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without this, onOptionsItemSelected would not receive taps on the home/up arrow enabled
        // just above.
        setHasOptionsMenu(true);
        levelOneZoneInput = view.findViewById(R.id.text_level_one_zone);
        levelTwoZoneInput = view.findViewById(R.id.text_level_two_zone);
        levelOneLayout = view.findViewById(R.id.text_layout_level_one);
        levelTwoLayout = view.findViewById(R.id.text_layout_level_two);
        confirmText = view.findViewById(R.id.text_region_confirm);
        progressBar = view.findViewById(R.id.region_progress);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing until both levels are set. It then pops this fragment and
                // starts LocationSelectionActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any
                // activities above an existing instance in the task.
                if (levelOneZone != null && levelTwoZone != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    Intent mainIntent = new Intent(getContext(), LocationSelectionActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }
        });
        // An empty preference is treated as no country saved. The fragment pops itself at once,
        // and the zone inputs get no listeners.
        String jsonCountry = Utils.getPreference(getContext(), "COUNTRY");
        if (jsonCountry.equals("")) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        } else {
            country = gson.fromJson(jsonCountry, Country.class);
            try {
                // A missing display name or title failure is ignored, leaving the current title.
                getActivity().setTitle(getString(R.string.app_name) + " - " + country.getDisplayedName());
            } catch (Exception e) {

            }
            // Zones are restored before the input listeners are set, so the level-two input is
            // already enabled or disabled correctly when the user first taps.
            restoreSavedZones();
            setLocalizedHint(levelOneLayout, country.getLevelOneName());
            setLocalizedHint(levelTwoLayout, country.getLevelTwoName());
            levelOneZoneInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadZonesForField(v, "LEVEL_ONE_ZONE");
                }
            });
            levelTwoZoneInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Level-two zones are queried by the level-one zone's id, so the tap is
                    // ignored until a level-one zone is chosen.
                    if (levelOneZone != null) {
                        loadZonesForField(v, "LEVEL_TWO_ZONE");
                    }
                }
            });
        }
        return view;
    }

    /**
     * Each level is read separately, so a saved level-two zone is shown even when level one is
     * empty. The level-two input is enabled exactly when a level-one zone was restored.
     */
    private void restoreSavedZones() {
        String levelOneJSON = Utils.getPreference(getContext(), "LEVEL_ONE_ZONE");
        if (!levelOneJSON.equals("")) {
            levelOneZone = gson.fromJson(levelOneJSON, GeoZone.class);
            levelOneZoneInput.setText(Utils.getPreferredLanguageText(levelOneZone.getName()));
            levelTwoZoneInput.setEnabled(true);
        } else {
            levelOneZone = null;
            levelOneZoneInput.setText("");
            levelTwoZoneInput.setEnabled(false);
        }
        String levelTwoJSON = Utils.getPreference(getContext(), "LEVEL_TWO_ZONE");
        if (!levelTwoJSON.equals("")) {
            levelTwoZone = gson.fromJson(levelTwoJSON, GeoZone.class);
            levelTwoZoneInput.setText(Utils.getPreferredLanguageText(levelTwoZone.getName()));
        } else {
            levelTwoZone = null;
            levelTwoZoneInput.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 4070 is handled; the result code and intent are ignored, since the
        // choice is read back from preferences.
        if (requestCode == 4070) {
            restoreSavedZones();
        }
    }

    /**
     * The tapped field is disabled and the spinner shown until the query answers, so repeated taps
     * cannot start a second query. Which input was tapped chooses the database path, the child key
     * and the id to match.
     */
    private void loadZonesForField(final View parentView, final String level) {
        progressBar.setVisibility(View.VISIBLE);
        parentView.setEnabled(false);
        final String referenceName;
        final String refChild;
        final String itemId;
        if (parentView.getId() == levelOneZoneInput.getId()) {
            referenceName = "level_one_zones";
            refChild = "country_id";
            itemId = country.getId();
        } else {
            referenceName = "level_two_zones";
            refChild = "level_one_zone_id";
            itemId = levelOneZone.getId();
        }
        // This is a one-shot read of children whose refChild equals itemId. Both callbacks
        // re-enable the field and hide the spinner, and a cancelled query shows nothing else.
        DBC.dbRef(getString(R.string.database_url)).child(referenceName).orderByChild(refChild).equalTo(itemId).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot zoneSnapshot) {
                        showZoneDialog(zoneSnapshot, level);
                        parentView.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        parentView.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void showZoneDialog(DataSnapshot dataSnapshot, String level) {
        GenericTypeIndicator<HashMap<String, GeoZone>> dataType = new GenericTypeIndicator<HashMap<String, GeoZone>>() {
        };
        // Matching children arrive as a map keyed by their database keys. No match gives a null
        // map, which leads to an empty list and the no_zones_found snackbar.
        Map<String, GeoZone> snapshot = dataSnapshot.getValue(dataType);
        List<GeoZone> zones = new ArrayList<>();
        if (snapshot != null) {
            for (GeoZone zone : snapshot.values()) {
                // Inactive zones are dropped. If every match is inactive, the snackbar is shown
                // instead of the dialog.
                if (zone.isActive()) {
                    zones.add(zone);
                }
            }
        }

        if (!zones.isEmpty()) {
            ZoneSelectionDialogFragment zonePickerDialog = ZoneSelectionDialogFragment.newInstance(new ArrayList<GeoZone>(zones), level);
            // Setting the target and code 4070 is how the dialog's pick reaches onActivityResult
            // above.
            zonePickerDialog.setTargetFragment(RegionSelectionFragment.this, 4070);
            // The style has to be set before show so the dialog uses the full-screen theme.
            zonePickerDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogFragmentTheme);
            zonePickerDialog.show(getActivity().getSupportFragmentManager(), "REGION_SELECTION");
        } else {
            Snackbar.make(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.no_zones_found), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * If the country has no localized name for a level, the layout keeps its own hint.
     */
    private void setLocalizedHint(TextInputLayout hintLayout, Map<String, String> localizedContent) {
        if (hintLayout != null && localizedContent != null) {
            hintLayout.setHint(Utils.getPreferredLanguageText(localizedContent));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item, in practice the up arrow, pops this fragment and restarts
        // LocationSelectionActivity with the "countries" extra set to true.
        getActivity().getSupportFragmentManager().popBackStack();
        Intent mainIntent = new Intent(getActivity(), LocationSelectionActivity.class);
        mainIntent.putExtra("countries", true);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        return super.onOptionsItemSelected(menuItem);
    }
}
