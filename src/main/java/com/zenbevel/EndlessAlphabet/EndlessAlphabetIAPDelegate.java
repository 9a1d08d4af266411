/*
 * Supplies the IAPFacade with this app's catalogue and takes its callbacks: registerIAPs adds the
 * one unlock IAP, shouldOfferIAPs reads back the facade's current list, and the purchase and
 * revoke callbacks only write to the log.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.infrastructure.Logger;

/**
 * Process-wide singleton that tells the IAPFacade which IAPs the app sells: one IAP that unlocks
 * everything.
 */
public class EndlessAlphabetIAPDelegate implements IAPFacade.IAPDelegate
{
    /**
     * The id that the tests pass to IAPFacade.isIAPPurchased.
     */
    public static final String UNLOCK_EVERYTHING_IAP_ID = "com.zenbevel.endlessalphabet.unlock_everything";

    private static EndlessAlphabetIAPDelegate instance = new EndlessAlphabetIAPDelegate();

    public static EndlessAlphabetIAPDelegate getInstance()
    {
        return instance;
    }

    private EndlessAlphabetIAPDelegate()
    {
    }

    /**
     * IAPs are offered while any registered IAP is not purchased yet.
     */
    @Override
    public boolean shouldOfferIAPs()
    {
        // Scans every IAP the facade holds, not only UNLOCK_EVERYTHING_IAP_ID; with an empty list
        // the loop never runs and the answer is false.
        for (IAPFacade.IAPInfo iapInfo : IAPFacade.getInstance().getAllIAPs())
        {
            if (!iapInfo.hasBeenPurchased)
                return true;
        }
        return false;
    }

    @Override
    public void registerIAPs(IAPFacade.IAPRegistrar registrar)
    {
        registrar.registerIAP(UNLOCK_EVERYTHING_IAP_ID, "Unlock Everything");
    }

    @Override
    public void onPurchaseCompleted(String id, IAPFacade.IAPPurchaseResult result)
    {
        Logger.write("The purchase of IAP " + id + " completed with a result of " + result + ".");
    }

    @Override
    public void onIAPRevokeCompleted()
    {
        Logger.write("Revoking the purchased IAPs completed.");
    }
}
