package ixsaza.airenidraj.utils;

/**
 * Resultado de una operacion de facturacion: la respuesta del servicio (0 es exito) y un mensaje.
 */
public class IabResult {

    private final int respuesta;
    private final String mensaje;

    public IabResult(int respuesta, String mensaje) {
        this.respuesta = respuesta;
        this.mensaje = mensaje;
    }

    public boolean isSuccess() {
        return respuesta == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mensaje + " (respuesta " + respuesta + ")";
    }
}
