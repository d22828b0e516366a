/*
 * Stand-in for the Play Store's in-app billing service (AIDL interface
 * com.android.vending.billing.IInAppBillingService, version 3), which no registry serves. The
 * store is not on this device, so the service answers "unpaid": nothing is owned, and a purchase
 * is refused with no purchase screen.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	/** Result codes of the billing API. */
	int BILLING_RESPONSE_RESULT_OK = 0;
	int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * The service behind a binder: the binder itself when it is one, else the stand-in.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder instanceof IInAppBillingService) {
				return (IInAppBillingService) binder;
			}
			return new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** The store answers as for a user who has paid for nothing. */
		static class Unpaid extends Stub {

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				Bundle bundle = new Bundle();
				// No BUY_INTENT: the purchase can't be made here.
				bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// Nothing owned.
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
