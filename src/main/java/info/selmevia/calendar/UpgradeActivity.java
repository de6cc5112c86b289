/*
 * Shows a store screen of in-app products and keeps the app's feature unlocks in AppSettings in
 * step with what the user owns. onCreate builds the list and binds the in-app billing service.
 * Once BillingServiceConnection receives the binder, loadProducts queries product details and
 * owned purchases, fills the shared products list, marks owned rows, applies unlocks for verified
 * purchases and clears the unlocks of everything not verified. Tapping an unowned row launches a
 * buy intent with request code 0, and onActivityResult verifies the returned purchase, applies the
 * matching unlock and refreshes the list.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity  extends AppCompatActivity
{

    /**
     * getLicenseKey builds the key for purchase signature checks from these two parts and this
     * salt.
     */
    private static String licenseKeyPartOne = "";
    private static String licenseKeyPartTwo = "";
    private static String licenseKeySalt = "";
    public static String productNone = "";

    /**
     * These are the product ids sent to and returned by the billing service. Every string
     * comparison in the methods below uses these fields, so a product that unlocks a feature is
     * handled in each of them.
     */
    public static String productRemoveAd = "remove_ad";
    static String productFullIcon = "full_icon";
    /**
     * This product is consumed right after purchase in onActivityResult and sets no setting.
     * loadProducts never requests it, so it has no row.
     */
    private static String productDonationRepeat = "donation_repeat";
    static String productChineseConvert = "chinese_convert";
    static String productGoodhourWidget = "chinese_goodhour_widget";
    static String productStickynoteConfig = "stickynote_config";
    static String productWeekviewColorConfig = "";


    /**
     * This adapter holds the products list itself, so changes to that list show once
     * notifyDataSetChanged is called.
     */
    ProductListAdapter productAdapter;
    private ListView productList;
    TextView emptyView;

    /**
     * BillingServiceConnection sets this and clears it. It is null until the service connects and
     * again after it disconnects. loadProducts and onItemClick check it before use.
     */
    IInAppBillingService billingService;
    /**
     * Set to the activity in onCreate and used for messages, settings and the package name.
     */
    Context context = null;

    /**
     * Handles the result of the purchase flow that ProductListAdapter.onItemClick starts with
     * request code 0. Only a response code of 0 with a signature that verifies against
     * getLicenseKey is acted on. The productId in the purchase JSON picks which setting to unlock
     * and which message to show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // A null result Intent carries no response code, so it is only logged.
            if (data == null) {
                Log.d("calendar","@UpgradeActivity:OnActivityResult return data is null");
                return;
            }

            Log.d("calendar","@UpgradeActivity:OnActivityResult data is OK.");

            // -999 stands in for a missing extra, and it fails the test for 0 below like any other
            // error code.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -999);


            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == 0)
            {
                try
                {
                    // If the check fails, the verification-failed message is shown and no setting
                    // changes.
                    if (AppUtils.verifyPurchase(getLicenseKey(), purchaseData, dataSignature))
                    {
                        JSONObject jo = new JSONObject(purchaseData);
                        String productId = jo.getString("productId");

                        if (productId.equals(productRemoveAd)) {
                            // Each static AppSettings setter in this class follows a
                            // getInstance(context) call. Keep that pairing when adding products.
                            AppSettings.getInstance(context);
                            AppSettings.setAdRemoved(true);
                            Toast.makeText(context, context.getString(R.string.ad_removed), Toast.LENGTH_LONG).show();
                        } else if (productId.equals(productFullIcon)) {
                            AppSettings.getInstance(context);
                            AppSettings.setFullIconUnlocked(true);
                            Toast.makeText(context, context.getString(R.string.all_icon_unlock), Toast.LENGTH_LONG).show();
                        } else if (productId.equals(productDonationRepeat)) {
                            // The donation is consumed with its purchase token. A RemoteException
                            // from that call is only logged, and the thank-you message still
                            // shows.
                            String purchaseToken = jo.getString("purchaseToken");

                            try
                            {
                                // 3 is the billing API version, and every billing call in this
                                // file passes it.
                                int responseCode2 = billingService.consumePurchase(3, context.getPackageName(), purchaseToken);
                                Log.d("calendar","Consume response:" + responseCode2);
                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                            }

                            Toast.makeText(context, context.getString(R.string.thankyou), Toast.LENGTH_LONG).show();
                        }
                        else if (productId.equals(productChineseConvert)) {
                            AppSettings.getInstance(context);
                            AppSettings.setChineseConvertUnlocked(true);

                            Toast.makeText(context, context.getString(R.string.go_preference_enable_setting), Toast.LENGTH_LONG).show();
                        }
                        else if (productId.equals(productGoodhourWidget)) {
                            AppSettings.getInstance(context);
                            AppSettings.setGoodhourWidgetUnlocked(true);
                            // Widgets are redrawn right away so the newly unlocked widget feature
                            // appears without waiting.
                            CalendarService.refreshAllWidgets(context);
                            Toast.makeText(context, context.getString(R.string.go_widget_enable_setting), Toast.LENGTH_LONG).show();
                        }
                        else if (productId.equals(productStickynoteConfig)) {
                            AppSettings.getInstance(context);
                            AppSettings.setStickynoteConfigUnlocked(true);
                            Toast.makeText(context, context.getString(R.string.unlock_stickynote_config), Toast.LENGTH_LONG).show();
                        }
                        else if (productId.equals(productWeekviewColorConfig)) {
                            AppSettings.getInstance(context);
                            AppSettings.setWeekviewColorConfigUnlocked(true);
                            Toast.makeText(context, context.getString(R.string.unlock_weekview_color_config), Toast.LENGTH_LONG).show();
                        }

                        // This runs for every verified product, including the consumed donation,
                        // so the matching row, if one is listed, shows as purchased.
                        markProductOwned(productId);
                        if (productAdapter != null)
                            productAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(context, context.getString(R.string.data_signature_verification_failed), Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    // Malformed purchase JSON, or JSON missing productId, is only logged and
                    // changes nothing.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This list is filled by loadProducts, flagged by markProductOwned and shown by
     * ProductListAdapter, which holds this same list.
     */
    List<ProductInfo> products = new ArrayList<ProductInfo>();

    /**
     * Bound in onCreate and unbound in onDestroy.
     */
    private ServiceConnection billingConnection = new BillingServiceConnection(this);

    // Queries product details and owned purchases from the billing service and syncs the unlocked features
    static void loadProducts(UpgradeActivity activity)
    {
        // This block runs only once the service is bound. Without the service the list stays
        // empty, and the empty view switches from the loading text to the no-product message
        // below.
        if (activity.billingService != null)
        {
            // The list is cleared first so that a repeated connection does not duplicate rows.
            activity.products.clear();

            // The order of additions here becomes the display order, because each product's
            // sortOrder is its index in this list. With the Chinese products shown and conversion
            // supported, full icon through remove ad get sortOrder 0 to 5. Without the Chinese
            // products, remove ad gets 3.
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(productFullIcon);
            skuList.add(productStickynoteConfig);
            skuList.add(productWeekviewColorConfig);
            // The Chinese products are requested only when showChineseProducts is set, and
            // conversion also needs chineseConvertSupported.
            if (AppSettings.showChineseProducts)
            {
                if (AppSettings.chineseConvertSupported)
                    skuList.add(productChineseConvert);
                skuList.add(productGoodhourWidget);
            }
            skuList.add(productRemoveAd);

            try
            {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                // Every product id starts out in this table. Each verified owned purchase is
                // removed from it below, and resetProductSettings clears the unlock of whatever is
                // left.
                Hashtable<String,Boolean> notOwned = buildProductFlags();

                Bundle skuDetails = activity.billingService.getSkuDetails(3, activity.context.getPackageName(), "inapp", querySkus);
                // A null continuation token requests owned items from the start, and only the
                // items in this one response are read.
                Bundle ownedItems = activity.billingService.getPurchases(3, activity.getPackageName(), "inapp", null);

                // Details are added only on a 0 response. Otherwise the list stays empty, but
                // owned items are still processed.
                if (skuDetails.getInt("RESPONSE_CODE") == 0)
                {
                    for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST"))
                    {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        object.getString("type");
                        String title = object.getString("title");
                        // Everything from the first '(' on is dropped. For example, "Full icons
                        // (X)" has '(' at index 11, so the title becomes "Full icons " with its
                        // trailing space.
                        if (title.contains("("))
                            title = title.substring(0, title.indexOf("("));
                        String description = object.getString("description");

                        ProductInfo info = new ProductInfo();
                        info.productId = sku;
                        info.title = title;
                        info.description = description;
                        info.price = price;
                        try
                        {
                            // indexOf gives -1 for an id that was not requested, which sorts ahead
                            // of every requested product.
                            info.sortOrder = skuList.indexOf(sku);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            info.sortOrder = 0;
                        }
                        activity.products.add(info);
                    }
                }

                // The list is sorted before the owned flags are set, and those flags do not affect
                // the order.
                Collections.sort(activity.products, new ProductComparator(activity));

                // Owned items are processed only on a 0 response. When this query fails,
                // resetProductSettings is not called, so existing unlocks are kept.
                if (ownedItems.getInt("RESPONSE_CODE") == 0)
                {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // The three lists run in parallel: index i in each refers to the same
                    // purchase.
                    for (int i = 0; i < purchaseDataList.size(); i++)
                    {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);

                        // A purchase counts only if it has a non-empty signature that verifies and
                        // a purchaseState of 0. Otherwise its id stays in notOwned, and its unlock
                        // is cleared.
                        if (signature != null && !signature.equals("")
                                && AppUtils.verifyPurchase(getLicenseKey(), purchaseData, signature)
                                && new JSONObject(purchaseData).getInt("purchaseState") == 0)
                        {
                            if (notOwned.containsKey(sku))
                                notOwned.remove(sku);

                            activity.markProductOwned(sku);
                            applyPurchasedProduct(activity.context, sku);
                        }
                    }

                    // For example, if only remove_ad verifies as owned, every other id stays in
                    // the table and each of their unlocks is switched off, including a full-icon
                    // unlock set earlier.
                    resetProductSettings(activity.context, notOwned);
                }

                if (activity.productAdapter != null)
                    activity.productAdapter.notifyDataSetChanged();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // This is also reached when the service is not bound or a query threw. The empty view then
        // shows the no-product text instead of the loading text.
        if (activity.products.size() == 0)
            activity.emptyView.setText(R.string.no_iab_product);
    }

    /**
     * Returns a new table holding every product id as a key, each mapped to true. loadProducts
     * removes owned ids from it, and resetProductSettings reads only the keys, so the values carry
     * no meaning.
     */
    public static Hashtable<String, Boolean> buildProductFlags()
    {
        Hashtable<String,Boolean> flags = new Hashtable<String,Boolean>();
        flags.put(productChineseConvert, true);
        flags.put(productGoodhourWidget, true);
        flags.put(productDonationRepeat, true);
        flags.put(productFullIcon, true);
        flags.put(productRemoveAd, true);
        flags.put(productStickynoteConfig, true);
        flags.put(productWeekviewColorConfig, true);
        return flags;
    }

    /**
     * Decodes both parts with the shared salt and joins them, but only when part one is exactly
     * 444 characters long. Otherwise it returns an empty string.
     */
    public static String getLicenseKey()
    {
        String key = "";
        if (licenseKeyPartOne.length() == 444)
            key = AppUtils.decodeKey(licenseKeyPartOne, licenseKeySalt) + AppUtils.decodeKey(licenseKeyPartTwo, licenseKeySalt);

        return key;
    }

    /**
     * Turns on the setting for one owned product id without showing any message. An id with no
     * matching branch, such as the donation, changes nothing. resetProductSettings is its
     * counterpart that turns these settings off.
     */
    public static void applyPurchasedProduct(Context context, String sku)
    {
        if (sku.equals(productRemoveAd))
        {
            AppSettings.getInstance(context);
            AppSettings.setAdRemoved(true);
        }
        else if (sku.equals(productFullIcon))
        {
            AppSettings.getInstance(context);
            AppSettings.setFullIconUnlocked(true);
        }
        else if (sku.equals(productChineseConvert))
        {
            AppSettings.getInstance(context);
            AppSettings.setChineseConvertUnlocked(true);
        }
        else if (sku.equals(productGoodhourWidget))
        {
            AppSettings.getInstance(context);
            AppSettings.setGoodhourWidgetUnlocked(true);
        }
        else if (sku.equals(productStickynoteConfig))
        {
            AppSettings.getInstance(context);
            AppSettings.setStickynoteConfigUnlocked(true);
        }
        else if (sku.equals(productWeekviewColorConfig))
        {
            AppSettings.getInstance(context);
            AppSettings.setWeekviewColorConfigUnlocked(true);
        }
    }

    /**
     * Flags every row whose id equals productId as purchased, and an id with no row changes
     * nothing. This method does not notify the adapter, so callers do that afterwards.
     */
    final void markProductOwned(String productId)
    {
        if (products == null)
            return;

        ProductInfo info = null;
        for (int i=0; i!=products.size(); i++)
        {
            info = products.get(i);
            if (info.productId.equals(productId))
                info.purchased = true;
        }
    }

    /**
     * The service is bound last. loadProducts, which runs once the connection completes, uses the
     * emptyView and productAdapter that are set up here.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;

        AppUtils.prepareActivity(context, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        // onOptionsItemSelected handles the home arrow by finishing the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        AppUtils.initCommon();

        setTitle(context.getString(R.string.store));

        setContentView(R.layout.activity_upgrade);

        emptyView = (TextView)findViewById(R.id.emptyView);
        productList = (ListView)findViewById(R.id.lvProduct);

        // The loading text shows while the list is empty, until loadProducts fills the list or
        // replaces the text.
        emptyView.setText(context.getString(R.string.loading));
        productList.setEmptyView(emptyView);

        productAdapter = new ProductListAdapter(this, context, R.layout.product_list_row);

        productList.setAdapter(productAdapter);
        // The adapter also serves as the click listener that starts purchases.
        productList.setOnItemClickListener(productAdapter);

        // setPackage limits this implicit intent to the com.android.vending package's billing
        // service.
        Intent bIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bIntent.setPackage("com.android.vending");
        bindService(bIntent, billingConnection, Context.BIND_AUTO_CREATE);


    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Unbinds only when a service binder has been received.
        if (billingService != null)
            unbindService(billingConnection);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns off the setting for each key in prodList and ignores the Boolean values. A null table
     * changes nothing, and keys with no branch, such as the donation, are skipped. Chinese
     * conversion also has its mode reset to 0.
     */
    public static void resetProductSettings(Context context, Hashtable<String,Boolean> prodList)
    {
        if (prodList != null)
        {

            Enumeration<String> enums = prodList.keys();
            while (enums.hasMoreElements())
            {
                String productId = enums.nextElement().toString();
                if (productId.equals(productRemoveAd))
                {
                    AppSettings.getInstance(context);
                    AppSettings.setAdRemoved(false);
                }
                else if (productId.equals(productFullIcon))
                {
                    AppSettings.getInstance(context);
                    AppSettings.setFullIconUnlocked(false);
                }
                else if (productId.equals(productChineseConvert))
                {
                    AppSettings.getInstance(context);
                    AppSettings.setChineseConvertUnlocked(false);

                    AppSettings.getInstance(context);
                    AppSettings.setChineseConvertMode(0);
                }
                else if (productId.equals(productGoodhourWidget))
                {
                    AppSettings.getInstance(context);
                    AppSettings.setGoodhourWidgetUnlocked(false);
                }
                else if (productId.equals(productStickynoteConfig))
                {
                    AppSettings.getInstance(context);
                    AppSettings.setStickynoteConfigUnlocked(false);
                }
                else if (productId.equals(productWeekviewColorConfig))
                {
                    AppSettings.getInstance(context);
                    AppSettings.setWeekviewColorConfigUnlocked(false);
                }
            }
        }
    }

    /**
     * One store row. sortOrder comes from the request order, and purchased is set only by
     * markProductOwned, which makes the row show the purchased label instead of the price.
     */
    static class ProductInfo
    {
        String productId;
        String title;
        String description;
        String price;
        int sortOrder;
        boolean purchased;
    }

    /** Products in the order their SKUs were asked for. */
    static class ProductComparator implements java.util.Comparator<ProductInfo>
    {
        ProductComparator(UpgradeActivity activity)
        {
        }

        @Override
        public int compare(ProductInfo a, ProductInfo b)
        {
            // sortOrder values lie between -1 and 5, so the subtraction cannot overflow. For
            // example, 3 against 1 gives 2, which puts the first product after the second.
            return a.sortOrder - b.sortOrder;
        }
    }

    /**
     * Hands the bound binder to the activity it was created for and triggers the product load.
     */
    static class BillingServiceConnection implements ServiceConnection
    {
        private final UpgradeActivity activity;

        BillingServiceConnection(UpgradeActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service)
        {
            // loadProducts reads billingService, so this assignment has to come before the call.
            activity.billingService = IInAppBillingService.Stub.asInterface(service);
            loadProducts(activity);
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name)
        {
            // After a disconnect, the null checks in loadProducts and onItemClick skip all billing
            // calls.
            activity.billingService = null;
        }
    }

    /** Rows: title, description and price (or "purchased"); tapping an unowned product starts its purchase (request 0). */
    static class ProductListAdapter extends android.widget.ArrayAdapter<ProductInfo> implements android.widget.AdapterView.OnItemClickListener
    {
        private final UpgradeActivity activity;
        private final int rowLayout;

        ProductListAdapter(UpgradeActivity activity, Context context, int rowLayout)
        {
            // Passing activity.products makes the adapter show that same list.
            super(context, rowLayout, activity.products);
            this.activity = activity;
            this.rowLayout = rowLayout;
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent)
        {
            // Reuses convertView when one is given. Otherwise it inflates the row layout without
            // attaching it to the parent.
            android.view.View row = convertView != null ? convertView
                    : android.view.LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
            ProductInfo info = getItem(position);
            ((TextView) row.findViewById(R.id.tvProductTitle)).setText(info.title);
            ((TextView) row.findViewById(R.id.tvProductDescription)).setText(info.description);
            ((TextView) row.findViewById(R.id.tvProductPrice)).setText(info.purchased ? getContext().getString(R.string.purchased) : info.price);
            return row;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
        {
            ProductInfo info = getItem(position);
            // Owned rows, and any tap before the service connects, do nothing.
            if (info.purchased || activity.billingService == null)
                return;
            try
            {
                // Sends an empty developer payload. Request code 0 on the launch below routes the
                // result to onActivityResult.
                Bundle buy = activity.billingService.getBuyIntent(3, activity.getPackageName(), info.productId, "inapp", "");
                android.app.PendingIntent pending = buy.getParcelable("BUY_INTENT");
                // A non-zero response or a missing intent shows the purchase-unavailable message.
                if (buy.getInt("RESPONSE_CODE") == 0 && pending != null)
                    activity.startIntentSenderForResult(pending.getIntentSender(), 0, new Intent(), 0, 0, 0);
                else
                    Toast.makeText(activity, activity.getString(R.string.purchase_unavailable), Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                // Any failure, such as a RemoteException or a failed launch, is only logged.
                e.printStackTrace();
            }
        }
    }
}
