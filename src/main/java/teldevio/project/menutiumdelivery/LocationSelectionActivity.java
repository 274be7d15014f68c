package teldevio.project.menutiumdelivery;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import teldevio.project.menutiumdelivery.fragments.CountriesSelectionFragment;
import teldevio.project.menutiumdelivery.fragments.RegionSelectionFragment;
import teldevio.project.menutiumdelivery.utils.Utils;

import project.iobird.menutium.delivery.R;

/**
 * The launcher. It shows the country list when no country is stored or the intent asks for
 * "countries", the region screen when a country was just chosen ("COUNTRY") or a zone is missing,
 * and otherwise goes on to LoginActivity, handing on the intent's action.
 */
public class LocationSelectionActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);
        route(getIntent());
    }

    private void route(Intent intent) {
        if (Utils.getPreference(this, "COUNTRY").equals("") || intent.getBooleanExtra("countries", false)) {
            showFragment(CountriesSelectionFragment.newInstance());
        } else if (intent.getBooleanExtra("COUNTRY", false) || Utils.getPreference(this, "LEVEL_ONE_ZONE").equals("")
                || Utils.getPreference(this, "LEVEL_TWO_ZONE").equals("")) {
            showFragment(RegionSelectionFragment.newInstance());
        } else {
            startActivity(new Intent(this, LoginActivity.class).setAction(intent.getAction()));
            finish();
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.location_container, fragment).commit();
    }
}
