/*
 * Runs as a Robolectric test with native graphics. It maps billing to the local binder, starts
 * MainActivity from the launcher intent and waits for the first gallery image. It then prints the
 * visible page's text and the toolbar title, and renders the whole window into target/screen.png.
 */
package ixsaza.airenidraj.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import ixsaza.airenidraj.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * El arranque (mvn -q test -Dtest=Inicio): abre MainActivity como el lanzador, con el suplente de
 * facturacion, espera la galeria, dice lo que muestra la pantalla y la guarda en target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        MainActivityTest.instalarServicio();
        MainActivity actividad = MainActivityTest.iniciar();
        ViewPager pager = MainActivityTest.cargada(actividad);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View pagina = pager.getChildAt(i);
            // The pager also keeps neighbouring pages as children, so the visible one is the child
            // whose left edge matches the scroll offset.
            if (pagina.getLeft() == pager.getScrollX()) {
                System.out.println("Pagina " + (pager.getCurrentItem() + 1) + ": "
                        + ((TextView) pagina.findViewById(R.id.texto)).getText());
            }
        }
        System.out.println("Titulo: " + actividad.toolbar_title.getText());
        View pantalla = actividad.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        // The target directory must already exist, and because PNG is lossless the quality value
        // has no effect.
        try (FileOutputStream salida = new FileOutputStream("target/screen.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla: target/screen.png");
    }
}
