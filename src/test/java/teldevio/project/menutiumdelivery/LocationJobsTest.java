/*
 * Drives LocationSelectionActivity through the country step and the two zone levels under
 * Robolectric, reading and writing the stored choices through the base class's preference helpers.
 * Each test builds the activity, runs pending work with idle, and lays out the RecyclerView so its
 * rows exist as child views. It then clicks rows and checks both the stored JSON and the intent
 * that starts the next screen. A started intent is fed into a freshly built activity to follow the
 * flow from one screen to the next.
 */
package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import project.iobird.menutium.delivery.R;

/** Choosing a country and a region. */
public class LocationJobsTest extends AppTestBase {

    @Test
    public void chooseCountry_listsActiveCountriesTunisiaFirst_andStoresTheTappedOne() {
        // A first-level zone is stored beforehand so the test can see that picking a country
        // resets it to an empty string.
        setPreference("LEVEL_ONE_ZONE", "{\"id\":\"fr-idf\"}");
        LocationSelectionActivity activity = Robolectric.buildActivity(LocationSelectionActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.list);
        // The list is laid out before reading so its rows exist as child views for texts and
        // getChildAt.
        layout(list);

        // Tunisia comes before the alphabetical rest, so plain sorting by name would not pass this
        // check.
        assertEquals(Arrays.asList("Tunisia", "Belgium", "France"), texts(list));

        // Child 0 is Tunisia, given the order checked just above.
        list.getChildAt(0).performClick();
        assertTrue(preference("COUNTRY").contains("\"id\":\"tn\""));
        assertEquals("", preference("LEVEL_ONE_ZONE"));
        Intent next = nextStarted(activity);
        // The COUNTRY=true extra must turn the next activity into the region step, which the
        // level-one zone field in the screen built from it confirms.
        assertTrue(next.getBooleanExtra("COUNTRY", false));

        LocationSelectionActivity region = Robolectric.buildActivity(LocationSelectionActivity.class, next).setup().get();
        idle();
        assertNotNull(region.findViewById(R.id.text_level_one_zone));
    }

    /**
     * Looks up the zone dialog by its fragment tag and lays out its list; call it only after a
     * zone field was clicked and idle ran, otherwise findFragmentByTag returns null and getDialog
     * fails.
     */
    private static RecyclerView zoneList(LocationSelectionActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("REGION_SELECTION");
        RecyclerView list = ((DialogFragment) dialog).getDialog().findViewById(R.id.region_selection_recycler_view);
        layout(list);
        return list;
    }

    @Test
    public void chooseRegion_offersActiveZonesWithSearch_andGoesOnToLogin() {
        storeTunisLocation();
        // Both zone levels are emptied so the screen opens with nothing chosen, which is why the
        // second-level field starts disabled.
        setPreference("LEVEL_ONE_ZONE", "");
        setPreference("LEVEL_TWO_ZONE", "");
        org.robolectric.android.controller.ActivityController<LocationSelectionActivity> screen = Robolectric.buildActivity(LocationSelectionActivity.class).setup();
        idle();
        LocationSelectionActivity activity = screen.get();
        View levelTwo = activity.findViewById(R.id.text_level_two_zone);
        assertFalse(levelTwo.isEnabled());

        activity.findViewById(R.id.text_level_one_zone).performClick();
        idle();
        RecyclerView zones = zoneList(activity);
        assertEquals(Arrays.asList("Nabeul", "Sfax", "Tunis"), texts(zones));
        android.widget.SearchView search = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("REGION_SELECTION")).getDialog().findViewById(R.id.region_selection_search_view);
        // The query has upper case and surrounding spaces, yet only Tunis must remain, so the
        // filter is expected to trim and ignore case.
        search.setQuery("  TUN ", false);
        // Filtering need not finish at once, so the test waits until the adapter holds a single
        // row before laying out and clicking it.
        waitFor(() -> zones.getAdapter().getItemCount() == 1);
        layout(zones);
        zones.getChildAt(0).performClick();
        idle();
        assertTrue(preference("LEVEL_ONE_ZONE").contains("tn-tunis"));
        assertTrue(levelTwo.isEnabled());

        levelTwo.performClick();
        idle();
        // The screen turns with the list open: the list shows again.
        screen.recreate();
        activity = screen.get();
        idle();
        RecyclerView second = zoneList(activity);
        assertEquals(Arrays.asList("Carthage", "La Marsa"), texts(second));
        // Index 1 is La Marsa in the list just checked.
        second.getChildAt(1).performClick();
        idle();
        assertTrue(preference("LEVEL_TWO_ZONE").contains("tn-tunis-marsa"));
        // Reopening the first level and clicking index 2, Tunis again, must keep the stored
        // second-level zone rather than clear it.
        activity.findViewById(R.id.text_level_one_zone).performClick();
        idle();
        zoneList(activity).getChildAt(2).performClick();
        idle();
        assertTrue(preference("LEVEL_TWO_ZONE").contains("tn-tunis-marsa"));

        // Confirm starts another LocationSelectionActivity, which is expected to hand on straight
        // to LoginActivity because both levels are stored.
        activity.findViewById(R.id.text_region_confirm).performClick();
        LocationSelectionActivity again = Robolectric.buildActivity(LocationSelectionActivity.class, nextStarted(activity)).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void countryWithoutZones_showsSnackbar_andMenuGoesBackToCountries() {
        storeTunisLocation();
        // Only the id inside the stored country JSON is swapped from tn to be, so the rest of the
        // location stays while the country becomes one with no zones.
        setPreference("COUNTRY", preference("COUNTRY").replace("\"id\":\"tn\"", "\"id\":\"be\""));
        LocationSelectionActivity activity = Robolectric.buildActivity(LocationSelectionActivity.class,
                new Intent().putExtra("COUNTRY", true)).setup().get();
        idle();
        activity.findViewById(R.id.text_level_one_zone).performClick();
        idle();
        // The snackbar is found by searching the text of every view in the window.
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.no_zones_found)));

        // The home item must lead back to the country list, shown by the countries extra and by
        // the list view in the screen built from that intent.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent next = nextStarted(activity);
        assertTrue(next.getBooleanExtra("countries", false));
        LocationSelectionActivity countries = Robolectric.buildActivity(LocationSelectionActivity.class, next).setup().get();
        assertNotNull(countries.findViewById(R.id.list));
    }
}
