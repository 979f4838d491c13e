/*
 * Connects a native game layer to the in-app billing service (API version 3). init binds the
 * service, and a worker thread then records whether billing is supported. After that, background
 * threads or the UI thread query prices, owned items and subscriptions, start purchases and
 * consume consumable items. Product state lives in mProductInfos, which addProduct fills and which
 * is updated under a lock on that list. Purchase results come back through onActivityResult, where
 * the signed purchase data is checked against an RSA key built in init. Results reach native code
 * as Runnables posted to the GLSurfaceView thread, so init must run before anything that uses
 * mActivity, mService or the view.
 */
package com.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InappPurchase {
    /**
     * Codes found under RESPONSE_CODE in the service's reply bundles. Several methods below
     * compare against the literal values 0, 1 and 7 rather than these names.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Request code passed to startIntentSenderForResult; onActivityResult ignores any result whose
     * request code is not 1001.
     */
    public static final int BUY_REQUEST_CODE = 1001;
    /**
     * Four pieces of the base64 public key. init concatenates them, so they must be assigned
     * before init runs, and later changes do not reach an instance that has already been
     * initialized.
     */
    public static String CODE_1 = "";
    public static String CODE_2 = "";
    public static String CODE_3 = "";
    public static String CODE_4 = "";
    /**
     * Calls to the service pass the literal 3 as the API version instead of this constant.
     */
    public static final int IAP_VERSION = 3;
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Codes sent to native code: purchaseFailedCallback receives 1 or 2, and restorePurchases
     * reuses 0 for success.
     */
    private static final int PURCHASE_CANCELLED_BY_USER = 1;
    private static final int PURCHASE_FAILED = 2;
    private static final int PURCHASE_SUCCESS = 0;
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Created on the first getInstance call; onDestroy unbinds the connection held by this shared
     * instance.
     */
    private static InappPurchase _instance = null;
    /**
     * Only purchaseFailedJavaCB checks this flag before calling into native code; the other
     * callbacks ignore it.
     */
    private static volatile boolean sNativeInitialized = false;
    private GLSurfaceView mGLSurfaceView;
    private IInAppBillingService mService;
    private final boolean mDebugMode = false;
    private String BASE_64_ENCODED_PUBLIC_KEY = "";
    /**
     * Registered products, kept in addProduct order. Reads scan linearly and return the first
     * entry whose id matches, while the setters update every entry with that id.
     */
    private ArrayList<ProductInfo> mProductInfos = new ArrayList<>();
    private ServiceConnection mServiceConn = null;
    private Activity mActivity = null;
    private String mPackageName = "";
    /**
     * Set once a buy intent has been launched; if it is still set in onDestroy, a cancellation is
     * reported.
     */
    private boolean mIsStartPurchase = false;
    /**
     * Volatile because the service-connection worker thread writes it and the request threads poll
     * it.
     */
    private volatile boolean isIAPSupported = false;
    /**
     * Set by startPurchase only when empty, so an earlier pending id is kept. onActivityResult
     * uses it for the already-owned reply and clears it after reporting completion.
     */
    private String lastPurchasedItemId = "";
    /**
     * Only Consumable entries are consumed automatically, and only Subscription entries are
     * queried under the "subs" type; every other type is queried as "inapp".
     */
    public final int ProductType_NonConsumable = 0;
    public final int ProductType_Consumable = 1;
    public final int ProductType_Subscription = 2;

    /**
     * Each native callback below is invoked only from Runnables passed to runOnGLThread, so they
     * all run on the GLSurfaceView render thread.
     */
    public native void purchaseCompleteCallback(String str);

    public native void purchaseFailedCallback(int i);

    public native void requestProductPricesCompleteCallback();

    public native void requestProductPurchasesCompleteCallback(boolean z);

    public native void restoreCompleteCallback(String[] strArr, int i);

    /**
     * mPrice stays null until setProductPrice matches the id. mPurchaseTime holds seconds, and 0
     * means no purchase has been recorded.
     */
    private class ProductInfo {
        public String mID;
        public String mPrice;
        public int mType;
        public long mPurchaseTime = 0;

        public ProductInfo(String _id, int _type) {
            this.mID = _id;
            this.mType = _type;
        }
    }

    public InappPurchase() {
    }

    /**
     * The body is empty, so every _log call only builds its message string and nothing is written.
     */
    private void _log(String msg) {
    }

    /**
     * Decodes the base64 text with default flags and builds an X.509 RSA public key. Any failure,
     * such as bad base64 or an invalid key, is logged and returns null.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        PublicKey key = null;
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
            return key;
        } catch (Exception e) {
            Log.i("Game", "generatePublicKey - excep: " + e.toString());
            return key;
        }
    }

    public static InappPurchase getInstance() {
        if (_instance == null) {
            _instance = new InappPurchase();
        }
        return _instance;
    }

    /**
     * A missing RESPONSE_CODE counts as 0 (OK). Integer or Long values are narrowed to int, and
     * any other type yields -999, which matches no code handled here.
     */
    private int getResponseCodeFromBundle(Bundle extras) {
        Object obj = extras.get(RESPONSE_CODE);
        int responseCode = 0;
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Integer) {
            responseCode = ((Integer) obj).intValue();
        } else if (obj instanceof Long) {
            responseCode = (int) ((Long) obj).longValue();
        } else {
            return -999;
        }
        return responseCode;
    }

    /**
     * Same decoding as getResponseCodeFromBundle, except that the intent must carry extras:
     * getExtras() is dereferenced without a null check.
     */
    private int getResponseCodeFromIntent(Intent intent) {
        Object obj = intent.getExtras().get(RESPONSE_CODE);
        int responseCode = 0;
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Integer) {
            responseCode = ((Integer) obj).intValue();
        } else if (obj instanceof Long) {
            responseCode = (int) ((Long) obj).longValue();
        } else {
            return -999;
        }
        return responseCode;
    }

    /**
     * Unlike purchaseFailedJavaCB, this posts code 1 without checking sNativeInitialized.
     */
    private void purchaseCanceledJavaCB() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InappPurchase.this.purchaseFailedCallback(PURCHASE_CANCELLED_BY_USER);
            }
        });
    }

    private void purchaseCompleteJavaCB(final String itemId) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InappPurchase.this.purchaseCompleteCallback(itemId);
            }
        });
    }

    /**
     * The flag is read when the Runnable runs on the GL thread, so a failure posted before
     * setNativeInit is dropped.
     */
    private void purchaseFailedJavaCB() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (InappPurchase.sNativeInitialized) {
                    InappPurchase.this.purchaseFailedCallback(PURCHASE_FAILED);
                }
            }
        });
    }

    private void restoreCompleteJavaCB(final String[] products, final int status) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InappPurchase.this.restoreCompleteCallback(products, status);
            }
        });
    }

    /**
     * Checks a SHA1withRSA signature over signedData encoded with the platform default charset,
     * with the signature given in base64. Any exception returns false, including a null key from
     * generatePublicKey, on which initVerify throws.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        boolean verify = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature, 0))) {
                verify = true;
            }
        } catch (Exception e) {
            Log.i("Game", "verify - excep: " + e.toString());
        }
        return verify;
    }

    /**
     * Appends without checking for an existing id, so duplicates are possible; lookups then read
     * the first match.
     */
    public void addProduct(String productID, int productType) {
        synchronized (this.mProductInfos) {
            this.mProductInfos.add(new ProductInfo(productID, productType));
        }
    }

    /**
     * Resets every recorded time to 0 so that requestProductPurchases rebuilds ownership only from
     * the current query.
     */
    public void clearPurchaseTimes() {
        synchronized (this.mProductInfos) {
            for (int i = 0; i < this.mProductInfos.size(); i++) {
                ProductInfo info = this.mProductInfos.get(i);
                info.mPurchaseTime = 0L;
            }
        }
    }

    /**
     * Blocking binder call on the caller's thread. It returns true only when the service answers
     * 0; exceptions are logged and yield false.
     */
    public boolean consumePurchase(String purchaseToken, String _itemId) {
        boolean res = false;
        try {
            int response = this.mService.consumePurchase(3, this.mPackageName, purchaseToken);
            _log("consumePurchase was - " + _itemId + " resp: " + response);
            if (response == 0) {
                _log("consumePurchase was ok@1 - " + _itemId);
                res = true;
            }
        } catch (Exception e) {
            _log("consumePurchase exception: " + e.toString());
        }
        if (!res) {
            _log("consumePurchase failed");
        }
        return res;
    }

    /**
     * Runs the consume on a new thread and discards its result, so a failed consume is only
     * logged.
     */
    public void consumePurchaseInBackground(final String purchaseToken, final String _itemId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InappPurchase.this.consumePurchase(purchaseToken, _itemId);
            }
        }).start();
    }

    /**
     * Pages through "subs" purchases, following the continuation token until it is null, and
     * records each purchaseTime converted from milliseconds to seconds (5500 becomes 5). It
     * returns false on the first non-OK page or on any exception, but times already set from
     * earlier pages stay in place.
     */
    public boolean getActiveSubscriptions() {
        boolean res = false;
        String continuationToken = null;
        try {
            do {
                Bundle ownedItems = this.mService.getPurchases(3, this.mPackageName, "subs", continuationToken);
                int response = getResponseCodeFromBundle(ownedItems);
                _log("getActiveSubscriptions: resp: " + response);
                if (response != 0) {
                    return res;
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                _log("getActiveSubscriptions - items: " + purchaseDataList.size());
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject o = new JSONObject(purchaseData);
                    if (o != null) {
                        String productId = o.getString("productId");
                        _log("active subscription: " + productId);
                        setPurchaseTime(productId, o.getLong("purchaseTime") / 1000);
                    }
                }
            } while (continuationToken != null);
            return true;
        } catch (Exception e) {
            _log("getActiveSubscriptions - " + e.toString());
            return res;
        }
    }

    /**
     * Returns the price of the first entry whose id matches. That price is null until
     * requestProductPrices has filled it, and an unknown id gives "".
     */
    public String getProductPrice(String productID) {
        synchronized (this.mProductInfos) {
            for (int i = 0; i < this.mProductInfos.size(); i++) {
                ProductInfo info = this.mProductInfos.get(i);
                if (info.mID.equals(productID)) {
                    _log(productID + " price: " + info.mPrice);
                    return info.mPrice;
                }
            }
            _log("getProductPrice: product not found" + productID);
            return "";
        }
    }

    /**
     * Returns seconds from the first matching entry, or 0 when the id is unknown or no purchase
     * has been recorded.
     */
    public long getProductPurchaseTime(String productID) {
        _log("getProductPurchaseTime " + productID);
        synchronized (this.mProductInfos) {
            for (int i = 0; i < this.mProductInfos.size(); i++) {
                ProductInfo info = this.mProductInfos.get(i);
                if (info.mID.equals(productID)) {
                    _log(productID + " purchaseTime: " + info.mPurchaseTime);
                    return info.mPurchaseTime;
                }
            }
            return 0L;
        }
    }

    /**
     * Pages through "inapp" purchases. Consumable items are consumed synchronously and are left
     * out of purchasedItems; other ids are added when the list is non-null. A purchase time is
     * recorded for every item, including consumed ones. The method returns true only when every
     * page answered OK and every consume succeeded. On failure, the list keeps any ids added
     * before it.
     */
    public boolean getPurchasedItems(ArrayList<String> purchasedItems) {
        boolean res = false;
        try {
            if (purchasedItems != null) {
                purchasedItems.clear();
            }
            String continuationToken = null;
            // Failure flag built by OR-ing in 1 for each failed consume: consume results true,
            // false, true give 0|1|0 = 1, so the method returns false.
            int consumalbeSuccess = 0;
            do {
                Bundle ownedItems = this.mService.getPurchases(3, this.mPackageName, "inapp", continuationToken);
                if (getResponseCodeFromBundle(ownedItems) != 0) {
                    return false;
                }
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject o = new JSONObject(purchaseData);
                    if (o != null) {
                        String productId = o.getString("productId");
                        if (isConsumableProduct(productId)) {
                            String purchaseToken = o.getString("purchaseToken");
                            consumalbeSuccess |= !consumePurchase(purchaseToken, productId) ? 1 : 0;
                        } else if (purchasedItems != null) {
                            purchasedItems.add(productId);
                        }
                        long purchaseTime = o.getLong("purchaseTime") / 1000;
                        // Zero means "not purchased" in ProductInfo, so a time under one second is
                        // raised to 1. For example, 400 ms becomes 0 and then 1, and the item
                        // still reads as purchased.
                        if (purchaseTime == 0) {
                            purchaseTime = 1;
                        }
                        setPurchaseTime(productId, purchaseTime);
                    }
                }
            } while (continuationToken != null);
            if (consumalbeSuccess == 0) {
                res = true;
            }
            return res;
        } catch (Exception e) {
            _log("getPurchasedItems - " + e.toString());
            return false;
        }
    }

    /**
     * Null until init has run.
     */
    public ServiceConnection getServiceConnection() {
        return this.mServiceConn;
    }

    /**
     * CODE_1..CODE_4 must be set first. After binding, onServiceConnected checks billing support
     * on a new thread, so isIAPSupported becomes true some time after the connection; the request
     * methods poll for it.
     */
    public void init(Activity _activity, GLSurfaceView _glView, String packageName) {
        // the public key is supplied in four parts
        this.BASE_64_ENCODED_PUBLIC_KEY = String.valueOf(CODE_1) + CODE_2 + CODE_3 + CODE_4;
        this.mActivity = _activity;
        this.mGLSurfaceView = _glView;
        this.mPackageName = packageName;
        _log("init IAPBilling...");
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls on mService throw until the service reconnects and
                // onServiceConnected sets it again.
                InappPurchase.this.mService = null;
                InappPurchase.this.isIAPSupported = false;
                InappPurchase.this._log("IAPBilling is not supported: 3");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                InappPurchase.this.mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only a 0 reply marks billing as supported. An exception leaves
                                // the flag at its previous value.
                                InappPurchase.this.isIAPSupported = InappPurchase.this.mService.isBillingSupported(3, InappPurchase.this.mPackageName, "inapp") == 0;
                                InappPurchase.this._log("IAPBilling is supported: 3");
                            } catch (Exception e) {
                                InappPurchase.this._log("onServiceConnected exception: " + e);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    InappPurchase.this._log("onServiceConnected exception: " + e);
                }
            }
        };
        // The explicit package limits the lookup to the store's billing service. If nothing
        // resolves, the method returns before binding, isIAPSupported stays false, and each
        // request thread waits its full 20 seconds and then gives up.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = this.mActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices == null || intentServices.isEmpty()) {
            this.isIAPSupported = false;
            _log("IAPBilling is not supported (no service available to handle that Intent): 3");
            return;
        }
        // A flag value of 1 is Context.BIND_AUTO_CREATE.
        this.mActivity.bindService(serviceIntent, this.mServiceConn, 1);
    }

    /**
     * Checks "inapp" purchases and then "subs" purchases, following continuation tokens. A non-OK
     * page ends the scan for that type only. The method returns true on the first matching
     * productId, where a missing productId reads as "". An exception returns false.
     */
    private boolean isItemOwned(String itemId) {
        try {
            String[] types = {"inapp", "subs"};
            for (String type : types) {
                String continuationToken = null;
                do {
                    Bundle ownedItems = this.mService.getPurchases(3, this.mPackageName, type, continuationToken);
                    if (getResponseCodeFromBundle(ownedItems) != 0) {
                        break;
                    }
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    if (purchaseDataList != null) {
                        for (String purchaseData : purchaseDataList) {
                            if (itemId.equals(new JSONObject(purchaseData).optString("productId"))) {
                                return true;
                            }
                        }
                    }
                } while (continuationToken != null);
            }
        } catch (Exception e) {
            _log("isItemOwned - " + e.toString());
        }
        return false;
    }

    /**
     * Uses the type of the first matching entry. An unregistered id counts as non-consumable, so
     * it is never consumed automatically.
     */
    public boolean isConsumableProduct(String productID) {
        synchronized (this.mProductInfos) {
            for (int i = 0; i < this.mProductInfos.size(); i++) {
                ProductInfo info = this.mProductInfos.get(i);
                if (info.mID.equals(productID)) {
                    return info.mType == ProductType_Consumable;
                }
            }
            return false;
        }
    }

    public boolean isGoogleIAPEnabled() {
        return this.isIAPSupported;
    }

    /**
     * The Activity must forward its results here. A null intent, an exception, an unverified
     * purchase and other non-cancel results all end with a failure report.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (data == null) {
                purchaseFailedJavaCB();
                return;
            }
            _log("onActivityResult@1 - " + resultCode);
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            _log("onActivityResult@2 - " + responseCode + " " + purchaseData + " " + dataSignature);
            // Reply 7 means the item is already owned. Completion is reported for the id
            // remembered by startPurchase, but only after a fresh query confirms ownership.
            if (responseCode == 7) {
                if (this.lastPurchasedItemId != null && !this.lastPurchasedItemId.isEmpty() && isItemOwned(this.lastPurchasedItemId)) {
                    purchaseCompleteJavaCB(this.lastPurchasedItemId);
                    this.lastPurchasedItemId = "";
                }
            } else if (resultCode == -1) {
                try {
                    JSONObject o = new JSONObject(purchaseData);
                    if (o != null) {
                        String receivedProductId = o.getString("productId");
                        // Completion is reported only when the signature verifies against the key
                        // built in init. A consumable item is then consumed on a background
                        // thread.
                        boolean verified = verify(generatePublicKey(this.BASE_64_ENCODED_PUBLIC_KEY), purchaseData, dataSignature);
                        _log("try to purchase - " + verified + " " + receivedProductId);
                        if (verified) {
                            purchaseCompleteJavaCB(receivedProductId);
                            if (isConsumableProduct(receivedProductId)) {
                                String purchaseToken = o.getString("purchaseToken");
                                consumePurchaseInBackground(purchaseToken, receivedProductId);
                                return;
                            }
                            return;
                        }
                        // When verification fails, a consumable item is still consumed, and
                        // control falls through to the failure report below.
                        String receivedProductId2 = o.getString("productId");
                        if (isConsumableProduct(receivedProductId2)) {
                            String purchaseToken2 = o.getString("purchaseToken");
                            consumePurchaseInBackground(purchaseToken2, receivedProductId2);
                        }
                    }
                } catch (Exception e) {
                    _log("purchase failed - " + e.toString());
                    purchaseFailedJavaCB();
                    return;
                }
            } else {
                _log("purchase failed - " + resultCode);
                // A resultCode of 0 is Activity.RESULT_CANCELED. Together with reply 1 (user
                // canceled), it is reported as a cancellation instead of a failure.
                if (resultCode == 0 && responseCode == 1) {
                    purchaseCanceledJavaCB();
                    return;
                }
            }
            // Every path that did not return above reaches this failure report.
            if (0 == 0) {
                purchaseFailedJavaCB();
            }
        }
    }

    /**
     * If init found no billing service, the connection was created but never bound, so
     * unbindService throws IllegalArgumentException; the empty catch absorbs this and any other
     * exception.
     */
    public void onDestroy() {
        _log("onDestroy()");
        try {
            if (this.mIsStartPurchase) {
                purchaseCanceledJavaCB();
            }
            this.mIsStartPurchase = false;
            if (getInstance().getServiceConnection() != null && this.mActivity != null) {
                this.mActivity.unbindService(getInstance().getServiceConnection());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A worker thread waits up to 20 one-second sleeps for billing support. It then queries
     * subscription ids as "subs" and all other ids as "inapp", and stores the returned prices. A
     * batch with a non-OK reply is logged and skipped. If support never arrives or an exception
     * occurs, no completion callback is sent.
     */
    public void requestProductPrices() {
        _log("requestProductPrices java...");
        // The snapshot is taken on the calling thread, so products added after this call are not
        // queried in this run.
        final ProductInfo[] _products = this.mProductInfos.toArray(new ProductInfo[this.mProductInfos.size()]);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int timeoutTime = 0; timeoutTime < 20 && !InappPurchase.this.isIAPSupported; timeoutTime++) {
                        InappPurchase.this._log("requestProductData java waiting...");
                        Thread.sleep(1000L);
                    }
                    if (InappPurchase.this.isIAPSupported) {
                        ArrayList<String> inappItemIds = new ArrayList<>();
                        ArrayList<String> subItemIds = new ArrayList<>();
                        for (int j = 0; j < _products.length; j++) {
                            if (_products[j].mType == ProductType_Subscription) {
                                subItemIds.add(_products[j].mID);
                            } else {
                                inappItemIds.add(_products[j].mID);
                            }
                        }
                        int i = 0;
                        while (true) {
                            // Pass 0 handles the "inapp" ids and pass 1 handles the "subs" ids.
                            if (i >= 2) {
                                break;
                            }
                            ArrayList<String> _itemIds = i == 0 ? inappItemIds : subItemIds;
                            int dataCnt = 0;
                            // query in batches of at most 20 ids
                            while (dataCnt < _itemIds.size()) {
                                // With 45 ids the batches hold 20 (45 > 20), 20 (25 > 20) and then
                                // 5.
                                int queryCount = _itemIds.size() - dataCnt > 20 ? 20 : _itemIds.size() - dataCnt;
                                ArrayList<String> requestItemIds = new ArrayList<>();
                                for (int j2 = 0; j2 < queryCount; j2++) {
                                    requestItemIds.add(_itemIds.get(dataCnt + j2));
                                    InappPurchase.this._log("query product id:" + requestItemIds.get(j2));
                                }
                                dataCnt += queryCount;
                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", requestItemIds);
                                Bundle skuDetails = InappPurchase.this.mService.getSkuDetails(3, InappPurchase.this.mPackageName, i == 0 ? "inapp" : "subs", querySkus);
                                int response = InappPurchase.this.getResponseCodeFromBundle(skuDetails);
                                if (response == 0) {
                                    for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
                                        JSONObject o = new JSONObject(details);
                                        if (o != null) {
                                            String itemId = o.getString("productId");
                                            String itemPrice = o.getString("price");
                                            InappPurchase.this._log("itemId: " + itemId + " " + itemPrice);
                                            // Returned ids that were never registered match no
                                            // entry and are ignored.
                                            InappPurchase.this.setProductPrice(itemId, itemPrice);
                                        }
                                    }
                                } else {
                                    InappPurchase.this._log("getSkuDetails response error:" + response);
                                }
                            }
                            i++;
                        }
                        // Posted once both passes are finished, even if some batches failed.
                        InappPurchase.this.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                InappPurchase.this.requestProductPricesCompleteCallback();
                            }
                        });
                        return;
                    }
                    InappPurchase.this._log("Error: IAP is not supported");
                } catch (Exception e) {
                    InappPurchase.this._log("getSkuDetails exception:" + e);
                }
            }
        }).start();
    }

    /**
     * After waiting for billing support in the same way as requestProductPrices, this clears all
     * purchase times and queries in-app purchases (which also consumes pending consumables) and
     * then subscriptions. Both queries run even if the first fails, and the callback reports true
     * only if both succeed. A timeout or an exception sends no callback.
     */
    public void requestProductPurchases() {
        _log("requestProductPurchases java...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int timeoutTime = 0; timeoutTime < 20 && !InappPurchase.this.isIAPSupported; timeoutTime++) {
                        InappPurchase.this._log("requestProductData java waiting...");
                        Thread.sleep(1000L);
                    }
                    if (InappPurchase.this.isIAPSupported) {
                        InappPurchase.this.clearPurchaseTimes();
                        boolean res = InappPurchase.this.getPurchasedItems(null);
                        boolean activeSubs = InappPurchase.this.getActiveSubscriptions();
                        final boolean success = res && activeSubs;
                        InappPurchase.this.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                InappPurchase.this.requestProductPurchasesCompleteCallback(success);
                            }
                        });
                        return;
                    }
                    InappPurchase.this._log("Error: IAP is not supported");
                } catch (Exception e) {
                    InappPurchase.this._log("getSkuDetails exception:" + e);
                }
            }
        }).start();
    }

    /**
     * Runs the owned-items query on the UI thread. Status is 1 when the query fails, 0 when
     * non-consumable ids were found, and 2 when the query succeeded but found none. Consumables
     * are consumed during the query and never appear in the array. After a failed query the array
     * may still hold ids gathered before the failure.
     */
    public void restorePurchases() {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    ArrayList<String> purchasedItemIds = new ArrayList<>();
                    boolean queryOk = InappPurchase.this.getPurchasedItems(purchasedItemIds);
                    if (!queryOk) {
                        status = 1;
                    } else if (!queryOk || purchasedItemIds.size() != 0) {
                        status = InappPurchase.PURCHASE_SUCCESS;
                    } else {
                        status = 2;
                    }
                    InappPurchase.this.restoreCompleteJavaCB(purchasedItemIds.toArray(new String[purchasedItemIds.size()]), status);
                } catch (Exception excp) {
                    InappPurchase.this._log("restore - excp: " + excp.toString());
                    InappPurchase.this.purchaseFailedJavaCB();
                }
            }
        });
    }

    /**
     * Before init sets the view, mGLSurfaceView is null and the Runnable is dropped without
     * running.
     */
    public void runOnGLThread(Runnable r) {
        if (this.mGLSurfaceView != null) {
            this.mGLSurfaceView.queueEvent(r);
        }
    }

    /**
     * Allows failure reports from purchaseFailedJavaCB. No other path reads this flag.
     */
    public void setNativeInit() {
        sNativeInitialized = true;
        _log("setNativeInit");
    }

    /**
     * Every entry with this id receives the price.
     */
    public void setProductPrice(String productID, String price) {
        synchronized (this.mProductInfos) {
            for (int i = 0; i < this.mProductInfos.size(); i++) {
                ProductInfo info = this.mProductInfos.get(i);
                if (info.mID.equals(productID)) {
                    info.mPrice = price;
                }
            }
        }
    }

    /**
     * The time is in seconds, and every entry with this id receives it.
     */
    public void setPurchaseTime(String productID, long purchaseTime) {
        synchronized (this.mProductInfos) {
            for (int i = 0; i < this.mProductInfos.size(); i++) {
                ProductInfo info = this.mProductInfos.get(i);
                if (info.mID.equals(productID)) {
                    info.mPurchaseTime = purchaseTime;
                }
            }
        }
    }

    /**
     * On the UI thread, this first refreshes owned items (consuming pending consumables) and
     * reports failure if that fails. It then requests a buy intent for _itemId of type _type with
     * an empty developer payload. A 0 reply launches the purchase screen, whose result arrives in
     * onActivityResult under request code 1001. Reply 7 reports completion at once, and any other
     * reply reports failure.
     */
    public void startPurchase(final String _itemId, final String _type) {
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!InappPurchase.this.getPurchasedItems(null)) {
                        InappPurchase.this.purchaseFailedJavaCB();
                        return;
                    }
                    Bundle buyIntentBundle = InappPurchase.this.mService.getBuyIntent(3, InappPurchase.this.mPackageName, _itemId, _type, "");
                    int response = InappPurchase.this.getResponseCodeFromBundle(buyIntentBundle);
                    InappPurchase.this._log("startPurchase@1 - " + _itemId + " " + response);
                    if (InappPurchase.this.lastPurchasedItemId.isEmpty()) {
                        InappPurchase.this.lastPurchasedItemId = _itemId;
                    }
                    if (response == 0) {
                        InappPurchase.this.mIsStartPurchase = true;
                        InappPurchase.this._log("startPurchase@2 - " + _itemId);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                        InappPurchase.this._log("startPurchase@3 - " + _itemId + " " + (pendingIntent == null ? "true" : "false"));
                        InappPurchase.this.mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
                        InappPurchase.this._log("startPurchase@4 - " + _itemId);
                        return;
                    }
                    switch (response) {
                        case 7:
                            InappPurchase.this._log("startPurchase@1 - " + _itemId + " already owned");
                            InappPurchase.this.purchaseCompleteJavaCB(_itemId);
                            return;
                        default:
                            InappPurchase.this.purchaseFailedJavaCB();
                            return;
                    }
                } catch (Exception e) {
                    InappPurchase.this._log("startPurchase - excep: " + e.toString());
                    InappPurchase.this.purchaseFailedJavaCB();
                }
            }
        });
    }
}
