// Stand-in for the Google Play billing service behind "com.android.vending.billing.InAppBillingService.BIND"
// (host only): it knows a product catalogue, sells nothing, and owns only what a test's own setPurchase adds.
package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_NOT_OWNED = 8;

    /** productId -> {title, description, price} */
    final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
    /** productId -> {purchase data json, signature} */
    final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();

    public StandInBillingService() {
        catalogue.put("full_icon", new String[]{"All icons (Calendar)", "Unlocks every widget icon", "$1.99"});
        catalogue.put("stickynote_config", new String[]{"Sticky note colours (Calendar)", "Colour and size settings for sticky notes", "$0.99"});
        catalogue.put("chinese_convert", new String[]{"Chinese conversion (Calendar)", "Traditional / Simplified conversion", "$0.99"});
        catalogue.put("chinese_goodhour_widget", new String[]{"Good hour widget (Calendar)", "Unlocks the good hour widget", "$0.99"});
        catalogue.put("remove_ad", new String[]{"Remove ads (Calendar)", "Removes the banner ads", "$2.99"});
        catalogue.put("donation_repeat", new String[]{"Donation (Calendar)", "A coffee for the developer", "$0.99"});
    }

    /** Answers the app's bind intent with this service. */
    public static StandInBillingService install(Application app) {
        StandInBillingService service = new StandInBillingService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    /** For a test only: records an owned purchase. */
    public void setPurchase(String productId, String purchaseData, String signature) {
        purchases.put(productId, new String[]{purchaseData, signature});
    }

    /**
     * Any catalogue product is returned under whatever type is asked, while Play returns only the
     * products of that type.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                String[] p = catalogue.get(sku);
                if (p == null) continue;
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("title", p[0])
                            .put("description", p[1]).put("price", p[2]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Every product gets response code 3 and no BUY_INTENT, while Play answers a known product
     * with code 0 and a purchase intent.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // No payment method exists here.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    /**
     * All recorded purchases come back whatever type is asked, and continuationToken is ignored,
     * so no INAPP_CONTINUATION_TOKEN is ever set as Play does for long lists.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : purchases.entrySet()) {
            items.add(e.getKey());
            data.add(e.getValue()[0]);
            sigs.add(e.getValue()[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : purchases.entrySet()) {
            try {
                if (purchaseToken.equals(new JSONObject(e.getValue()[0]).optString("purchaseToken"))) {
                    purchases.remove(e.getKey());
                    return RESULT_OK;
                }
            } catch (JSONException ignored) {
                // an unreadable record owns no token
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
