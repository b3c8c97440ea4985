/*
 * Test helpers shared by the Robolectric tests. reset clears static singletons through reflection
 * and points the app at an unused loopback port, and BackendTest later swaps that port for a live
 * server through startBackend. start and startHome launch HomeActivity. settle, idle and idleUntil
 * advance the paused main looper, which is where background work delivers its results. The http
 * helper lets a test act as an outside client of the backend.
 */
package com.jaltatec.wasel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.jaltatec.wasel.database.Database;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.utils.ActionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Clears the app's singletons, which outlive a test in Robolectric's class loader, and starts
 * HomeActivity as the launcher does.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Every helper uses this application as its Context, so they all touch the same preferences
     * and database.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears the singletons and points the app at a loopback port where nothing listens, so no
     * request leaves this machine.
     */
    public static void reset(boolean batteryExempt) throws Exception {
        // Database keeps a static instance; it is closed and nulled so the next
        // Database.getInstance opens a new one instead of handing back a closed handle from an
        // earlier test.
        Field database = Database.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) ((Database) database.get(null)).close();
        database.set(null, null);
        setStatic(HomeActivity.class, "lastAdsTime", 0L);
        BillingClient.reset();
        MobileAds.setFill(false);
        ConsumedPurchaseProvider.getInstance().pollData();
        ConsumedPurchaseProvider.getInstance().setSkuDetailsList(new ArrayList<>());
        ((java.util.Map<?, ?>) getField(ActionProvider.getInstance(), "actions")).clear();
        PowerManager powerManager = (PowerManager) context().getSystemService(Context.POWER_SERVICE);
        // ViewUtils' isIgnoringBatteryOptimizations reads this shadow value on API M and up, so
        // the batteryExempt argument decides that helper's answer.
        shadowOf(powerManager).setIgnoringBatteryOptimizations(context().getPackageName(), batteryExempt);
        // freePort has already closed its probe socket, so nothing listens on this port and app
        // requests fail to connect.
        useRootServer("127.0.0.1:" + freePort());
    }

    /**
     * Makes address the only root server, as a user sets it in the advanced settings.
     */
    public static void useRootServer(String address) {
        // Order matters: clean empties the table, insert adds one row, and updateState on that
        // row's id marks it primary, which TablesTest shows also unflags every other row.
        ParentServerTable.getInstance().clean(context());
        ParentServerTable.getInstance().insert(context(), address);
        ParentServerTable.getInstance().updateState(context(), ParentServerTable.getInstance().getServers(context()).get(0).id);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick an unused loopback port; try-with-resources closes the socket
        // before the number is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getField(Object target, String name) throws Exception {
        // Looks only at the target's own class, not its superclasses; setAccessible lets both
        // reflection helpers reach private members.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Starts the backend stand-in on a free loopback port and makes it the primary root server.
     */
    public static BackendServer startBackend(OutputStream log) throws IOException {
        // Port 0 is passed and the actual port is read back with getPort after start; the server's
        // output goes into the caller's buffer, which tests search for logged requests and links.
        BackendServer backend = new BackendServer(0, "stubs/servers.json", new PrintStream(log, true));
        backend.start();
        useRootServer("127.0.0.1:" + backend.getPort());
        return backend;
    }

    /**
     * A request to the backend stand-in on loopback, as its own callers (a browser, a test) make it.
     */
    public static String http(String method, String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            // setDoOutput must precede getOutputStream, which otherwise throws.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for status 400 and above, so the error stream is read instead, and
        // an error page comes back as a string rather than an exception.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static ActivityController<HomeActivity> startHome() {
        return start(new Intent(context(), HomeActivity.class));
    }

    public static ActivityController<HomeActivity> start(Intent intent) {
        // setup drives the activity through create, start, resume and visible, as a launch would.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Lets screen changes finish: their transitions run, and HomeActivity updates its bars 150 ms
     * after a screen shows.
     */
    public static void settle() {
        // idleFor advances the paused looper's clock by one second and runs every task due in that
        // time; a task posted 500 ms ahead runs, one posted 2 s ahead still waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void idle() {
        // Runs only tasks already due; the fake clock doesn't move, so delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until cond holds; background tasks post their results to it.
     */
    public static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        // The deadline is 10,000,000,000 ns, ten seconds of real time, because worker threads run
        // on the wall clock and not on the looper's.
        long end = System.nanoTime() + 10_000_000_000L;
        // The condition is checked before each idle, so one that already holds returns at once;
        // fail throws an AssertionError that ends the test.
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            idle();
            Thread.sleep(10);
        }
    }

    public static Fragment current(HomeActivity activity) {
        // Whichever fragment fills the container right now, or null if none is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
