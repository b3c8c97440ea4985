/*
 * Checks ParentServerTable and PurchaseTable directly against the app database. reset(true) leaves
 * one loopback root row; the first case rebuilds the database from nothing, and the others start
 * from that reset state.
 */
package com.jaltatec.wasel.database;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The table rules the jobs rest on: which root server is used, and purchases waiting for the
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {
    private final ParentServerTable servers = ParentServerTable.getInstance();

    @Before
    public void setUp() throws Exception {
        reset(true);
    }

    @Test
    public void firstRunUsesThePlaceholderRootServer() throws Exception {
        // Closing the database, nulling its static instance and deleting its file makes the next
        // getInstance create and seed a new database, whose default row getAddress returns.
        Database.getInstance(context()).close();
        setStatic(Database.class, "instance", null);
        context().deleteDatabase("wasel.db");
        assertEquals("api.vpn-provider.example", servers.getAddress(context()));
    }

    @Test
    public void addressIsThePrimaryOneElseTheFirst() {
        // Trace: after clean, getAddress is null; with two rows and none primary it returns the
        // first inserted; making the second primary switches to it and unflags the first; deleting
        // that one falls back to the first.
        servers.clean(context());
        assertNull(servers.getAddress(context()));
        servers.insert(context(), "a.example");
        servers.insert(context(), "b.example");
        assertEquals("a.example", servers.getAddress(context()));
        int second = servers.getServers(context()).get(1).id;
        servers.updateState(context(), second);
        assertEquals("b.example", servers.getAddress(context()));
        assertFalse(servers.getServers(context()).get(0).isPrimary);
        servers.delete(context(), second);
        assertEquals("a.example", servers.getAddress(context()));
    }

    @Test
    public void purchaseRowIsFoundOnceAndPolledAway() {
        // findPurchase returns 0 when there is no row; pollPurchase returns sku, token and order
        // in that order and removes the row, so a second poll gives null.
        assertEquals(0, PurchaseTable.findPurchase(context(), "access_month_1"));
        long id = PurchaseTable.insertPurchase(context(), "access_month_1", "token", "order");
        assertEquals(id, PurchaseTable.findPurchase(context(), "access_month_1"));
        assertArrayEquals(new String[]{"access_month_1", "token", "order"}, PurchaseTable.pollPurchase(context(), id));
        assertNull(PurchaseTable.pollPurchase(context(), id));
        assertEquals(0, PurchaseTable.findPurchase(context(), "access_month_1"));
    }
}
