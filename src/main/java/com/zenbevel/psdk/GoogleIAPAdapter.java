/*
 * Connects Google Play Billing to IAPFacade's vendor-specific interface through one shared static
 * instance. Calls must come in order: initialize stores the Activity, setUpStoreConnection builds
 * the BillingClient with this object as the purchase listener, and asynchronouslyRetrieveIAPInfo
 * fills the SKU cache that launchPurchaseFlow needs. Results go back to IAPFacade through the
 * connection-setup callback, the store-data ingester, purchaseFlowSucceeded/purchaseFlowFailed
 * from onPurchasesUpdated, and iapRevokeCompleted. getPurchasedIAPs turns the asynchronous
 * purchase query into a blocking call by polling a flag. It is used both to mark items already
 * owned and, on a background thread, to consume every purchase when revoking.
 */
package com.zenbevel.psdk;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({ "unused", "unchecked" })
public class GoogleIAPAdapter implements IAPFacade.VendorSpecificIAPAdapter, PurchasesUpdatedListener
{
	// Pairs a product ID with its purchase token; revoke uses the token to match each consume
	// response to its item.
	private static final class PurchasedGoogleIAP
	{
		public String iapID;
		public String purchaseToken;
	}

	// Created eagerly when the class loads; the public constructor still allows other instances.
	private static GoogleIAPAdapter instance = new GoogleIAPAdapter();
	public static GoogleIAPAdapter getInstance()
	{
		return instance;
	}
	
	private BillingClient billingClient;
	private Activity activity;
	// Filled by asynchronouslyRetrieveIAPInfo and read by launchPurchaseFlow, which cannot start a
	// purchase for an ID missing here.
	private Map<String, SkuDetails> skuDetailsByIAPId;

	private AtomicReference<String> pendingIAPPurchase;
	
	public GoogleIAPAdapter()
	{
		skuDetailsByIAPId = new HashMap<String, SkuDetails>();
		pendingIAPPurchase = new AtomicReference<String>(null);
	}		
	
	@Override
	public void initialize(Activity main)
	{
		// Must run before setUpStoreConnection, which builds the client from this Activity, and
		// before launchPurchaseFlow, which shows the flow on it.
		activity = main;
	}
	
	@Override
	public void setUpStoreConnection()
	{
		// Registering this object as the listener routes every purchase-flow result to
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();

		Logger.write("Starting connection to the IAP service...");
		
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				// The facade gets true or false exactly once per successful setup callback.
				if (billingResult.getResponseCode() ==  BillingResponseCode.OK)
				{
					Logger.write("IAP service connected successfully.");

					IAPFacade.getInstance().storeConnectionSetupCompleted(true);
				}
				else
				{
					Logger.write("Could not connect to the IAP service. Error code was: " + stringForIAPResponseCode(billingResult.getResponseCode()));
	
					IAPFacade.getInstance().storeConnectionSetupCompleted(false);
				}
			}
			
