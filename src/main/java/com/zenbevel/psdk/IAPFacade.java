package com.zenbevel.psdk;

import android.app.Activity;

import com.zenbevel.psdk.infrastructure.AppProperties;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Coordinates all in-app purchases with the vendor store.
 *
 * <br/><h6>Dummy IAPs</h6>
 *
 * When the app properties say that dummy IAPs should be used, the vendor store is never contacted:
 *
 * <ul>
 * <li>Every registered IAP gets a made-up price, and IAPs are always treated as enabled.
 * <li>All purchases are immediately marked as successful.
 * </ul>
 *
 */
public class IAPFacade {
    /**
     * Retrieve access to the internal list of all in-app purchase information.
     *
     * <br/><br/><div class="platformsdk-tired">
     * <p><em>I am trying to make a GUI to let the user select and purchase in-app content.</em></p>
     *
     * <p>You can use the return value of this method to get information about each in-app item that you have registered with the vendor store.</p>
     * </div>
     *
     * @return The list of in-app purchase information records.
     */
    public List<IAPInfo> getAllIAPs() {
        return allIAPInfo;
    }
    private List<IAPInfo> allIAPInfo = new ArrayList<IAPInfo>();

    /**
     * A small record class containing information about a piece of in-app content that you have registered with the vendor store.
     *
     * <br/><br/><ul><li>{@link #id}</li></ul>
     * <ul><li>{@link #displayName}</li></ul>
     * <ul><li>{@link #hasBeenPurchased}</li></ul>
     * <ul><li>{@link #priceAsLocalizedString}</li></ul>
     * <ul><li>{@link #price}</li></ul>
     * <ul><li>{@link #currencyCode}</li></ul>
     *
     */
    public static final class IAPInfo {
        /**
         * The vendor store ID of the piece of in-app content (example: com.devname.appname.levelpack3)
         */
        public String id;
        /**
         * The human-readable descriptive name to show the end user (example: 4 New Levels!)
         */
        public String displayName;
        /**
         * Indicates whether the in-app purchase has been successfully purchased already.
         */
        public boolean hasBeenPurchased;
        /**
         * The localized price of the in-app content as it should be displayed to the end user (example: $0.99)
         */
        public String priceAsLocalizedString;
        /**
         * The numeric price of one item, without any locale-specific currency or digit grouping symbols (example: 0.99, 19.95, 19123.07)
         */
        public float price;
        /**
         * The ISO 4217 currency code for price and original price (example: USD)
         */
        public String currencyCode;

        private IAPInfo(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }

    /**
     * Retrieves the in-app purchase entry for the given vendor store ID.
     *
     * Returns {@code null} if no such in-app purchase can be found.
     *
     * @return The in-app purchase entry for the given vendor store ID.
     */
    public IAPInfo getIAPById(String id) {
        // The first entry with a matching ID wins. If the same ID is registered twice, the later
        // copy is never returned. Calling this with a null id is fine, because equals is called on
        // the stored ID.
        for (IAPInfo iapInfo : allIAPInfo) {
            if (iapInfo.id.equals(id)) {
                return iapInfo;
            }
        }

        return null;
    }

    /**
     * Retrieves the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static IAPFacade getInstance() {
        return instance;
    }
    private static IAPFacade instance;

    private static final String LOG_TAG = "IAPFacade";
    private static final String PERSISTENT_PURCHASE_FLAG_PREFIX = "is_purchased_";

    /**
     * Update the purchased-status of each registered IAB product.
     *
     * Common scenarios for calling this method include:
     *
     * <ul>
     * <li>When the app comes back into focus after being backgrounded or closed down
     * </ul>
     *
     */
    public void refreshIAPInfo() {
        // The checks run in order, and the compareAndSet must stay after the cheaper skips so that
        // an early skip never leaves the in-progress flag set.
        if (AppProperties.getInstance().shouldUseDummyIAPs()) {
            Logger.write("Skipping IAP data refresh, as dummy IAPs are in use.");
        } else if (!iapDelegate.shouldOfferIAPs()) {
            Logger.write("Skipping IAP data refresh, as all IAP content has already been unlocked.");
        } else if (isSetupPending.get()) {
            Logger.write("Skipping IAP data refresh, as the connection to the store is currently being set up.");
        } else if (!isIAPRefreshInProgress.compareAndSet(false, true)) {
            Logger.write("Skipping IAP data refresh, as it is already in progress.");
        } else if (!areIAPsEnabled()) {
            Logger.write("Skipping IAP data refresh, as the connection to the store was not successfully set up. Initializing it instead.");
            isIAPRefreshInProgress.set(false);
            ensureStoreConnection();
        } else {
            Logger.write("launching asynchronous retrieval of IAP data.");
            List<String> iapIds = new ArrayList<String>();
            for (IAPInfo iapInfo : allIAPInfo) {
                iapIds.add(iapInfo.id);
            }
            // The in-progress flag stays set until the adapter calls
            // iapStoreDataRetrievalCompleted.
            iapAdapter.asynchronouslyRetrieveIAPInfo(iapIds);
        }
    }

