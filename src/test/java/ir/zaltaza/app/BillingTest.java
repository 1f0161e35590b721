/*
 * Drives the billing bridge that MainActivity registers as ZaltazaBilling, with the store answered
 * by a mock strategy that shows an AlertDialog. Each bridge call is followed by idling the main
 * looper so the dialog and the resulting JavaScript callback appear, and the last script evaluated
 * on the shadow WebView shows what the page would receive. The installer detector is a
 * process-wide singleton with a cache, so it is cleared before the install source changes. The
 * last two tests cover BillingManager reconnection, the strategy factory, Purchase validity and
 * BillingError codes.
 */
package ir.zaltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import ir.zaltaza.app.billing.BillingError;
import ir.zaltaza.app.billing.BillingManager;
import ir.zaltaza.app.billing.BillingStrategyFactory;
import ir.zaltaza.app.billing.InstallerDetector;
import ir.zaltaza.app.billing.InstallerType;
import ir.zaltaza.app.billing.MockBillingStrategy;
import ir.zaltaza.app.billing.Purchase;

import kotlin.Unit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

/** J10, J12: the page's billing bridge over the project's mock store, and the billing classes. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Prefix of the success script; with the && guard the call is skipped in JavaScript when the
     * page has not defined the callback.
     */
    private static final String SUCCESS = "window.__zaltazaBillingSuccess && window.__zaltazaBillingSuccess('";

    private MainActivity activity;
    private BillingJsBridge billing;
    private ShadowWebView web;

    @Before
    public void setUp() {
        // The detector cache is static and outlives one test, so it is emptied before the new
        // activity reads the installer.
        InstallerDetector.INSTANCE.clearCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.getBridge().getWebView());
        // The object registered under ZaltazaBilling is expected to be a BillingJsBridge, so its
        // methods can be called as the page would.
        billing = (BillingJsBridge) web.getJavascriptInterface("ZaltazaBilling");
    }

    private static void settle() {
        // Runs up to three seconds of virtual time on the main looper, so work the mock store
        // posts there, delayed or not, is done before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void installedBy(String installer) {
        // Clearing first makes the next read see the new install source;
        // factoryDetectorPurchaseAndErrorRules shows a filled cache keeps returning DIRECT.
        InstallerDetector.INSTANCE.clearCache();
        // Only the installing package is set; the initiating package stays null.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, installer);
    }

    /**
     * One whole mock purchase: start, wait for the dialog, press the given button, then wait for
     * the callback script.
     */
    private void answerPurchase(String sku, int button) {
        billing.startPurchase(sku);
        settle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        settle();
    }

    /** The string the page's callback got, as JSON. */
    private String callbackArgument() {
        String js = web.getLastEvaluatedJavascript();
        // Takes the text between the first (' and the last ') of the last script and turns doubled
        // backslashes back into single ones; for a script cb('x\\y') with two backslashes it
        // returns x\y.
        return js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")).replace("\\\\", "\\");
    }

    @Test
    public void storeAndInstallerAsThePageSeesThem() {
        // With no install source recorded both values read direct; each store package maps to its
        // own name, and any other installer, com.android.vending included, gives unknown.
        assertEquals("direct", billing.getBillingStore());
        assertEquals("direct", billing.getInstallerStore());
        installedBy("ir.mservices.market");
        assertEquals("myket", billing.getInstallerStore());
        installedBy("com.farsitel.bazaar");
        assertEquals("cafebazaar", billing.getInstallerStore());
        installedBy("com.android.vending");
        assertEquals("unknown", billing.getInstallerStore());
        // The billing store does not follow the installer: it is still direct after three changes.
        assertEquals("direct", billing.getBillingStore());
    }

    @Test
    public void mockStoreDialogAnswersBuyCancelAndError() {
        billing.startPurchase("premium_monthly");
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The mock's message carries the price text of the chosen SKU.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("218,000 تومان / ماه"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A positive answer evaluates the success callback with a purchase JSON naming the SKU.
        assertTrue(web.getLastEvaluatedJavascript().startsWith(SUCCESS));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"sku\": \"premium_monthly\""));

        // Negative maps to the cancelled callback with no argument, neutral to the failed callback
        // carrying the mock's error text.
        answerPurchase("premium_monthly", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("window.__zaltazaBillingCancelled && window.__zaltazaBillingCancelled()",
                web.getLastEvaluatedJavascript());
        answerPurchase("premium_monthly", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("window.__zaltazaBillingFailed && window.__zaltazaBillingFailed("
                + "'Mock payment failed (simulated error)')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void purchasedProductsAreListedAndConsumed() throws Exception {
        // One purchase, so the list below must hold exactly one entry.
        answerPurchase("premium_yearly", DialogInterface.BUTTON_POSITIVE);
        billing.getPurchasedProducts();
        settle();
        // The purchase list comes back through the success callback, so it is parsed from that
        // script's argument.
        JSONArray bought = new JSONArray(callbackArgument());
        assertEquals(1, bought.length());
        assertEquals("premium_yearly", bought.getJSONObject(0).getString("sku"));

        String consumed = "window.__zaltazaBillingConsumed && window.__zaltazaBillingConsumed(";
        // A JSON holding only the SKU, and text that is not JSON at all, are both answered with
        // false instead of an exception reaching the test.
        billing.consumePurchase("{\"sku\":\"premium_yearly\"}");
        settle();
        assertEquals(consumed + "false)", web.getLastEvaluatedJavascript());
        billing.consumePurchase("not json");
        settle();
        assertEquals(consumed + "false)", web.getLastEvaluatedJavascript());

        // Passing back the full purchase object as listed consumes it, and the list is empty
        // afterwards.
        billing.consumePurchase(bought.getJSONObject(0).toString());
        settle();
        assertEquals(consumed + "true)", web.getLastEvaluatedJavascript());
        billing.getPurchasedProducts();
        settle();
        assertEquals(SUCCESS + "[]')", web.getLastEvaluatedJavascript());
    }

    @Test
    public void pageStringsAreEscaped() {
        // The quote gets a backslash, the backslash is doubled, and newline and carriage return
        // become \n and \r, so the text stays inside the single-quoted JavaScript string.
        billing.notifyPurchaseFailed("it's C:\\tmp\nnext\r");
        settle();
        assertEquals("window.__zaltazaBillingFailed && window.__zaltazaBillingFailed('it\\'s C:\\\\tmp\\nnext\\r')",
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void managerConnectsAgainAfterDestroyAndOnResume() {
        // Built directly with null for its last two arguments, apart from the bridge the activity
        // owns.
        BillingManager manager = new BillingManager(activity, null, null);
        assertTrue(manager.isBillingAvailable());
        assertEquals(InstallerType.DIRECT, manager.getCurrentInstallerType());
        List<?>[] got = new List<?>[1];
        // The Kotlin callback must return Unit; the one-element array lets the lambda hand the
        // list out to the asserts.
        manager.getPurchasedProducts(purchases -> { got[0] = purchases; return Unit.INSTANCE; });
        settle();
        // The first query connects the manager by itself; nothing calls a connect method before
        // it.
        assertTrue(manager.isConnectedToBillingService());
        assertEquals(0, got[0].size());

        // onDestroy disconnects, and both a later query and onResume bring the connection back.
        manager.onDestroy();
        assertFalse(manager.isConnectedToBillingService());
        manager.getPurchasedProducts(purchases -> Unit.INSTANCE);
        settle();
        assertTrue(manager.isConnectedToBillingService());

        manager.onDestroy();
        manager.onResume();
        settle();
        assertTrue(manager.isConnectedToBillingService());
    }

    @Test
    public void factoryDetectorPurchaseAndErrorRules() {
        for (InstallerType type : InstallerType.values()) {
            // Every InstallerType value gets a MockBillingStrategy from the factory.
            assertTrue(BillingStrategyFactory.INSTANCE.create(activity, type) instanceof MockBillingStrategy);
        }

        InstallerDetector detector = InstallerDetector.INSTANCE;
        assertNull(detector.getCached());
        // detect caches its first answer: after the source changes to Myket it still returns
        // DIRECT until clearCache empties the cache.
        assertEquals(InstallerType.DIRECT, detector.detect(activity));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "ir.mservices.market");
        assertEquals(InstallerType.DIRECT, detector.detect(activity));
        detector.clearCache();
        assertNull(detector.getCached());
        assertEquals(InstallerType.MYKET, detector.detect(activity));

        // The two purchases differ only in the token; an empty token makes it invalid.
        assertTrue(new Purchase("sku", "order", "token", 0L, "sig", "{}").isValid());
        assertFalse(new Purchase("sku", "order", "", 0L, "sig", "{}").isValid());

        // For a connection failure the user message equals the message, and the detailed form
        // lists code, message and the cause's message.
        BillingError failed = BillingError.Companion.connectionFailed(new RuntimeException("boom"));
        assertEquals(failed.getMessage(), failed.getUserMessage());
        assertEquals("BillingError(code=1001, message='" + failed.getMessage() + "', originalError=boom)",
                failed.getDetailedMessage());
        BillingError[] errors = {failed, BillingError.Companion.userCancelled(),
                BillingError.Companion.paymentFailed(null), BillingError.Companion.verificationFailed(null),
                BillingError.Companion.networkError(null), BillingError.Companion.unknown(null)};
        // Expected codes, in the order of the errors array above.
        int[] codes = {1001, 1002, 1003, 1006, 1007, 1999};
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], errors[i].getCode());
    }
}
