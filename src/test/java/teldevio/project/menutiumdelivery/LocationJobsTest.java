package teldevio.project.menutiumdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import project.iobird.menutium.delivery.R;

/** J1 choose a country, J2 choose a region. */
public class LocationJobsTest extends AppTestBase {

    @Test
    public void j1_chooseCountry_listsActiveCountriesTunisiaFirst_andStoresTheTappedOne() {
        setPreference("LEVEL_ONE_ZONE", "{\"id\":\"fr-idf\"}");
        LocationSelectionActivity activity = Robolectric.buildActivity(LocationSelectionActivity.class).setup().get();
        idle();
        RecyclerView list = activity.findViewById(R.id.list);
        layout(list);

        assertEquals(Arrays.asList("Tunisia", "Belgium", "France"), texts(list));

        list.getChildAt(0).performClick();
        assertTrue(preference("COUNTRY").contains("\"id\":\"tn\""));
        assertEquals("", preference("LEVEL_ONE_ZONE"));
        Intent next = nextStarted(activity);
        assertTrue(next.getBooleanExtra("COUNTRY", false));

        LocationSelectionActivity region = Robolectric.buildActivity(LocationSelectionActivity.class, next).setup().get();
        idle();
        assertNotNull(region.findViewById(R.id.text_level_one_zone));
    }
}
