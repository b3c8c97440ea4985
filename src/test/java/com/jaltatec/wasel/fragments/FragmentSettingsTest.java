/*
 * Robolectric tests of the settings screen, opened by saving page 0 before HomeActivity starts.
 * Every lookup goes through find, which populates the server ListView before it searches the
 * fragment container, so list rows and footers can be found. reopen switches to another tab and
 * back, which makes the screen rebuild from what was stored. The tests cover the general and
 * advanced tabs, the checkboxes that must persist, editing the parent server list, and how many
 * list footers exist. They also check that applying changes clears the account.
 */
package com.jaltatec.wasel.fragments;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.models.RootServer;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.views.BottomBarView;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(true);
        // Page 0 is the settings tab, as HomeActivityTest's tab order shows, so each test begins
        // on the settings screen.
        PrefUtils.setLastPage(context(), 0);
        controller = startHome();
        activity = controller.get();
    }

    /**
     * Clicking tab 1 and then tab 0 replaces the settings screen with a new instance, so anything
     * asserted after reopen must come from stored state, not from the old views.
     */
    private void reopen() {
        BottomBarView bar = activity.findViewById(R.id.bottomBar);
        bar.getChildAt(1).performClick();
        settle();
        bar.getChildAt(0).performClick();
        settle();
    }

    /**
     * The list adapter's rows and footers are not laid out until the shadow populates them, so the
     * population is done on every lookup; otherwise ids inside rows or footers would come back
     * null.
     */
    private View find(int id) {
        ListView list = activity.findViewById(R.id.servers_list);
        shadowOf(list).populateItems();
        return activity.findViewById(R.id.fragmentContainer).findViewById(id);
    }

    /**
     * find is called only for its side effect of populating the list; the view is then taken from
     * the row at the given position, because each row repeats the same ids.
     */
    private View row(int position, int id) {
        find(id);
        return ((ListView) activity.findViewById(R.id.servers_list)).getChildAt(position).findViewById(id);
    }

    /**
     * Reads the ip of every parent server row in table order, so index 0 is the first stored
     * server.
     */
    private List<String> addresses() {
        List<String> ips = new ArrayList<>();
        for (RootServer server : ParentServerTable.getInstance().getServers(context())) ips.add(server.ip);
        return ips;
    }

    @Test
    public void tabsAndGeneralSwitchesKeepTheirState() {
        find(R.id.settings_advanced).performClick();
        assertEquals(View.VISIBLE, find(R.id.settings_advanced_layout).getVisibility());
        assertEquals(View.GONE, find(R.id.settings_general_layout).getVisibility());
        find(R.id.settings_general).performClick();
        assertEquals(View.VISIBLE, find(R.id.settings_general_layout).getVisibility());

        int[] switches = {R.id.auto_connect, R.id.autostart, R.id.auto_reconnect, R.id.auto_server_selection};
        // Each checkbox is clicked exactly once, so the assertions after reopen expect all four to
        // have flipped to checked.
        for (int id : switches) find(id).performClick();
        reopen();
        for (int id : switches) assertTrue(((CheckBox) find(id)).isChecked());
        assertTrue(ApplicationManager.isRunStartup(context()));
        assertTrue(ApplicationManager.isAutoServerSelection(context()));
    }

    @Test
    public void advancedSettingsEditTheAddressListUntilLeftWithoutApplying() {
        List<String> before = addresses();
        // While the XML feed is off, the add-server footer is not in the list, so find returns
        // null rather than a hidden view.
        assertNull("the list is read-only", find(R.id.addserver));
        assertFalse(find(R.id.delete).isEnabled());
        find(R.id.enable_xml_feed).performClick();
        assertTrue(find(R.id.delete).isEnabled());

        find(R.id.addserver).performClick();
        ((EditText) ((View) find(R.id.save).getParent()).findViewById(R.id.address)).setText("backup.vpn-provider.example");
        find(R.id.save).performClick();
        // The new address is appended after the existing server, so it lands at index 1.
        assertEquals("backup.vpn-provider.example", addresses().get(1));

        // Row 0 shows no check, while row 1 can be checked, and checking it makes the table's
        // current address the new server.
        assertEquals(View.GONE, row(0, R.id.check).getVisibility());
        row(1, R.id.check).performClick();
        assertEquals("backup.vpn-provider.example", ParentServerTable.getInstance().getAddress(context()));
        // Deleting row 0 leaves only the added address, proving edits are written to the table
        // before any apply.
        row(0, R.id.delete).performClick();
        assertEquals(List.of("backup.vpn-provider.example"), addresses());

        // Leaving the screen without pressing apply puts the list back exactly as it was at the
        // start of the test.
        reopen();
        assertEquals(before, addresses());
    }

    @Test
    public void footersShowOnceAfterARestartOrASecondAdd() {
        // A full stop and restart must not add the footers a second time; two remain after it.
        controller.pause().stop().start().resume();
        ListView list = activity.findViewById(R.id.servers_list);
        assertEquals("the disabled footer and the warning", 2, list.getFooterViewsCount());
        find(R.id.enable_xml_feed).performClick();
        assertEquals(1, list.getFooterViewsCount());
        find(R.id.addserver).performClick();
        // A second add click must not stack another add-item footer, so the count stays at two.
        find(R.id.addserver).performClick();
        assertEquals("the add-item footer and the buttons", 2, list.getFooterViewsCount());
    }

    @Test
    public void applyChangesSignsOutAndOpensTheAccountScreen() {
        ApplicationManager.setUsername(context(), "user@vpn-provider.example");
        ApplicationManager.setPassword(context(), "secret");
        ApplicationManager.setSessionID(context(), "sessionid=1");
        find(R.id.enable_xml_feed).performClick();
        // The XML feed is enabled first because the apply button is asserted only in that mode;
        // applying then clears the stored credentials and session.
        find(R.id.applychanges).performClick();
        settle();
        assertNull(ApplicationManager.getUsername(context()));
        assertNull(ApplicationManager.getPassword(context()));
        assertNull(ApplicationManager.getSessionID(context()));
        assertTrue(current(activity) instanceof AccountFlowFragment);
    }
}
