// Stand-in for the Play Store's in-app billing v3 AIDL interface
// (com.android.vending.billing.IInAppBillingService), reduced to the calls
// InappPurchase makes. The binder is in-process only: no parceling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Billing v3 service as seen by the app. */
public interface IInAppBillingService extends IInterface {

    /** Returns 0 (BILLING_RESPONSE_RESULT_OK) when the given item type is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details of the products named under "ITEM_ID_LIST" in skusBundle. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** A bundle holding RESPONSE_CODE and, when OK, a "BUY_INTENT" PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** The items of the given type that the user owns. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Consumes an owned item; returns a response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /** Local binder carrying an implementation of the interface. */
    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind an in-process binder, or null. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
