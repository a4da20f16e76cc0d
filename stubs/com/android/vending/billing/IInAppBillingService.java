/*
 * Suplente: la interfaz del servicio de facturacion (in-app billing) de Google Play, que no se
 * reconstruye aqui; solo lo que llama IabHelper. Su unica implementacion es
 * ServicioFacturacionLocal, al lado.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE y, si es 0, BUY_INTENT: el PendingIntent de la pantalla de compra. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /** RESPONSE_CODE y las listas INAPP_PURCHASE_DATA_LIST e INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** El servicio detras del IBinder enlazado; null si no hay ninguno. */
    static IInAppBillingService asInterface(IBinder binder) {
        return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
    }
}
