/*
 * Suplente del servicio de facturacion de Google Play, que no se reconstruye: un Binder local que
 * responde sin pagos. Admite la facturacion, no tiene nada comprado, y su intent de compra abre la
 * pantalla de compra de Play, que aqui no esta. No firma nada; solo la llamada de una prueba a
 * agregarCompra pone una compra (datos y firma dados por la prueba).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ServicioFacturacionLocal extends Binder implements IInAppBillingService {

    private final Context contexto;
    private final ArrayList<String> datos = new ArrayList<>();
    private final ArrayList<String> firmas = new ArrayList<>();

    public ServicioFacturacionLocal(Context contexto) {
        this.contexto = contexto;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public synchronized void agregarCompra(String datosCompra, String firma) {
        datos.add(datosCompra);
        firmas.add(firma);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent compra = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        Bundle respuesta = new Bundle();
        respuesta.putInt("RESPONSE_CODE", 0);
        respuesta.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(contexto, 0, compra, PendingIntent.FLAG_IMMUTABLE));
        return respuesta;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type) {
        Bundle respuesta = new Bundle();
        respuesta.putInt("RESPONSE_CODE", 0);
        respuesta.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(datos));
        respuesta.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(firmas));
        return respuesta;
    }

    /** 0 si la compra con ese token se consume; 8 (no comprado) si no hay ninguna. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < datos.size(); i++) {
            try {
                if (new JSONObject(datos.get(i)).getString("purchaseToken").equals(purchaseToken)) {
                    datos.remove(i);
                    firmas.remove(i);
                    return 0;
                }
            } catch (JSONException e) {
                // Datos sin token: no es la compra buscada.
            }
        }
        return 8;
    }
}
