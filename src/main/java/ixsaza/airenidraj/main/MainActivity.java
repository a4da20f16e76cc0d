/*
 * Shows a three-page image gallery built from string resources, and offers in-app purchases
 * through a dialog opened by tapping the toolbar title. onCreate wires that tap and then starts
 * DownloadJSON, which builds the page list off the UI thread and, back on the UI thread, sets up
 * the image loader, the ImagePagerAdapter and the circle indicator. launch_pay inflates the
 * payment dialog, creates a new IabHelper and starts its setup; when setup succeeds it queries the
 * inventory and consumes the first owned product it finds. Completed purchases come back through
 * onActivityResult and mPurchaseFinishedListener, which re-runs that inventory query, and
 * onDestroy disposes the helper.
 */
package ixsaza.airenidraj.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ixsaza.airenidraj.R;
import ixsaza.airenidraj.galery.CirclePageIndicator;
import ixsaza.airenidraj.galery.PageIndicator;
import ixsaza.airenidraj.utils.IabHelper;
import ixsaza.airenidraj.utils.IabResult;
import ixsaza.airenidraj.utils.Inventory;
import ixsaza.airenidraj.utils.Purchase;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Written by the DownloadJSON constructor and read in doInBackground as the argument to
     * cargarFotos.
     */
    String idGlobal;
    static String THUMBNAIL = "imagen";

    /**
     * Page data filled by cargarFotos on the background thread; each map holds "id_imagen",
     * "url_imagen" and "texto". It is read only in onPostExecute, which AsyncTask runs after
     * doInBackground returns, so the list is complete by then.
     */
    ArrayList<HashMap<String, String>> arraylist;
    HashMap<String, String> resultp = new HashMap<>();
    Toolbar toolbar;
    /**
     * Kept so the current page can be read through getCurrentPage; it is assigned in
     * onPostExecute, so it is null until loading has finished.
     */
    DetailOnPageChangeListener listener;
    /**
     * imageLoader and options are both set in onPostExecute before the adapter is created, because
     * instantiateItem uses them for every page.
     */
    private ImageLoader imageLoader;
    private ViewPager pager;
    private DisplayImageOptions options;
    JSONObject jsonobject;
    JSONArray jsonarray;
    int contador = 0;
    /**
     * Set by the purchase buttons to 1 through 5 in price order, for example the 145 button sets
     * 3; it is assigned before the null check on mHelper, so it changes even when no purchase
     * starts.
     */
    int pago = 0;
    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute, so it covers both the
     * list building and the pager setup.
     */
    ProgressDialog mProgressDialog;
    ArrayList<HashMap<String, String>> arrayListtexto;
    AlertDialog alert_listado;
    Button horoscopo50, horoscopo100, horoscopo145, horoscopo150, horoscopo500, reiniciar, cerrar, btnZoom;
    TextView toolbar_title;
    TextView imagen, frases;
    String frase;
    SharedPreferences.Editor editor;
    int aux;
    String img;

    //Inapp Billing
    public IabHelper mHelper;

    /**
     * Log tag for the billing setup messages.
     */
    private static final String TAG = "InAppBilling";

    //Identificadores
    public static final String ITEM_h50 = "ixsaza.airenidraj.airenidraj50"; // The id of the product to purchase
    /**
     * These ids, together with ITEM_h50, are the only SKUs that mPurchaseFinishedListener and
     * mReceivedInventoryListener act on; a new product has to be added to both checks.
     */
    public static final String ITEM_100 = "ixsaza.airenidraj.airenidraj100"; // The id of the product to purchase
    public static final String ITEM_145 = "ixsaza.airenidraj.airenidraj145"; // The id of the product to purchase
    public static final String ITEM_150 = "ixsaza.airenidraj.airenidraj150"; // The id of the product to purchase
    public static final String ITEM_500 = "ixsaza.airenidraj.airenidraj500"; // The id of the product to purchase


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or they would return null.
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);


        setSupportActionBar(toolbar);
        // The default title is hidden; the toolbar's own toolbar_title view is the visible title
        // and the tap target that opens the payment dialog.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar_title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launch_pay();
            }
        });
        // Execute DownloadJSON AsyncTask
        new DownloadJSON("").execute();
    }

    /**
     * Every call inflates a fresh dialog, rebinds the button fields, creates a new IabHelper and
     * starts its setup. The button handlers read the mHelper field when clicked, not when
     * attached, so they use the helper created further down in this same call even though it is
     * assigned after them.
     */
    public void launch_pay() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.botones_pago, null);

        // create alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);
        horoscopo50 = (Button) promptView.findViewById(R.id.horoscopo50);
        horoscopo100 = (Button) promptView.findViewById(R.id.horoscopo100);
        horoscopo145 = (Button) promptView.findViewById(R.id.horoscopo145);
        horoscopo150 = (Button) promptView.findViewById(R.id.horoscopo150);
        horoscopo500 = (Button) promptView.findViewById(R.id.horoscopo500);
        reiniciar = (Button) promptView.findViewById(R.id.restart);
        cerrar = (Button) promptView.findViewById(R.id.cerrar);

        horoscopo50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If launchPurchaseFlow throws IllegalStateException, a toast asks the user to
                // retry and flagEndAsync is called on the helper before the next attempt.
                pago = 1;
                if (mHelper != null) {
                    try {

                        // All five buttons use request code 10001; the SKU, not the code, tells
                        // the purchases apart when the result reaches mPurchaseFinishedListener.
                        mHelper.launchPurchaseFlow(MainActivity.this, ITEM_h50, 10001,
                                mPurchaseFinishedListener, "Pago de $50");
                    } catch (IllegalStateException e) {
                        Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
                        mHelper.flagEndAsync();
                    }
                }
            }
        });

        // Same pattern as the 50 button, with pago 2; the 145, 150 and 500 buttons below follow it
        // with pago 3, 4 and 5.
        horoscopo100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago = 2;
                if (mHelper != null) {
                    try {
                        mHelper.launchPurchaseFlow(MainActivity.this, ITEM_100, 10001,
                                mPurchaseFinishedListener, "Pago de $100");
                    } catch (IllegalStateException e) {
                        Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
                        mHelper.flagEndAsync();
                    }
                }
            }
        });

        horoscopo145.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago = 3;
                if (mHelper != null) {
                    try {
                        mHelper.launchPurchaseFlow(MainActivity.this, ITEM_145, 10001,
                                mPurchaseFinishedListener, "Pago de $145");
                    } catch (IllegalStateException e) {
                        Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
                        mHelper.flagEndAsync();
                    }
                }
            }
        });

        horoscopo150.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago = 4;
                if (mHelper != null) {
                    try {
                        mHelper.launchPurchaseFlow(MainActivity.this, ITEM_150, 10001,
                                mPurchaseFinishedListener, "Pago de $150");
                    } catch (IllegalStateException e) {
                        Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
                        mHelper.flagEndAsync();
                    }
                }
            }
        });

        horoscopo500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pago = 5;
                if (mHelper != null) {
                    try {
                        mHelper.launchPurchaseFlow(MainActivity.this, ITEM_500, 10001,
                                mPurchaseFinishedListener, "Pago de $500");
                    } catch (IllegalStateException e) {
                        Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
                        mHelper.flagEndAsync();
                    }
                }
            }
        });
        // The billing public key is read from a string resource and handed to the helper.
        String base64EncodedPublicKey = getResources().getString(R.string.public_key_64);
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        //Comenzar la configuracion
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // A failed setup is only logged; mHelper stays non-null, so the buttons will still
                // try launchPurchaseFlow on it.
                if (!result.isSuccess()) {
                    // Problema con la conexion Inapp Billing
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                } else {
                    // Inapp Billing usable
                    Log.d(TAG, "In-app Billing is set up OK");

                    // Querying right after setup lets a purchase that is owned but not yet
                    // consumed be consumed before a new one is bought.
                    consumeItem();
                }
            }
        });


        // set dialog message
        alert_listado = alertDialogBuilder.create();

        //mostrar alerta
        alert_listado.show();
        // Touching outside the dialog cancels it, the same as the close button.
        alert_listado.setCanceledOnTouchOutside(true);

        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_listado.cancel();
            }
        });

        reiniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-runs the inventory query and closes the dialog; if the query throws
                // IllegalStateException, the dialog stays open and a retry toast is shown instead.
                if (mHelper != null) {
                    try {
                        consumeItem();
                        alert_listado.cancel();
                    } catch (IllegalStateException e) {
                        Toast.makeText(getApplicationContext(), "Favor de intantarlo de nuevo.", Toast.LENGTH_SHORT).show();
                        mHelper.flagEndAsync();
                    }
                }
            }
        });
    }

    /**
     * The failure check comes first, so purchase is read only on success. For a known SKU it
     * re-queries the whole inventory instead of consuming this purchase, so the consumed item is
     * the first owned one in the order 50, 100, 145, 150, 500: buying 145 while 50 is still owned
     * consumes 50 first.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                return;
            } else if (purchase.getSku().equals(ITEM_h50) || purchase.getSku().equals(ITEM_100)
                    || purchase.getSku().equals(ITEM_145) || purchase.getSku().equals(ITEM_150) || purchase.getSku().equals(ITEM_500)) {
                consumeItem();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached only when handleActivityResult returns false, meaning the helper did not
            // take this result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asynchronous: the result arrives in mReceivedInventoryListener, which consumes at most one
     * product per query.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }


    // Consumes the first owned product found, checked in order of price
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // A failed inventory query is ignored and nothing is consumed.
            if (result.isFailure()) {
            } else {
                // Only one branch runs per query, so if both the 50 and the 100 products are
                // owned, only 50 is consumed now and 100 waits for the next consumeItem call.
                Purchase purchaseh50 = inventory.getPurchase(ITEM_h50);
                if (purchaseh50 != null) {
                    Log.e("50", "50");
                    mHelper.consumeAsync(inventory.getPurchase(ITEM_h50),
                            mConsumeFinishedListener);
                } else {
                    Log.e("NO 50", "NO 50");
                    Purchase purchase100 = inventory.getPurchase(ITEM_100);
                    if (purchase100 != null) {
                        mHelper.consumeAsync(inventory.getPurchase(ITEM_100),
                                mConsumeFinishedListener);
                    } else {
                        Purchase purchase145 = inventory.getPurchase(ITEM_145);
                        if (purchase145 != null) {
                            mHelper.consumeAsync(inventory.getPurchase(ITEM_145),
                                    mConsumeFinishedListener);
                        } else {
                            Purchase purchase150 = inventory.getPurchase(ITEM_150);
                            if (purchase150 != null) {
                                mHelper.consumeAsync(inventory.getPurchase(ITEM_150),
                                        mConsumeFinishedListener);
                            } else {
                                Purchase purchase500 = inventory.getPurchase(ITEM_500);
                                if (purchase500 != null) {
                                    mHelper.consumeAsync(inventory.getPurchase(ITEM_500),
                                            mConsumeFinishedListener);
                                }
                            }
                        }
                    }
                }
            }
        }

    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the field to null after dispose makes the purchase and restart handlers skip
        // billing through their null checks.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

    }


    /**
     * Records the last selected page position; getCurrentPage returns 0 until a page is selected.
     */
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private int currentPage;

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

        public int getCurrentPage() {
            return currentPage;

        }
    }

    // DownloadJSON AsyncTask
    public class DownloadJSON extends AsyncTask<Void, Void, Void> {
        /**
         * Stores the argument in the activity's idGlobal field, not in the task; onCreate passes
         * an empty string.
         */
        public DownloadJSON(String idGlobal) {
            MainActivity.this.idGlobal = idGlobal;
        }

        private boolean zoomIn = true;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is already
            // showing while the list is built.
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(MainActivity.this);
            // Set progressdialog title
            mProgressDialog.setTitle("Mi casa mi jardin");
            // Set progressdialog message
            mProgressDialog.setMessage("Cargando ...");
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and only fills arraylist; all view work waits for
            // onPostExecute.
            cargarFotos(idGlobal);
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            imageLoader = ImageLoader.getInstance();
            // The loader is initialised with the library's default configuration each time a
            // download task completes.
            imageLoader.init(ImageLoaderConfiguration.createDefault(
                    MainActivity.this));
            // Pages without a URI show the launcher icon, images are cached on disk, and decoding
            // is downsampled by an integer sample size.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();

            pager = (ViewPager) findViewById(R.id.pagerGaleria);
            // The adapter copies arraylist into arrays when it is built, so later changes to the
            // list do not reach the pager without a new adapter.
            pager.setAdapter(new ImagePagerAdapter(arraylist));

            PageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicatorGaleria);
            mIndicator.setViewPager(pager);

            // We keep a reference of the listener so that we can return the
            // currentPage
            listener = new DetailOnPageChangeListener();
            // The page listener is registered through the indicator, after setViewPager has bound
            // the indicator to the pager.
            mIndicator.setOnPageChangeListener(listener);
            mProgressDialog.dismiss();
        }

        /**
         * Builds three entries in a fixed order with ids "1" to "3", each pairing an image URL
         * resource with its text resource; entry i becomes page i.
         */
        public void cargarFotos(String id) {

            arraylist = new ArrayList<HashMap<String, String>>();
// Create a new HashMap
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id_imagen", Integer.toString(1));
            map.put("url_imagen", MainActivity.this.getResources().getString(R.string.imagen_paso1));
            map.put("texto", MainActivity.this.getResources().getString(R.string.paso1));
            arraylist.add(map);

            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("id_imagen", Integer.toString(2));
            map1.put("url_imagen", MainActivity.this.getResources().getString(R.string.imagen_paso2));
            map1.put("texto", MainActivity.this.getResources().getString(R.string.paso2));
            arraylist.add(map1);

            HashMap<String, String> map2 = new HashMap<String, String>();
            map2.put("id_imagen", Integer.toString(3));
            map2.put("url_imagen", MainActivity.this.getResources().getString(R.string.imagen_paso3));
            map2.put("texto", MainActivity.this.getResources().getString(R.string.paso3));
            arraylist.add(map2);
        }
    }


    /**
     * Galeria de imagenes con su texto; recibe mapas con "url_imagen" y "texto".
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private String[] images;
        private String[] textos;
        private LayoutInflater inflater;

        /**
         * Copies each map's URL and text into two parallel arrays of the same length; a map
         * without one of those keys leaves a null in that slot.
         */
        ImagePagerAdapter(ArrayList<HashMap<String, String>> media) {
            images = new String[media.size()];
            textos = new String[media.size()];

            for (int i = 0; i < media.size(); i++) {
                images[i] = media.get(i).get("url_imagen");
                textos[i] = media.get(i).get("texto");
            }
            // Uses the enclosing activity's getSystemService to get the inflater.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Removes the same view that instantiateItem added and returned for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // One page per map given to the constructor, three for the list cargarFotos builds.
            return images.length;
        }

        @Override
        public Object instantiateItem(View view, int position) {
            // Inflated without a parent and then added to the pager at index 0 below.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            TextView text = (TextView) imageLayout.findViewById(R.id.texto);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            // The page text is wrapped in cite and strong tags and rendered with Html.fromHtml, so
            // any markup inside the text resource is rendered too.
            text.setText(Html.fromHtml("<cite>" + "<strong>" + textos[position] + "</strong>" + "</cite>"));
            // The image loads asynchronously; the listener shows the spinner while it loads and
            // hides it when loading fails or completes.
            imageLoader.displayImage(images[position], imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                    // A failed load replaces the image with the platform delete icon.
                    imageView.setImageResource(android.R.drawable.ic_delete);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                    // A completed load fades the image in with the platform fade_in animation.
                    Animation anim = AnimationUtils.loadAnimation(MainActivity.this,
                            android.R.anim.fade_in);
                    imageView.setAnimation(anim);
                    anim.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

            ((ViewPager) view).addView(imageLayout, 0);
            // The returned view is also the page key, which isViewFromObject compares with equals.
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is saved, and restoreState above does nothing.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

}
