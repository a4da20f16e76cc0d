package ixsaza.airenidraj.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Facturacion dentro de la app con el servicio de Google Play: configuracion, compra, inventario y
 * consumo. Una operacion a la vez; una compra cuya firma no se verifica con la clave publica no
 * cuenta.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int CANCELADO = 1;
    static final int NO_DISPONIBLE = 3;
    static final int ERROR = 6;
    static final int FIRMA_NO_VERIFICADA = -1003;

    private static final int API = 3;
    private static final String INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone;
    private boolean mAsyncInProgress;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Se enlaza al servicio de facturacion y avisa si admite compras dentro de la app; sin
     * servicio que responda, avisa un fallo.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.asInterface(service);
                int respuesta = NO_DISPONIBLE;
                try {
                    if (mService != null) {
                        respuesta = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
                    }
                } catch (RemoteException e) {
                    respuesta = ERROR;
                }
                mSetupDone = respuesta == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(respuesta,
                        mSetupDone ? "Facturacion lista" : "Facturacion no disponible"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(NO_DISPONIBLE, "Sin servicio de facturacion"));
        }
    }

    /**
     * Abre la pantalla de compra del producto; su respuesta llega por handleActivityResult.
     *
     * @throws IllegalStateException si no esta configurado o hay otra operacion en curso
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        flagStartAsync();
        int respuesta;
        try {
            Bundle compra = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, extraData);
            respuesta = compra.getInt(RESPONSE_CODE);
            if (respuesta == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pantalla = compra.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pantalla.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            respuesta = ERROR;
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(respuesta, "No se pudo comprar " + sku), null);
    }

    /**
     * Toma la respuesta de la pantalla de compra; false si el codigo no es el de la compra en curso.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        int respuesta = data == null ? ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String datos = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase compra = null;
        IabResult resultado;
        if (resultCode == Activity.RESULT_CANCELED) {
            resultado = new IabResult(CANCELADO, "Compra cancelada");
        } else if (resultCode != Activity.RESULT_OK || respuesta != BILLING_RESPONSE_RESULT_OK || datos == null) {
            resultado = new IabResult(respuesta == BILLING_RESPONSE_RESULT_OK ? ERROR : respuesta, "Error en la compra");
        } else {
            compra = verificada(datos, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            resultado = compra == null ? new IabResult(FIRMA_NO_VERIFICADA, "La firma de la compra no se verifica")
                    : new IabResult(BILLING_RESPONSE_RESULT_OK, "Compra hecha");
        }
        listener.onIabPurchaseFinished(resultado, compra);
        return true;
    }

    /**
     * Lee fuera del hilo de la interfaz las compras propias que se verifican; avisa en el hilo de
     * la interfaz.
     *
     * @throws IllegalStateException si no esta configurado o hay otra operacion en curso
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync();
        final IInAppBillingService servicio = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventario = new Inventory();
                int respuesta;
                try {
                    Bundle propias = servicio.getPurchases(API, mContext.getPackageName(), INAPP);
                    respuesta = propias.getInt(RESPONSE_CODE);
                    ArrayList<String> datos = propias.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> firmas = propias.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; respuesta == BILLING_RESPONSE_RESULT_OK && i < datos.size(); i++) {
                        Purchase compra = verificada(datos.get(i), firmas.get(i));
                        if (compra != null) inventario.addPurchase(compra);
                    }
                } catch (RemoteException e) {
                    respuesta = ERROR;
                }
                final IabResult resultado = new IabResult(respuesta, "Inventario");
                avisar(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(resultado, inventario);
                    }
                });
            }
        }).start();
    }

    /**
     * Consume la compra por su token fuera del hilo de la interfaz; avisa en el hilo de la
     * interfaz.
     *
     * @throws IllegalStateException si no esta configurado o hay otra operacion en curso
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync();
        final IInAppBillingService servicio = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int respuesta;
                try {
                    respuesta = servicio.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    respuesta = ERROR;
                }
                final IabResult resultado = new IabResult(respuesta, "Consumo de " + purchase.getSku());
                avisar(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, resultado);
                    }
                });
            }
        }).start();
    }

    /** Da por terminada la operacion en curso y luego avisa, en el hilo de la interfaz. */
    private void avisar(final Runnable aviso) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                aviso.run();
            }
        });
    }

    /** La compra, si su firma (SHA1withRSA) se verifica con la clave publica; si no, null. */
    private Purchase verificada(String datos, String firma) {
        try {
            Signature verificador = Signature.getInstance("SHA1withRSA");
            verificador.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            verificador.update(datos.getBytes());
            return verificador.verify(Base64.decode(firma, Base64.DEFAULT)) ? new Purchase(datos) : null;
        } catch (Exception e) {
            // Una clave o firma que no se lee no verifica nada.
            return null;
        }
    }

    private void flagStartAsync() {
        if (!mSetupDone) throw new IllegalStateException("IabHelper no esta configurado");
        if (mAsyncInProgress) throw new IllegalStateException("Otra operacion de facturacion esta en curso");
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /** Se desenlaza del servicio; despues no esta configurado. */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }
}
