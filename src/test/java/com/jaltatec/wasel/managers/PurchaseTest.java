/*
 * Purchase flows of HomeActivity against the BillingClient test hooks and the local backend, whose
 * request log records the verify calls. product and purchase build the SKU and purchase JSON fed
 * to BillingClient.putProduct and putPurchase, and startPaid registers an account on the backend
 * before starting as a paid user. The tests follow a paid purchase through verification and
 * acknowledgement, and a purchase already owned at start through reporting and its error toast.
 * They also follow a free user's purchase into the locked sign-in, and the web payment fallback
 * when the store has no products.
 */
package com.jaltatec.wasel.managers;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jaltatec.wasel.BackendTest;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.database.PurchaseTable;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;
import com.jaltatec.wasel.ui.home.account.ConsumedPurchaseProvider;
import com.jaltatec.wasel.ui.home.more.webpage.WebPageFragment;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Pricing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Purchases through the billing stand-in, reported to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends BackendTest {

    /**
     * Prices are given in micros, so 4990000 becomes the 4.99 price and 990000 the 0.99
     * introductory price that the free-user test asserts.
     */
    private static SkuDetails product(String sku) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"EUR\",\"introductory_price_amount_micros\":990000}");
    }

    /**
     * The purchase token is tok- followed by the SKU, so each SKU gets a distinct token.
     */
    private static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseToken\":\"tok-" + sku + "\",\"orderId\":\"GPA.1\","
                + "\"packageName\":\"com.jaltatec.wasel\",\"purchaseTime\":1,\"purchaseState\":1}", "");
    }

    /**
     * A user off the free version: only a test sets that. The backend knows the account.
     */
    private HomeActivity startPaid() throws Exception {
        // The account must exist on the backend before any purchase is verified, so it is
        // registered over HTTP first.
        http("POST", "http://127.0.0.1:" + backend.getPort() + "/accounts/register/", "email=buyer@mail.example&password=secret1");
        ApplicationManager.setUsername(context(), "buyer@mail.example");
        ApplicationManager.setPassword(context(), "secret1");
        ApplicationManager.setUserActive(context(), true);
        PrefUtils.setFreeVersion(context(), false);
        return startHome().get();
    }

    @Test
    public void paidUsersPurchaseIsVerifiedThenAcknowledged() throws Exception {
        BillingClient.putProduct(product("access_month_6"));
        HomeActivity activity = startPaid();
        // The user is set inactive after start, so the later isUserActive check can only pass if
        // the purchase flow activated the account.
        ApplicationManager.setUserActive(context(), false);
        activity.buyAccess(Pricing.ACCESS_MONTH_6);
        String thanks = context().getString(R.string.message_purchase_succeed, "6 months");
        idleUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PrefUtils.isUserActive(context()));
        assertEquals("the row was polled", 0, PurchaseTable.findPurchase(context(), "access_month_6"));
        // A one-element array holds the result because the callback lambda cannot assign a local;
        // the test waits until the owned subscription reports acknowledged.
        Purchase[] owned = new Purchase[1];
        BillingClient.newBuilder(context()).setListener((r, l) -> { }).build()
                .queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> owned[0] = list.get(0));
        idleUntil(() -> owned[0] != null && owned[0].isAcknowledged());
        // The backend log must show that verify answered 200 with an id, meaning the purchase was
        // accepted before it was acknowledged.
        assertTrue(log.toString().contains("POST /purchases/verify/ -> 200 {\"id\":"));
    }

    @Test
    public void ownedPurchasesAreReportedAgainAtStartAndErrorsShown() throws Exception {
        // The purchase is owned before start and the account is unknown to the backend, so the
        // report made at start gets an error body that is shown as a toast.
        BillingClient.putPurchase(purchase("access_month_1"));
        ApplicationManager.setUsername(context(), "nobody@mail.example");
        ApplicationManager.setPassword(context(), "secret1");
        ApplicationManager.setUserActive(context(), true);
        PrefUtils.setFreeVersion(context(), false);
        startHome();
        idleUntil(() -> "Unknown account".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(log.toString().contains("POST /purchases/verify/ -> 200 {\"error\":\"Unknown account\"}"));
    }

    @Test
    public void freeUsersPurchaseIsParkedAndTheLockedSignInOpens() throws Exception {
        BillingClient.putProduct(product("access_month_6"));
        HomeActivity activity = startHome().get();
        // Currency and prices come from the SKU details built by product.
        assertEquals("EUR", activity.getCurrencyCode(Pricing.ACCESS_MONTH_6));
        assertEquals(4.99f, activity.getLocalCurrencyPrice(Pricing.ACCESS_MONTH_6), 0.001);
        assertEquals(0.99f, activity.getIntroductoryLocalCurrencyPrice(Pricing.ACCESS_MONTH_6), 0.001);
        // A free user's purchase opens the account screen with back disabled and keeps the SKU in
        // ConsumedPurchaseProvider for after sign-in.
        activity.buyAccess(Pricing.ACCESS_MONTH_6);
        settle();
        assertTrue(current(activity) instanceof AccountFlowFragment);
        assertFalse(((AccountFlowFragment) current(activity)).canGoBack());
        assertEquals(List.of("access_month_6"), ConsumedPurchaseProvider.getInstance().pollData().getSkus());
    }

    @Test
    public void buyingWithoutStoreProductsOpensTheWebPaymentPage() throws Exception {
        int closed = freePort();
        // A parent server at a closed port is added and made active; it is row 1 because the
        // existing server stays at row 0.
        ParentServerTable.getInstance().insert(context(), "127.0.0.1:" + closed);
        ParentServerTable.getInstance().updateState(context(), ParentServerTable.getInstance().getServers(context()).get(1).id);
        HomeActivity activity = startHome().get();
        assertEquals("$", activity.getCurrencyCode(Pricing.ACCESS_MONTH_6));
        // Without store products the price falls back to dollars: six times 6.99, that is 41.94.
        assertEquals(6.99f * 6, activity.getLocalCurrencyPrice(Pricing.ACCESS_MONTH_6), 0.001);
        activity.buyAccess(Pricing.ACCESS_MONTH_6);
        assertEquals(context().getString(R.string.message_error_billing_isnt_supported), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> current(activity) instanceof WebPageFragment);
        WebView page = (WebView) current(activity).getView();
        // The payment page is built from the backend's port while the backend is up.
        assertEquals("https://127.0.0.1:" + backend.getPort() + "/accounts/quickregister/", shadowOf(page).getLastLoadedUrl());

        // With the backend stopped a second buy must open a new page view, this time loaded from
        // the fixed host.
        backend.stop();
        activity.buyAccess(Pricing.ACCESS_MONTH_6);
        idleUntil(() -> current(activity).getView() != page);
        assertEquals("https://vpn-provider.example/accounts/quickregister/", shadowOf((WebView) current(activity).getView()).getLastLoadedUrl());

        // Restoring with nothing owned shows the no-pending toast.
        activity.restorePurchases();
        idle();
        assertEquals("No pending purchases", ShadowToast.getTextOfLatestToast());
    }
}
