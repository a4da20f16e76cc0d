package ixsaza.airenidraj.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Una compra leida de los datos JSON que da el servicio de facturacion.
 */
public class Purchase {

    private final String sku;
    private final String token;

    public Purchase(String datosJson) throws JSONException {
        JSONObject datos = new JSONObject(datosJson);
        sku = datos.getString("productId");
        token = datos.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
