package ixsaza.airenidraj.utils;

import java.util.HashMap;

/**
 * Las compras propias, ya verificadas, por producto.
 */
public class Inventory {

    private final HashMap<String, Purchase> compras = new HashMap<>();

    void addPurchase(Purchase compra) {
        compras.put(compra.getSku(), compra);
    }

    /** La compra del producto, o null si no se tiene. */
    public Purchase getPurchase(String sku) {
        return compras.get(sku);
    }
}