			@Override
			public void onBillingServiceDisconnected()
			{
				// A later disconnect is only logged; the facade is not told and no reconnect is
				// tried.
				Logger.write("Could not connect to the IAP service.");
			}
		});
	}
	
	// Blocks the calling thread for up to about ten seconds while the asynchronous query runs, and
	// returns only purchases in the PURCHASED state.
	private List<PurchasedGoogleIAP> getPurchasedIAPs()
	{
		Logger.write("Querying for purchase stati...");

		final List<PurchasedGoogleIAP> purchased = new ArrayList<PurchasedGoogleIAP>();
		// Set in the finally block so every callback path, including non-OK results, empty lists
		// and exceptions, ends the wait below.
		final AtomicBoolean purchasesRetrieved = new AtomicBoolean(false);
		
		PurchasesResponseListener queryListener = new PurchasesResponseListener()
		{			
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) 
			{	
				try
				{
					if (billingResult.getResponseCode() != BillingResponseCode.OK)
					{
						Logger.write("Terminating building of IAP data due to non-OK result from the API call.");
						return;
					}
					
					if (purchases.size() == 0)
					{
						Logger.write("No purchase data was returned by the API call.");
						return;
					}
					
					for (Purchase p : purchases)
					{
						// Only the first product ID of each purchase is recorded.
						String iapId = p.getProducts().get(0);
						int purchaseStateCode = p.getPurchaseState();
						Logger.write("The store says that IAP " + iapId + " is " +
								(purchaseStateCode == Purchase.PurchaseState.PURCHASED ? "purchased" : purchaseStateCode == Purchase.PurchaseState.PENDING ? "pending" : "unspecified"));
	
						// Pending and unspecified purchases are logged but left out, so callers
						// treat them as not owned.
						if (purchaseStateCode == Purchase.PurchaseState.PURCHASED)
						{
							PurchasedGoogleIAP pgi = new PurchasedGoogleIAP();
							pgi.iapID = iapId;
							pgi.purchaseToken = p.getPurchaseToken();
							purchased.add(pgi);
						}
					}
				}
				catch (Exception e)
				{
					Logger.write("There was an exception in the listener when retrieving purchases:\n" +
							e);
				}
				finally
				{
					purchasesRetrieved.set(true);
				}
			}
		};
		
		try
		{

			long startTime = System.currentTimeMillis();

			QueryPurchasesParams queryPurchasesParams =
				    QueryPurchasesParams.newBuilder()
				        .setProductType(BillingClient.SkuType.INAPP)
				        .build();
			billingClient.queryPurchasesAsync(queryPurchasesParams, queryListener);
			
			// Polls every 100 ms until the callback sets the flag or more than 10000 ms have
			// passed; for example, a callback at 350 ms is seen on the check after the fourth
			// sleep, about 400 ms in. Interrupts are ignored and polling goes on.
			do
			{
				if (purchasesRetrieved.get() == true)
				{
					break;
				}
				
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{					
				}
			} while ((System.currentTimeMillis() - startTime) <= 10000);
			
			// On timeout the list is returned with whatever the callback had added so far,
			// possibly nothing.
			if (purchasesRetrieved.get() != true)
			{
				Logger.write("Could not retrieve purchased IAPs.");
			}
		}
		catch (Exception e)
		{
			Logger.write("There was an exception during IAP purchases query.", e);
		}
		
		// Never null; an empty list means nothing purchased was found or the query failed.
		return purchased;
	}
	
	@Override
	public void asynchronouslyRetrieveIAPInfo(final List<String> iapIDs)
	{
		// Getting the purchases first provides a list of already-purchased IAP IDs.
		final List<PurchasedGoogleIAP> purchases = getPurchasedIAPs();
		
		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		skuDetailsParamsBuilder.setSkusList(iapIDs).setType(BillingClient.SkuType.INAPP);

		Logger.write("Querying for store data for " + iapIDs.size() + " IAP IDs...");

		billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				int responseCode = billingResult.getResponseCode();

				Logger.write("Response code from retrieving IAP info: " + stringForIAPResponseCode(responseCode));

				if (responseCode != BillingResponseCode.OK)
				{
					Logger.write("Terminating building of IAP data due to non-OK result from the API call. Debug message was: " + billingResult.getDebugMessage());
					
					// Only SERVICE_UNAVAILABLE produces a user alert; for any non-OK code the
					// facade receives no store data.
					if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE)
					{
						PlatformSDK.alert("Could not connect to the Google Play store. Make sure your device is connected to the internet and you are logged into the Google Play store app.");
					}

					return;
				}

				if (skuDetailsList == null || skuDetailsList.size() == 0)
				{
					Logger.write("The store data query returned no SKU details; terminating building of IAP data. Debug message was: " + billingResult.getDebugMessage());
					return;
				}

				// The ingester is requested only after an OK response with at least one SKU, so
				// failed queries never reach it.
				IAPFacade.IAPStoreDataIngester storeDataIngester = IAPFacade.getInstance().iapStoreDataRetrievalCompleted();

				// For each product SKU, submit the information to the core subsystem.
				for (SkuDetails sd : skuDetailsList)
				{
					String iapID = sd.getSku();
					String price = sd.getPrice();
					String currency = sd.getPriceCurrencyCode();
					
					boolean alreadyPurchased = false;
					// Linear match against owned IDs; e.g. owned ["coins"] and SKU "coins" gives
					// alreadyPurchased true.
					for (PurchasedGoogleIAP pi : purchases)
					{
						if (pi.iapID.equals(iapID))
							alreadyPurchased = true;
					}

					// Keyed by SKU; repeated queries replace older details for the same ID.
					skuDetailsByIAPId.put(iapID, sd);

					// Passes both the store's display price string and the facade's numeric parse
					// of it.
					storeDataIngester.setStoreData(iapID, price, IAPFacade.getInstance().parseNumericPrice(price), currency, alreadyPurchased);
				}
			}
		});
	}

	// Maps billing response codes to readable labels for log lines; an unknown code appears as its
	// raw number.
	private String stringForIAPResponseCode(int responseCode)
	{
		if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE)
		{
			return "Billing Unavailable";
		}
		
		else if (responseCode == BillingResponseCode.DEVELOPER_ERROR)
		{
			return "Developer Error";
		}
		
		else if (responseCode == BillingResponseCode.ERROR)
		{
			return "Error";
		}
		
		else if (responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED)
		{
			return "Feature Not Supported";
		}
		
		else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			return "Item Already Owned";
		}
		
		else if (responseCode == BillingResponseCode.ITEM_NOT_OWNED)
		{
			return "Item Not Owned";
		}
		
		else if (responseCode == BillingResponseCode.ITEM_UNAVAILABLE)
		{
			return "Item Unavailable";
		}
		
		else if (responseCode == BillingResponseCode.OK)
		{
			return "OK";
		}
		
		else if (responseCode == BillingResponseCode.SERVICE_DISCONNECTED)
		{
			return "Service Disconnected";
		}

		else if (responseCode == BillingResponseCode.SERVICE_TIMEOUT)
		{
			return "Service Timeout";
		}

		else if (responseCode == BillingResponseCode.SERVICE_UNAVAILABLE)
		{
			return "Service Unavailable";
		}
		
		else if (responseCode == BillingResponseCode.USER_CANCELED)
		{
			return "User Canceled";
		}
		
		else
		{
			return "[response code " + responseCode + " not recognized]";
		}
	}
	
	@Override
	public void launchPurchaseFlow(String iapID)
	{
		Logger.write("Enqueueing on main thread: launching purchase flow.");
		
		pendingIAPPurchase.set(iapID);
		
		// Without cached SKU details the failure is reported at once and no billing UI is shown.
		if (skuDetailsByIAPId.containsKey(iapID) == false || skuDetailsByIAPId.get(iapID) == null)
		{
			Logger.write("No SKU details could be found for IAP ID " + iapID + ". Cannot continue.");
			
			IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.UNKNOWN_FAILURE);
			
			return;
		}
		
			// Start the purchase flow.
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetailsByIAPId.get(iapID)).build();
		// OK here only means the billing UI started; the purchase outcome arrives later in
		// onPurchasesUpdated.
		int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

		Logger.write("Response from launching purchase flow: " + stringForIAPResponseCode(responseCode));

		if (responseCode != BillingResponseCode.OK)
		{
			Logger.write("There was a problem launching the IAP flow; cannot continue.");
			IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.UNKNOWN_FAILURE);
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		int responseCode = billingResult.getResponseCode();
		Logger.write("Received a result from the purchase flow: " + stringForIAPResponseCode(responseCode));

		// A null or empty list is reported as UNKNOWN_FAILURE whatever the response code is.
		if (purchases == null || purchases.size() == 0)
		{
			Logger.write("No purchases were in the list returned by the purchase flow.");
			IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.UNKNOWN_FAILURE);
			return;
		}

		if (purchases.size() > 1)
		{
			StringBuilder iapIDs = new StringBuilder(purchases.get(0).getProducts().get(0));
			for (Purchase p : purchases)
			{
				iapIDs.append(", ").append(p.getProducts().get(0));
			}

			Logger.write("The purchase flow returned more than one purchased item. This is not supported by " +
					"the IAP system, and only the first will be processed. The IAPs were: " + iapIDs.toString());
		}

		// Only the first purchase, and its first product ID, decide the result reported to the
		// facade.
		Purchase purchased = purchases.get(0);
		final String iapID = purchased.getProducts().get(0);

		if (responseCode == BillingResponseCode.OK)
		{
			// A purchase not yet in the PURCHASED state, such as a pending one, is reported as a
			// failure.
			if (purchased.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
			{
				Logger.write("The purchase of IAP " + iapID + " has not been completed yet (state " + purchased.getPurchaseState() + ").");
				IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.UNKNOWN_FAILURE);
				return;
			}

			// The facade is told of success before the acknowledgement is sent; the
			// acknowledgement result is only logged.
			IAPFacade.getInstance().purchaseFlowSucceeded(iapID, IAPFacade.IAPPurchaseResult.SUCCESS);

			// Only purchases not yet acknowledged are acknowledged, so a repeated result does not
			// send a second acknowledgement.
			if (!purchased.isAcknowledged())
			{
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchased.getPurchaseToken())
								.build();
				Logger.write("Acknowledging purchase of " + iapID + " with the Play store...");
				billingClient.acknowledgePurchase(
						acknowledgePurchaseParams,
						new AcknowledgePurchaseResponseListener()
						{
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult)
							{
								Logger.write("Purchase acknowledgement got a response: " +
										stringForIAPResponseCode(billingResult.getResponseCode()));
							}
						}
				);
			}
		}
		else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			Logger.write("The purchase of IAP " + iapID + " succeeded because it was already owned.");
			// ITEM_ALREADY_OWNED counts as success, marked ALREADY_PURCHASED so the facade can
			// tell it apart from a new purchase.
			IAPFacade.getInstance().purchaseFlowSucceeded(iapID, IAPFacade.IAPPurchaseResult.ALREADY_PURCHASED);
		}
		else if (responseCode == BillingResponseCode.USER_CANCELED)
		{
			Logger.write("The purchase of IAP " + iapID + " failed because the user canceled the purchase.");
			IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.USER_CANCELLED);
		}
		else if (responseCode == BillingResponseCode.BILLING_UNAVAILABLE)
		{
			Logger.write("The purchase of IAP " + iapID + " failed because IAPs are disabled.");
			IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.IAPS_DISABLED);
		}
		else
		{
			Logger.write("The purchase of IAP " + iapID + " failed for an unknown reason.");
			IAPFacade.getInstance().purchaseFlowFailed(IAPFacade.IAPPurchaseResult.UNKNOWN_FAILURE);
		}
	}

	@Override
	public void revokeAllPurchasedIAPs()
	{
		Logger.write("Revoking purchased IAPs...");
		
		// A separate thread is used because getPurchasedIAPs and the wait loop below both block.
		Thread t = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				final List<PurchasedGoogleIAP> iaps = getPurchasedIAPs();
				final long startTime = System.currentTimeMillis();
				
				for (final PurchasedGoogleIAP iap : iaps)
				{
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(iap.purchaseToken)
							.build();
					
					// Consuming each purchase token makes the item purchasable again; responses
					// arrive asynchronously and in any order.
					billingClient.consumeAsync(consumeParams, new ConsumeResponseListener()
					{
						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
						{
							synchronized ("")
							{
								// The purchase token this is linked to is enough to let us know which IAP it is for.
								PurchasedGoogleIAP relatedIAP = null;
								// The token given back by the callback identifies which entry of
								// the shared list this response is for.
								for (PurchasedGoogleIAP iap : iaps)
								{
									if (iap.purchaseToken.equals(purchaseToken))
										relatedIAP = iap;
								}
								
								if (relatedIAP != null)
								{
									if (billingResult.getResponseCode() == BillingResponseCode.OK)
									{
										Logger.write("Successfully revoked " + relatedIAP.iapID + ".");
									}
									else
									{
										Logger.write("Could not revoke the IAP " + relatedIAP.iapID + "; the response was: ");
									}
									
									// Removed whether or not the consume succeeded, so the list's
									// size counts the responses still outstanding.
									iaps.remove(relatedIAP);
								}
								else
								{
									Logger.write("Could not identify the purchase token from an IAP revoke response: " + purchaseToken);
								}
							}
						}
					});
				}
				
				// With no purchases the loop is skipped and success is announced at once.
				while (iaps.size() > 0)
				{
					try 
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e) 
					{
					}
					
					// The 7000 ms limit runs from after getPurchasedIAPs returned; the facade gets
					// iapRevokeCompleted on both the timeout and the success path.
					if ((System.currentTimeMillis() - startTime) > 7000)
					{
						Logger.write("Could not revoke IAPs.");

						PlatformSDK.alert("Revoking all IAPs failed.");
						IAPFacade.getInstance().iapRevokeCompleted();
						return;
					}
				}
				
				Logger.write("Successfully revoked IAPs.");
				PlatformSDK.alert("All purchased IAPs have been revoked.");
				IAPFacade.getInstance().iapRevokeCompleted();
			}
		});
		
		t.start();
	}
}
