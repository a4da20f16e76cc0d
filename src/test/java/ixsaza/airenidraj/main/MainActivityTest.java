/*
 * Robolectric tests of MainActivity covering the loading dialog, the gallery and its image
 * fallbacks, the circle indicator, and the billing dialog with its setup, purchase, restart and
 * close paths. The static helpers are shared with Inicio: esperar polls a condition while pumping
 * the main looper, and cargada waits for the first image. Billing progress is read from log
 * entries under "InAppBilling" and "NO 50", and the binder's purchase list shows whether anything
 * was consumed.
 */
package ixsaza.airenidraj.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.ServicioFacturacionLocal;
import com.nostra13.universalimageloader.core.ImageLoader;

import ixsaza.airenidraj.R;
import ixsaza.airenidraj.galery.CirclePageIndicator;
import ixsaza.airenidraj.utils.IabHelper;
import ixsaza.airenidraj.utils.IabResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * This is the toast the tests expect when a payment or restart button is tapped right after
     * the dialog opens, before billing setup has finished.
     */
    static final String REINTENTAR = "Favor de intantarlo de nuevo.";
    // Una compra de $50 con una firma que no es del editor
    static final String COMPRA = "{\"productId\":\"" + MainActivity.ITEM_h50 + "\",\"purchaseToken\":\"t50\"}";
    /**
     * Paired with COMPRA, this signature is expected to be rejected by IabHelper, so the purchase
     * is neither reported as a success nor consumed.
     */
    static final String FIRMA = "ZmlybWE=";

    /** Pone el suplente del servicio de facturacion donde Play lo tendria. */
    static ServicioFacturacionLocal instalarServicio() {
        Application app = RuntimeEnvironment.getApplication();
        ServicioFacturacionLocal servicio = new ServicioFacturacionLocal(app);
        // Binds to this component reach the binder; without this call setup reports failure, as
        // sinServicioDeFacturacionLaConfiguracionFalla checks. The binder is returned so that a
        // test can add purchases and read them back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), servicio);
        return servicio;
    }

    /** Abre la app como el lanzador: con el intent que el manifiesto da al paquete. */
    static MainActivity iniciar() {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
    }

    static void esperar(BooleanSupplier listo) throws InterruptedException {
        // Runs up to 300 rounds of 20 ms of looper time plus 10 ms of real sleep, and the sleep
        // lets the image loader and billing threads run. The final assert fails if the condition
        // never held.
        for (int i = 0; i < 300 && !listo.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(listo.getAsBoolean());
    }

    /** La vista de la pagina cuyo texto es ese, o null. */
    static View pagina(ViewPager pager, String texto) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View hijo = pager.getChildAt(i);
            if (((TextView) hijo.findViewById(R.id.texto)).getText().toString().equals(texto)) return hijo;
        }
        return null;
    }

    /** Espera a que la galeria muestre la imagen de la primera pagina. */
    static ViewPager cargada(final MainActivity actividad) throws InterruptedException {
        final ViewPager pager = actividad.findViewById(R.id.pagerGaleria);
        // A BitmapDrawable in the first page's ImageView is taken as a sign that the image has
        // loaded.
        esperar(() -> pager.getAdapter() != null && pagina(pager, "Paso 1") != null
                && ((ImageView) pagina(pager, "Paso 1").findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        return pager;
    }

    static int registros(String etiqueta) {
        // Counts the entries ShadowLog holds for the tag; the tests read each "NO 50" entry as one
        // finished inventory query.
        return ShadowLog.getLogsForTag(etiqueta).size();
    }

    @After
    public void cerrarCargador() {
        // The ImageLoader singleton outlives each activity, so it is destroyed here and the next
        // test can initialise it again.
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void inicioMuestraCargandoHastaQueLaGaleriaEstaLista() throws Exception {
        PausedExecutorService fondo = new PausedExecutorService();
        // Holds back AsyncTask work so the loading dialog can be seen before the gallery arrives;
        // runAll releases it.
        ShadowPausedAsyncTask.overrideExecutor(fondo);
        MainActivity actividad = iniciar();
        ProgressDialog cargando = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(cargando.isShowing());
        assertEquals("Mi casa mi jardin", shadowOf(cargando).getTitle());
        assertEquals("Cargando ...", shadowOf(cargando).getMessage());
        fondo.runAll();
        cargada(actividad);
        assertFalse(cargando.isShowing());
        assertEquals("Mi casa mi jardin", actividad.toolbar_title.getText().toString());
    }

    @Test
    public void galeriaTieneTresPaginasConImagenYTexto() throws Exception {
        ViewPager pager = cargada(iniciar());
        View primera = pagina(pager, "Paso 1");
        assertEquals(View.GONE, primera.findViewById(R.id.loading).getVisibility());
        Spanned texto = (Spanned) ((TextView) primera.findViewById(R.id.texto)).getText();
        StyleSpan[] estilos = texto.getSpans(0, texto.length(), StyleSpan.class);
        // The text carries two spans, bold and italic, in either order: BOLD (1) | ITALIC (2)
        // gives BOLD_ITALIC (3).
        assertEquals(Typeface.BOLD_ITALIC, estilos[0].getStyle() | estilos[1].getStyle());
        for (int i = 1; i < 3; i++) {
            pager.setCurrentItem(i, false);
            assertNotNull(pagina(pager, "Paso " + (i + 1)));
        }
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void imagenQueNoCargaMuestraBorrarYUrlVaciaElIcono() throws Exception {
        MainActivity actividad = iniciar();
        final ViewPager pager = cargada(actividad);
        ArrayList<HashMap<String, String>> medios = new ArrayList<>();
        // One entry is an asset path that does not exist and the other is an empty URL; each text
        // equals its URL so that pagina can find the page.
        for (String url : new String[]{"assets://no_existe.png", ""}) {
            HashMap<String, String> mapa = new HashMap<>();
            mapa.put("url_imagen", url);
            mapa.put("texto", url);
            medios.add(mapa);
        }
        pager.setAdapter(actividad.new ImagePagerAdapter(medios));
        final ImageView falla = pagina(pager, "assets://no_existe.png").findViewById(R.id.image);
        final ImageView vacia = pagina(pager, "").findViewById(R.id.image);
        esperar(() -> falla.getDrawable() != null && vacia.getDrawable() != null);
        // A failed load ends in ic_delete and an empty URL ends in ic_launcher, each checked by
        // resource id.
        assertEquals(android.R.drawable.ic_delete, shadowOf(falla.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_launcher, shadowOf(vacia.getDrawable()).getCreatedFromResId());
    }

    /** El centro, en x, del circulo relleno: el tramo mas largo de pixeles pintados a media altura. */
    static int centroMarcado(View indicador) {
        Bitmap imagen = Bitmap.createBitmap(indicador.getWidth(), indicador.getHeight(), Bitmap.Config.ARGB_8888);
        indicador.draw(new Canvas(imagen));
        int mejor = 0, centro = -1, tramo = 0;
        for (int x = 0; x < imagen.getWidth(); x++) {
            // Background pixels are 0, so a run counts painted pixels along the middle row. The
            // filled circle gives the longest run, while a ring crosses the row only for its thin
            // stroke.
            tramo = imagen.getPixel(x, imagen.getHeight() / 2) != 0 ? tramo + 1 : 0;
            if (tramo > mejor) {
                mejor = tramo;
                // Takes the midpoint of the run so far: a run of 8 ending at x = 43 gives 43 - 4 =
                // 39. If nothing is painted, the result stays -1.
                centro = x - tramo / 2;
            }
        }
        return centro;
    }

    @Test
    public void indicadorMarcaLaPaginaElegidaYAvisaAlListener() throws Exception {
        MainActivity actividad = iniciar();
        ViewPager pager = cargada(actividad);
        CirclePageIndicator indicador = actividad.findViewById(R.id.indicatorGaleria);
        int mitad = indicador.getWidth() / 2;
        // The first of three centers sits 3 radii (12 dp) left of the middle, beyond the 10 px
        // margin.
        assertTrue(centroMarcado(indicador) < mitad - 10);
        pager.setCurrentItem(1, false);
        assertEquals(1, actividad.listener.getCurrentPage());
        // Page 1 is the middle circle, so its center matches half the width within 3 px.
        assertEquals(mitad, centroMarcado(indicador), 3);
    }

    @Test
    public void tituloAbreElDialogoYLaConfiguracionConsultaElInventario() throws Exception {
        instalarServicio();
        MainActivity actividad = iniciar();
        actividad.toolbar_title.performClick();
        assertTrue(actividad.alert_listado.isShowing());
        for (int id : new int[]{R.id.horoscopo50, R.id.horoscopo100, R.id.horoscopo145, R.id.horoscopo150,
                R.id.horoscopo500, R.id.restart, R.id.cerrar}) {
            assertNotNull(actividad.alert_listado.findViewById(id));
        }
        // The first "InAppBilling" entry is the setup result, and one "NO 50" entry marks the
        // inventory query that follows it.
        esperar(() -> registros("NO 50") == 1);
        assertEquals("In-app Billing is set up OK", ShadowLog.getLogsForTag("InAppBilling").get(0).msg);
    }

    @Test
    public void sinServicioDeFacturacionLaConfiguracionFalla() throws Exception {
        MainActivity actividad = iniciar();
        actividad.toolbar_title.performClick();
        // With no binder mapped the bind fails, one failure is logged and no inventory query runs.
        esperar(() -> registros("InAppBilling") == 1);
        assertTrue(ShadowLog.getLogsForTag("InAppBilling").get(0).msg.startsWith("In-app Billing setup failed"));
        assertEquals(0, registros("NO 50"));
    }

    @Test
    public void pagoLanzaLaCompraYUnaRespuestaSinFirmaValidaFalla() throws Exception {
        ServicioFacturacionLocal servicio = instalarServicio();
        MainActivity actividad = iniciar();
        actividad.toolbar_title.performClick();
        actividad.horoscopo50.performClick();
        assertEquals(REINTENTAR, ShadowToast.getTextOfLatestToast());
        esperar(() -> registros("NO 50") == 1);

        final List<IabResult> resultados = new ArrayList<>();
        final IabHelper.OnIabPurchaseFinishedListener original = actividad.mPurchaseFinishedListener;
        // Wraps the activity's listener so each purchase result is recorded and still handled as
        // before.
        actividad.mPurchaseFinishedListener = (resultado, compra) -> {
            resultados.add(resultado);
            original.onIabPurchaseFinished(resultado, compra);
        };
        actividad.horoscopo50.performClick();
        assertEquals(10001, shadowOf(actividad).getLastIntentSenderRequest().requestCode);
        // A cancelled result ends the operation and reports CANCELADO, which counts as a failure.
        shadowOf(actividad).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);

        // A new purchase must be launched first, because handleActivityResult clears the pending
        // listener after each result and ignores results when none is set.
        actividad.horoscopo50.performClick();
        // The binder now holds the purchase, but the returned FIRMA fails verification, which
        // yields FIRMA_NO_VERIFICADA.
        servicio.agregarCompra(COMPRA, FIRMA);
        shadowOf(actividad).callOnActivityResult(10001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", COMPRA)
                .putExtra("INAPP_DATA_SIGNATURE", FIRMA));
        esperar(() -> resultados.size() == 2);
        assertTrue(resultados.get(0).isFailure());
        assertTrue(resultados.get(1).isFailure());
        // Neither failure started another inventory query, and the purchase is still in the
        // binder's list, so nothing consumed it.
        assertEquals(1, registros("NO 50"));
        assertEquals(1, servicio.getPurchases(3, "", "inapp").getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void reiniciarCierraElDialogoYNoConsumeLaCompraNoVerificada() throws Exception {
        ServicioFacturacionLocal servicio = instalarServicio();
        // The purchase exists before startup, but inventory keeps only purchases whose signature
        // verifies, so it is never consumed.
        servicio.agregarCompra(COMPRA, FIRMA);
        MainActivity actividad = iniciar();
        actividad.toolbar_title.performClick();
        actividad.reiniciar.performClick();
        assertEquals(REINTENTAR, ShadowToast.getTextOfLatestToast());
        assertTrue(actividad.alert_listado.isShowing());
        esperar(() -> registros("NO 50") == 1);

        actividad.reiniciar.performClick();
        // Once setup is ready, restart closes the dialog and runs a second inventory query, which
        // produces the second "NO 50" entry.
        assertFalse(actividad.alert_listado.isShowing());
        esperar(() -> registros("NO 50") == 2);
        assertEquals(1, servicio.getPurchases(3, "", "inapp").getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void cerrarCancelaElDialogo() {
        MainActivity actividad = iniciar();
        actividad.toolbar_title.performClick();
        actividad.cerrar.performClick();
        assertFalse(actividad.alert_listado.isShowing());
    }

    @Test
    public void alSalirSeDesenlazaElServicio() throws Exception {
        instalarServicio();
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity actividad = controlador.get();
        actividad.toolbar_title.performClick();
        esperar(() -> registros("NO 50") == 1);
        // Destroying the activity must clear mHelper and unbind exactly one connection.
        controlador.destroy();
        assertNull(actividad.mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
