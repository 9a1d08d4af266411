/*
 * Checks the in-app purchase facade under Robolectric, with the app launched and purchase updates
 * pushed straight into the Google adapter's listener as the billing library would deliver them. A
 * test delegate offers items "a" and "b" and appends "id result" to a list on each purchase
 * outcome, so one assertion can check both the results and the order in which they arrived. Log
 * lines and persisted settings confirm the side effects.
 */
package com.zenbevel.psdk;

import static com.zenbevel.TestApp.*;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zenbevel.EndlessAlphabet.EndlessAlphabetActivity;
import com.zenbevel.EndlessAlphabet.EndlessAlphabetIAPDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    /** Sells "a" and "b" and records each purchase result. */
    private final IAPFacade.IAPDelegate shop = new IAPFacade.IAPDelegate() {
        public boolean shouldOfferIAPs() { return true; }
        public void registerIAPs(IAPFacade.IAPRegistrar registrar) {
            registrar.registerIAP("a", "A");
            registrar.registerIAP("b", "B");
        }
        public void onPurchaseCompleted(String id, IAPFacade.IAPPurchaseResult result) { results.add(id + " " + result); }
        public void onIAPRevokeCompleted() { results.add("revoked"); }
    };

    private static void storeAnswers(int responseCode, String purchaseState) throws Exception {
        // The JSON always names product "a", and the empty second argument is the signature. Only
        // the purchase state varies: the test below shows that "4" with an OK code leaves "a"
        // unpurchased, while "0" completes it.
        Purchase purchase = new Purchase("{\"productId\":\"a\",\"purchaseToken\":\"token\",\"purchaseState\":" + purchaseState + "}", "");
        // Goes to the adapter singleton that the facade is initialized with, so the update travels
        // the normal path to the delegate.
        GoogleIAPAdapter.getInstance().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(responseCode).build(), List.of(purchase));
    }

    @Test
    public void theUnpaidStoreAnswersUnavailable() {
        // Under the test runner the billing service reports itself unavailable, so IAPs stay
        // disabled and a purchase attempt ends with IAPS_DISABLED logged exactly once.
        launch();
        assertTrue(countLogLines("Could not connect to the IAP service. Error code was: Billing Unavailable") > 0);
        IAPFacade iaps = IAPFacade.getInstance();
        assertFalse(iaps.areIAPsEnabled());
        iaps.launchIAPPurchaseFlow(EndlessAlphabetIAPDelegate.UNLOCK_EVERYTHING_IAP_ID);
        assertEquals(1, countLogLines("completed with a result of IAPS_DISABLED"));
        assertFalse(iaps.isAnyIAPPurchased());
    }

    @Test
    public void thePurchaseFlowChecksInOrderAndTakesTheStoreAnswer() throws Exception {
        EndlessAlphabetActivity activity = launch().get();
        // Replaces the app's delegate with the test one, and the facade is then read back through
        // getInstance.
        IAPFacade.initialize(activity, shop, GoogleIAPAdapter.getInstance());
        IAPFacade iaps = IAPFacade.getInstance();
        // The final true marks "b" as already purchased before any store connection exists.
        iaps.iapStoreDataRetrievalCompleted().setStoreData("b", "$1,99", 1.99f, "USD", true);

        // Before the connection is set up, an unknown id fails first, an owned item reports
        // ALREADY_PURCHASED, and only an unowned known item reaches the IAPS_DISABLED check, which
        // fixes the order of the checks.
        iaps.launchIAPPurchaseFlow("unknown");
        iaps.launchIAPPurchaseFlow("b");
        iaps.launchIAPPurchaseFlow("a");
        iaps.storeConnectionSetupCompleted(true);
        iaps.launchIAPPurchaseFlow("a");
        storeAnswers(BillingResponseCode.USER_CANCELED, "0");
        storeAnswers(BillingResponseCode.OK, "4");
        assertFalse(iaps.isIAPPurchased("a"));
        storeAnswers(BillingResponseCode.OK, "0");
        // There is one entry per call above, in order. The three launches before connecting come
        // first, then UNKNOWN_FAILURE from the launch after it. The cancel and the state "4"
        // update arrive with a null id, and only the OK update with state "0" names "a" and
        // succeeds.
        assertEquals(List.of("unknown UNKNOWN_FAILURE", "b ALREADY_PURCHASED", "a IAPS_DISABLED", "a UNKNOWN_FAILURE",
                "null USER_CANCELLED", "null UNKNOWN_FAILURE", "a SUCCESS"), results);
        assertTrue(iaps.isIAPPurchased("a"));
        // Success is stored under "is_purchased_" plus the id.
        assertTrue(PersistentSettings.getInstance().getBoolean("is_purchased_a", false));
        assertEquals(1, countLogLines("Sending Amplitude event \"IAP Purchase\""));
    }

    @Test
    public void purchaseFlagsAreKeptUntilTheStoreSaysOtherwise() {
        EndlessAlphabetActivity activity = launch().get();
        IAPFacade.initialize(activity, shop, GoogleIAPAdapter.getInstance());
        // A true purchased flag records "a" as bought, and the item keeps the price of 0 and the
        // currency SEK.
        IAPFacade.getInstance().iapStoreDataRetrievalCompleted().setStoreData("a", "1,234.56 kr", 0f, "SEK", true);
        assertEquals("SEK", IAPFacade.getInstance().getIAPById("a").currencyCode);

        // Initializing again keeps the flag set above until the store reports otherwise.
        IAPFacade.initialize(activity, shop, GoogleIAPAdapter.getInstance());
        IAPFacade iaps = IAPFacade.getInstance();
        assertTrue(iaps.isIAPPurchased("a"));
        // Store data with false clears the flag, leaving nothing bought.
        iaps.iapStoreDataRetrievalCompleted().setStoreData("a", "$0.99", 0.99f, "USD", false);
        assertFalse(iaps.isAnyIAPPurchased());
        // An unregistered id gives null from getIAPById but throws from isIAPPurchased.
        assertNull(iaps.getIAPById("c"));
        assertThrows(RuntimeException.class, () -> iaps.isIAPPurchased("c"));
    }

    @Test
    public void localizedPricesParse() {
        launch();
        IAPFacade iaps = IAPFacade.getInstance();
        // A lone comma is read as the decimal point and a trailing currency sign is ignored. A
        // price with both a thousands comma and a decimal point parses to 0.
        assertEquals(1.99f, iaps.parseNumericPrice("$1,99"), 0.0001);
        assertEquals(4.99f, iaps.parseNumericPrice("4.99 €"), 0.0001);
        assertEquals(0f, iaps.parseNumericPrice("1,234.56 kr"), 0.0001);
    }
}
