/*
 * Static wrapper over TalkingData game analytics. setAccount stores the account in a shared static
 * field that the level, name and account-type setters then update, so those setters do nothing
 * until setAccount has been called; charge and event calls go straight to the SDK.
 */
package com.briletra.kamihime;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Map;

public class TalkingData
{
    private static TDGAAccount _tdgaAccount = null;
    
    public static void setAccount(String account)
    {
        _tdgaAccount = TDGAAccount.setAccount(account);
    }
    
    public static void setLevel(int level)
    {
        if (_tdgaAccount != null) {
            _tdgaAccount.setLevel(level);
        }
    }
    
    public static void setAccountName(String accountName)
    {
        if (_tdgaAccount != null) {
            _tdgaAccount.setAccountName(accountName);
        }
    }
    
    public static void setAccountAnonymous()
    {
        if (_tdgaAccount != null) {
            _tdgaAccount.setAccountType(TDGAAccount.AccountType.TYPE3);
        }
    }
    
    public static void setAccountRegistered()
    {
        if (_tdgaAccount != null) {
            _tdgaAccount.setAccountType(TDGAAccount.AccountType.TYPE4);
        }
    }
    
    public static void onChargeRequest(String orderId, String itemName, String currencyAmount, String currencyType, String currencyVirtualAount, String paymentType)
    {
        // Both amounts arrive as text and are parsed with Double.parseDouble, so "120" becomes
        // 120.0 and malformed text throws NumberFormatException.
        TDGAVirtualCurrency.onChargeRequest(orderId, itemName,
            Double.parseDouble(currencyAmount), currencyType, Double.parseDouble(currencyVirtualAount), paymentType);
    }

    public static void onEvent(String eventId, String key, String value)
    {
        // A new map is built per call, so each event carries exactly one parameter.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(key, value);
        TalkingDataGA.onEvent(eventId, params);
    }
}