    /**
     * Keeps only digits, '.' and ','. Each comma becomes a decimal point, so "$1,99" gives 1.99. A
     * string with both separators, such as "1,234.56", gives "1.234.56", which fails to parse and
     * returns 0.0f.
     */
    float parseNumericPrice(String localizedPriceString) {
        StringBuilder result = new StringBuilder();
        for (Character c : localizedPriceString.toCharArray()) {
            if (Character.isDigit(c) || c == '.') {
                result.append(c);
            }
            if (c == ',') {
                result.append('.');
            }
        }
        try {
            float value = Float.parseFloat(result.toString());
            Logger.write("Parsed a localized price string of \"" + localizedPriceString + "\" into a numeric value of " + value);
            return value;
        } catch (NumberFormatException e) {
            Logger.write("Could not parse the localized price string of \"" + localizedPriceString + "\" into a numeric value.");
            return 0.0f;
        }
    }

    /**
     * Returns {@code true} if the in-app purchase with the given ID has been successfully completed.
     *
     * Does not return a meaningful value if the IAP status check failed, and should
     * not be used if {@link IAPFacade#areIAPsEnabled()} returns {@code false}.
     *
     * @param id The vendor store ID of the in-app purchase.
     * @return True if this in-app purchase was purchased.
     */
    public boolean isIAPPurchased(String id) {
        for (IAPInfo iapInfo : allIAPInfo) {
            if (iapInfo.id.equals(id)) {
                return iapInfo.hasBeenPurchased;
            }
        }

        // barf always throws, so an unknown ID ends in a RuntimeException; the return below is
        // never reached.
        PlatformSDK.barf("Did not recognize the IAP \"" + id + "\"!");
        return false;
    }

