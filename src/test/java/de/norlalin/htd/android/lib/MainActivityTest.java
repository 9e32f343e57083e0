package de.norlalin.htd.android.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A1 (frame): the launcher activity starts with its header, screen container and tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithHeaderContainerAndTabs() throws Exception {
        AppDriver.startServer();
        AppDriver app = AppDriver.launch();

        assertNotNull(app.activity.findViewById(R.id.header));
        assertNotNull(app.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        for (int tab : new int[]{R.id.btn_Home, R.id.btn_GekaufteTickets, R.id.btn_login}) {
            assertTrue(app.activity.findViewById(tab).getVisibility() == View.VISIBLE);
        }
        assertTrue(app.texts().toString(), app.shows("Verkehrsverbund Nordtal"));
    }
}
