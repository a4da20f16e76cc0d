/*
 * Draws one small circle per page of the attached ViewPager, filling the current page's circle and
 * stroking the others as rings. setViewPager makes the indicator the pager's page-change listener.
 * onPageSelected then moves the mark and redraws, and every page event is passed on to the
 * listener given through setOnPageChangeListener. The page count is read from the pager's adapter
 * on each measure and draw, so notifyDataSetChanged must be called when it changes.
 */
package ixsaza.airenidraj.galery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Un circulo por pagina del ViewPager, relleno el de la pagina actual; escucha los cambios de
 * pagina del pager y los pasa al listener que se le da.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pintura = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radio;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int paginaActual;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp in pixels, and the stroke is a third of it, so unselected circles
        // show as thin rings.
        radio = 4 * getResources().getDisplayMetrics().density;
        pintura.setColor(0xFF3F51B5);
        pintura.setStrokeWidth(radio / 3);
    }

    private int paginas() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int total = paginas();
        float paso = 3 * radio;
        // Centers are 3 radii apart, which leaves a one-radius gap, and x is the first center so
        // that the row sits in the middle. For width 100, radius 4 and 3 pages: step 12, x = (100
        // - 24) / 2 = 38, centers at 38, 50 and 62.
        float x = (getWidth() - (total - 1) * paso) / 2;
        for (int i = 0; i < total; i++) {
            pintura.setStyle(i == paginaActual ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * paso, getHeight() / 2f, radio, pintura);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // n circles of 2r plus n - 1 gaps of r give (3n - 1)r, and the +1 makes up for the cast
        // truncating. For 3 pages at r = 4 that is 32 plus padding plus 1.
        int ancho = (int) ((3 * paginas() - 1) * radio) + getPaddingLeft() + getPaddingRight() + 1;
        int alto = (int) (2 * radio) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(ancho, widthMeasureSpec), resolveSize(alto, heightMeasureSpec));
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        view.setOnPageChangeListener(this);
        paginaActual = view.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        paginaActual = item;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        paginaActual = position;
        invalidate();
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }
}