    /**
     * Returns {@code true} if the user has purchased any of the registered IAB product IDs.
     *
     * Does not return a meaningful value if the IAP status check failed, and should
     * not be used if {@link IAPFacade#areIAPsEnabled()} returns {@code false}.
     *
     * @return {@code true} if the user has purchased any of the registered IAB product IDs.
     */
    public boolean isAnyIAPPurchased() {
        for (IAPInfo info : allIAPInfo) {
            if (info.hasBeenPurchased) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns {@code true} if the in-app purchases are enabled and available.
     *
     * @return {@code true} if the in-app purchases are enabled and available.
     */
    public boolean areIAPsEnabled() {
        return areIAPsEnabled.get();
    }
    /**
     * Also set to true when no IAPs are offered or dummy IAPs are in use, so true here does not
     * imply a live store connection.
     */
    private AtomicBoolean areIAPsEnabled = new AtomicBoolean(false);

    /**
     * Guards against starting more than one store connection setup at a time; it is cleared in
     * storeConnectionSetupCompleted.
     */
    private AtomicBoolean isSetupPending = new AtomicBoolean(false);
    private AtomicBoolean isIAPRefreshInProgress = new AtomicBoolean(false);

    /**
     * Returns {@code true} if there is an IAP purchase in progress right now.
     *
     * @return {@code true} if there is an IAP purchase in progress right now.
     */
    public boolean isIAPPurchasePending() {
        return pendingIAPPurchase.get() != null;
    }

    /**
     * Holds the ID of the purchase whose vendor flow is running, or null when none is. The dummy
     * path never sets it.
     */
    private AtomicReference<String> pendingIAPPurchase = new AtomicReference<String>(null);

    /**
     * Interface between the IAPFacade and the end developer, to let the end developer
     * enable or disable the IAPs based on their own logic.
     */
    public interface IAPDelegate {
        /**
         * Called when the IAPFacade wants to know if it should make the in-app purchase buttons visible and clickable.
         *
         * The only constraint is that if this ever returns {@code true}, then {@link IAPDelegate#registerIAPs(com.zenbevel.psdk.IAPFacade.IAPRegistrar)} must have been called beforehand during setup. If this returns {@code false}, then IAPs will behave as disabled. Good places to disable IAPs here include:
         *
         * <ul>
         * <li>The user has already unlocked everything by purchasing all the content as in-app purchases
         * <li>The device is running an older Amazon Kindle that does not support in-app purchases
         * </ul>
         *
         * @return {@code true} if the end developer wishes to allow IAP purchases.
         */
        public boolean shouldOfferIAPs();

        /**
         * Registers the vendor store IDs and display names for all IAPs that can be purchased in the app.
         *
         * @param registrar A class instance that can be called to register each IAP product ID.
         */
        public void registerIAPs(IAPRegistrar registrar);

        /**
         * Called when an in-app purchase completes, regardless of whether or not the purchase was successful.
         *
         * @param id The in-app purchase ID that was purchased.
         * @param result The result of the purchase.
         */
        public void onPurchaseCompleted(String id, IAPPurchaseResult result);

        /**
         * Called when an in-app purchase has finished being revoked.
         *
         * This is called in response to a call to {@link IAPFacade#revokeAllPurchasedIAPs()}.
         *
         * Common implementations of this method include displaying UI feedback to the end user to let them know that the in-app purchase flow can be retried.
         */
        public void onIAPRevokeCompleted();
    }

    /**
     * A class that allows the developer to tell the IAPFacade how many and which IAPs are available in the app.
     *
     */
    public class IAPRegistrar {
        /**
         * Register an in-app purchase that exists in the vendor store.
         *
         * @param id The vendor store ID of the piece of in-app content (example: com.devname.appname.levelpack3)
         * @param displayName The human-readable descriptive name to show the end user (example: 4 New Levels!)
         */
        public void registerIAP(String id, String displayName) {
            // Uses the current singleton, so initialize must assign instance before it calls
            // registerIAPs.
            IAPInfo iapInfo = new IAPInfo(id, displayName);

            if (AppProperties.getInstance().shouldUseDummyIAPs()) {
                iapInfo.currencyCode = "USD";
                iapInfo.price = 1.23f;
                iapInfo.priceAsLocalizedString = "$1.23";
            }

            instance.allIAPInfo.add(iapInfo);

            // The stored flag is loaded after the entry is added, so an earlier purchase shows as
            // owned even before the store has answered.
            iapInfo.hasBeenPurchased = PersistentSettings.getInstance().getBoolean(PERSISTENT_PURCHASE_FLAG_PREFIX + iapInfo.id, false);
            Logger.write("Registering IAP " + id + ". Purchased: " + iapInfo.hasBeenPurchased);
        }
    }

    private IAPDelegate iapDelegate;
    private VendorSpecificIAPAdapter iapAdapter;

    /**
     * Start setting up communication with the IAB vendor store.
     *
     * Registers the IAPs and, unless dummy IAPs are in use or no IAPs are offered, launches the asynchronous store connection setup.
     */
    static synchronized void initialize(Activity activity, IAPDelegate iapDelegate, VendorSpecificIAPAdapter iapAdapter) {
        // Replacing the singleton throws away any previously registered IAPs and flags; the
        // earlier refresh thread still refers to instance and will therefore act on the new one.
        IAPFacade.instance = new IAPFacade();
        instance.iapAdapter = iapAdapter;

        Logger.write("initializing IAP Facade.");
        instance.iapDelegate = iapDelegate;

        // The vendor adapter is initialized before registration, and only when real IAPs are in
        // use.
        if (!AppProperties.getInstance().shouldUseDummyIAPs()) {
            iapAdapter.initialize(activity);
        } else {
            Logger.write("Dummy IAPs are in use; skipping Google Play setup.");
        }

        iapDelegate.registerIAPs(instance.new IAPRegistrar());

        // When nothing is offered, IAPs are still marked enabled, and neither the store connection
        // nor the refresh thread is started.
        if (!iapDelegate.shouldOfferIAPs()) {
            Logger.write("All IAP content has been unlocked already. Skipping all IAP setup.");
            instance.areIAPsEnabled.set(true);
            return;
        }

        if (!AppProperties.getInstance().shouldUseDummyIAPs()) {
            instance.ensureStoreConnection();
        } else {
            instance.areIAPsEnabled.set(true);
        }

        Logger.write("launching hourly refresh thread.");
        // The thread sleeps once for an hour and refreshes a single time; it does not repeat,
        // despite being called the hourly refresh.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000 * 60 * 60); // an hour
                    Logger.write("launching periodic IAP data refresh.");
                    instance.refreshIAPInfo();
                } catch (Throwable t) {
                    Logger.write("There was an exception during the hourly refresh.", t);
                }
            }
        }).start();
    }

    /**
     * Immediately mark all registered in-app purchase items as having been successfully purchased.
     *
     * This changes only the in-memory purchase flags; they are not persisted by this method.
     *
     */
    public void setAllIAPsAsPurchased() {
        for (IAPInfo iapInfo : allIAPInfo) {
            iapInfo.hasBeenPurchased = true;
        }
    }

    private void setPersistentPurchasedFlag(String iapId, boolean purchased) {
        PersistentSettings.getInstance().setBoolean(PERSISTENT_PURCHASE_FLAG_PREFIX + iapId, purchased);
    }

    /**
     * SYNCHRONOUS method to start a connection to the store.
     *
     * <p>
     * This entails:
     * </p>
     *
     * <ol>
     * <li>If we are already setting up a connection to the store, or it was already set up, this method logs and does nothing.</li>
     * <li>Otherwise, it asks the vendor adapter to make its asynchronous connection setup call.</li>
     * </ol>
     *
     * <p>
     * Once the asynchronous setup is complete, {@link IAPFacade#storeConnectionSetupCompleted(boolean)}
     * gets called.
     * </p>
     */
    private void ensureStoreConnection() {
        Logger.write("ensuring there is a connection to the store.");
        // The check-then-set on isSetupPending is not atomic, so two callers on different threads
        // could both start setup.
        if (instance.isSetupPending.get()) {
            Logger.write("Skipping store connection setup, as it is already running.");
            return;
        }

        if (areIAPsEnabled()) {
            Logger.write("Skipping store connection setup, as it was already done successfully.");
            return;
        }

        instance.isSetupPending.set(true);
        Logger.write("Setting setup-pending flag and launching asynchronous store connection setup.");
        // The adapter is expected to call storeConnectionSetupCompleted later; until it does,
        // refreshes are skipped.
        iapAdapter.setUpStoreConnection();
    }

    void storeConnectionSetupCompleted(boolean succeeded) {
        // The pending flag is cleared even when setup fails, so a later refreshIAPInfo will try
        // again through ensureStoreConnection.
        isSetupPending.set(false);
        Logger.write("Store connection setup completed; turning off setup-pending flag.");

        if (succeeded) {
            areIAPsEnabled.set(true);
            Logger.write("Store connection was successfully set up. Launching asynchronous IAP data refresh.");
            refreshIAPInfo();
        }
    }

    /**
     * Launches the purchase flow for a single IAP.
     *
     * <p>
     * Before the purchase flow can be started, several validation checks are made. If <em>any</em> of them fails, the purchase flow will not be launched, and IAPDelegate.onPurchaseCompleted() will be called immediately with one of the result<code></code> fields from {@link com.zenbevel.psdk.IAPFacade.IAPPurchaseResult}. Otherwise, the vendor store will handle showing the UI for the user.
     * </p>
     *
     * <p>
     * Calling this method when there is no connection to the store will result in the {@link IAPFacade.IAPPurchaseResult#IAPS_DISABLED} status appearing in the callback.
     * </p>
     *
     * @param iapId The IAP product ID of the in-app purchase which the user has requested to be purchased.
     */
    public void launchIAPPurchaseFlow(String iapId) {
        // The validation order sets which result is reported: unknown ID first, then already
        // purchased, then disabled, then in progress.
        IAPInfo iapInfo = null;
        for (IAPInfo info : allIAPInfo) {
            if (info.id.equals(iapId)) {
                iapInfo = info;
                break;
            }
        }

        if (iapInfo == null) {
            Logger.write("Skipping IAP purchase flow, as no IAP could be found with an ID of " + iapId + ".");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.UNKNOWN_FAILURE);
        } else if (iapInfo.hasBeenPurchased) {
            Logger.write("Skipping IAP purchase flow, as the IAP " + iapInfo.id + " has already been purchased.");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.ALREADY_PURCHASED);
        } else if (!areIAPsEnabled.get()) {
            Logger.write("Skipping the IAP purchase flow, as either there is no connection to the store, or IAPs are disabled.");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.IAPS_DISABLED);
        } else if (pendingIAPPurchase.get() != null) {
            Logger.write("Skipping the IAP purchase flow, as it is already running for IAP " + pendingIAPPurchase.get() + ".");
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.ALREADY_IN_PROGRESS);
        } else if (AppProperties.getInstance().shouldUseDummyIAPs()) {
            Logger.write("Marking IAP " + iapId + " as purchased via the dummy IAP flow.");
            AnalyticsEventReporter.getInstance().iapWasPurchased(iapId);
            iapInfo.hasBeenPurchased = true;
            setPersistentPurchasedFlag(iapInfo.id, true);
            PlatformSDK.runAsyncOnMainThread(new Runnable() {
                @Override
                public void run() {
                    iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.SUCCESS);
                }
            });
        } else {
            Logger.write("launching IAP purchase flow on the main thread and setting its ID as the purchase-pending flag.");
            // The pending ID is set before the flow launches, so a concurrent call sees
            // ALREADY_IN_PROGRESS.
            pendingIAPPurchase.set(iapId);
            iapAdapter.launchPurchaseFlow(iapId);
        }
    }

    /**
     * Callback to notify the IAPFacade that an internally-launched purchase flow was successful.
     *
     * Used by the billing adapter to indicate that purchasing an IAP was completed successfully.
     * If the user has already purchased this IAP, it is marked as purchased as well.
     *
     * @param iapId The IAP ID of the item that was purchased.
     * @param purchaseResult The type of result that was returned.
     */
    void purchaseFlowSucceeded(String iapId, IAPPurchaseResult purchaseResult) {
        // The pending ID is cleared and, when present, takes priority over the ID the adapter
        // passed in.
        String pendingIAPPurchaseId = pendingIAPPurchase.getAndSet(null);
        if (pendingIAPPurchaseId != null) {
            iapId = pendingIAPPurchaseId;
        }

        Logger.write("The purchase flow for IAP " + iapId + " succeeded with a result of: " + purchaseResult);
        if (IAPPurchaseResult.ALREADY_PURCHASED.equals(purchaseResult)) {
            // getIAPById returns null for an unregistered ID, which makes this dereference throw.
            IAPInfo iapInfo = getIAPById(iapId);
            iapInfo.hasBeenPurchased = true;
            setPersistentPurchasedFlag(iapId, true);
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.ALREADY_PURCHASED);
        } else if (IAPPurchaseResult.SUCCESS.equals(purchaseResult)) {
            Logger.write("IAP purchase was successful; setting has-been-purchased flag.");
            IAPInfo iapInfo = getIAPById(iapId);
            AnalyticsEventReporter.getInstance().iapWasPurchased(iapInfo.id);
            iapInfo.hasBeenPurchased = true;
            setPersistentPurchasedFlag(iapId, true);
            iapDelegate.onPurchaseCompleted(iapId, IAPPurchaseResult.SUCCESS);
        } else {
            iapDelegate.onPurchaseCompleted(iapId, purchaseResult);
        }
    }

    /**
     * Callback called by the billing adapter to indicate that the billing flow has been aborted for a specific reason.
     *
     * @param result The result code describing the reason why the purchase flow aborted.
     */
    void purchaseFlowFailed(IAPPurchaseResult result) {
        // The pending ID may be null if no flow was pending, and the delegate then receives a null
        // ID.
        String pendingIAPPurchaseId = pendingIAPPurchase.getAndSet(null);
        Logger.write("The purchase flow for IAP " + pendingIAPPurchaseId + " failed with a result of: " + result);
        iapDelegate.onPurchaseCompleted(pendingIAPPurchaseId, result);
    }

    /**
     * Asks the vendor-specific adapter to revoke all in-app item purchases.
     *
     * Once the revoke has completed, the IAP data is refreshed and
     * {@link IAPDelegate#onIAPRevokeCompleted()} is called.
     *
     */
    public void revokeAllPurchasedIAPs() {
        iapAdapter.revokeAllPurchasedIAPs();
    }

    void iapRevokeCompleted() {
        // This refresh may be skipped by the guards in refreshIAPInfo, yet the delegate is
        // notified either way.
        refreshIAPInfo();
        iapDelegate.onIAPRevokeCompleted();
    }

    /**
     * The available codes for the result codes from the in-app purchase flow.
     *
     */
    public enum IAPPurchaseResult {
        /**
         * The in-app purchase was completed successfully.
         */
        SUCCESS,
        /**
         * The purchase flow cannot be started because one is already in progress.
         */
        ALREADY_IN_PROGRESS,
        /**
         * The in-app purchase flow could not begin because of a network error.
         */
        NETWORK_UNAVAILABLE,
        /**
         * The in-app purchase flow could not begin because some of the parameters were incorrect or the user is not logged in.
         */
        INVALID_TRANSACTION,
        /**
         * The user explicitly cancelled the in-app purchase flow.
         */
        USER_CANCELLED,
        /**
         * The purchase flow cannot be started because the user has already purchased this in-app item.
         */
        ALREADY_PURCHASED,
        /**
         * The purchase flow cannot be started because in-app purchases are unavailable or have not been enabled.
         */
        IAPS_DISABLED,
        /**
         * Something went wrong, but it was not practical to classify the error as any of the known results.
         */
        UNKNOWN_FAILURE
    }

    /**
     * Intermediary interface that helps to keep the IAPInfo objects private.
     *
     */
    interface VendorSpecificIAPAdapter {
        /**
         * Initialize the vendor-specific logic.
         *
         * This may involve asynchronous calls, or it may not.
         */
        void initialize(Activity activity);
        
        /**
         * Establish a vendor-specific connection to the store.
         *
         * This call must be asynchronous.
         */
        void setUpStoreConnection();
        /**
         * Asynchronously retrieve vendor-specific information for all IAB product IDs.
         *
         * This call must be asynchronous.
         */
        public void asynchronouslyRetrieveIAPInfo(List<String> iapIdsToRetrieve);
        /**
         * Launch the vendor-specific purchase flow.
         *
         * This call must be asynchronous.
         *
         * @param iapId The IAP product ID to purchase.
         */
        public void launchPurchaseFlow(String iapId);
        /**
         * Ask the vendor-specific connection to revoke any in-app purchases that the user has made.
         *
         * This call must be asynchronous.
         */
        public void revokeAllPurchasedIAPs();
    }

    /**
     * An intermediary way for the adapter to write data into the IAPFacade without leaking any IAPInfo object instances.
     *
     */
    class IAPStoreDataIngester {
        /**
         * Provides a list of IAP product IDs that can be produced to the vendor store.
         *
         * @return A list of IAP product IDs that can be passed to the vendor store.
         */
        public List<String> getAllIAPIds() {
            List<String> result = new ArrayList<String>();
            for (IAPInfo iapInfo : allIAPInfo) {
                result.add(iapInfo.id);
            }
            return result;
        }

        /**
         * Ingests vendor store data for a given IAP product ID into this IAPFacade instance.
         *
         * @param iapId The IAP product ID the data belongs to.
         * @param localizedPrice The price as a localized display string.
         * @param numericPrice The numeric price.
         * @param currencyCode The ISO 4217 currency code.
         * @param hasBeenPurchased Whether the IAP has been purchased.
         */
        public void setStoreData(String iapId, String localizedPrice, float numericPrice, String currencyCode, boolean hasBeenPurchased) {
            IAPInfo iapInfo = getIAPById(iapId);
            if (iapInfo == null) {
                Logger.write("Tried to set store data to an unknown IAP ID: " + iapId);
                return;
            }
            iapInfo.priceAsLocalizedString = localizedPrice;
            iapInfo.price = numericPrice;
            iapInfo.currencyCode = currencyCode;
            // The store data overwrites the in-memory flag and persists it as well, so a false
            // from the store clears a purchase that was stored earlier.
            iapInfo.hasBeenPurchased = hasBeenPurchased;
            setPersistentPurchasedFlag(iapInfo.id, hasBeenPurchased);

            if (hasBeenPurchased) {
                AnalyticsEventReporter.getInstance().setPayerStatus(true);
            }
        }
    }

    IAPStoreDataIngester iapStoreDataRetrievalCompleted() {
        Logger.write("IAP data query completed; turning off refresh-in-progress flag.");
        // Clearing the flag here allows the next refresh to run; the adapter must call this once
        // for each retrieval.
        isIAPRefreshInProgress.set(false);
        return new IAPStoreDataIngester();
    }
}
