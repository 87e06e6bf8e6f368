/*
 * Runs a fullscreen drawing game whose OpenGL view is driven by a native library that hosts an
 * embedded Python runtime, and bridges that game to device services: gallery photos, store links,
 * Flurry promo banners and in-app purchases through either Android Market billing or the Amazon
 * purchasing SDK. onCreate copies two bundled zip archives into private storage, builds the
 * layout, sets up Market billing when PurchaseSupportedFlag is 1, and then starts Python. Static
 * fields (myView, myViewGroup, display size, AMAZON* values) are shared with the observers and
 * other classes. Purchase outcomes reach the game through myView.onPurchaseResponse, where 1 means
 * owned or bought, 0 not owned or restore finished, -1 error, -2 cancelled and -3 billing
 * unavailable. onDestroy stops Python and then exits the process.
 */
package com.garvevio.etchasketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

//---------------------------------------------------------------------------------------------
public class MyAndroidAppActivity extends Activity
{
    /**
     * Root layout holding the GL view, promo banner and web layout; static so WebClosed can remove
     * children without an instance.
     */
    public static RelativeLayout myViewGroup;
    /**
     * Set to the current instance in onCreate, giving other classes a static handle on the running
     * activity.
     */
    public static Activity myActivity;
    public static MyOpenGLView  myView;
    public static MyVideoView myVideoView;
    public static MyWebLayout myWebLayout;
    /**
     * Display size in pixels, first taken from the renderer and then replaced with the Display
     * size in onCreate; FlurryAds places the banner from these values.
     */
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Set to 1 in onCreate; gates Market billing setup and teardown in onCreate, onStart, onStop,
     * onDestroy and StopApplication.
     */
    public static int PurchaseSupportedFlag = 0;
    /**
     * Starts at 0; when 1, BeginPurchase, BeginUnlock and GetPurchaseStatus use PurchasingManager
     * instead of Market billing, and onStart registers the Amazon observer.
     */
    public static int AmazonPurchaseSupportedFlag = 0;
    /**
     * Sku sent with the item data request in onStart; BeginPurchase overwrites it with the
     * requested item so an ALREADY_ENTITLED response, which carries no receipt, can still name the
     * item.
     */
    public static String AMAZONSKU = "ecth001";
    /**
     * Filled by MyObserver.onGetUserIdResponse; joined with a sku as "sku;userId" to form the
     * preference key that records ownership per user.
     */
    public static String AMAZONUSERID = "";
    /**
     * Request id returned by the last initiatePurchaseRequest call.
     */
    public static String AMAZONREQUESTID = "";
    /**
     * Used both to look up ApplicationInfo and to name the subdirectory of external storage.
     */
    static final String packageName = "com.garvevio.etchasketch";
    
    /**
     * Created in onStart only when AmazonPurchaseSupportedFlag is 1; null otherwise.
     */
    public MyObserver amazonObserver;
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private MyPurchaseObserver mMyPurchaseObserver;
    /**
     * Bound to this activity in onCreate and unbound in onDestroy or StopApplication.
     */
    private BillingService mBillingService;
    /**
     * Queried on a background thread by doInitializeOwnedItems and closed on teardown.
     */
    private PurchaseDatabase mPurchaseDatabase;

    /**
     * Product ids known to be owned on the Market path; filled from the purchase database and from
     * PURCHASED state changes, and read by GetPurchaseStatus.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    /**
     * Developer payload passed with each Market purchase request; stays null here.
     */
    private String mPayloadContents = null;
    /**
     * Created on the UI thread in onCreate so work posted to it from background threads runs
     * there.
     */
    private Handler mHandler;

    /**
     * apkFilePath and dataPath come from ApplicationInfo; storagePath is the external storage root
     * plus "/" and packageName, e.g. "/sdcard" becomes "/sdcard/com.garvevio.etchasketch".
     */
    private String apkFilePath;
    private String dataPath;
    private String storagePath;
    private AssetManager assetMgr;
    private PackageManager packageMgr;

    //---------------------------------------------------------------------------------------------
    // this is the uri for the last valid gallery item...
    public static Uri lastGalleryUri = Uri.parse("file://");
    /**
     * Texture size requested for a gallery pick; defaults to 512x512, set by PickPhotoFromGallery
     * and read back in onActivityResult.
     */
    public int desiredGalleryTextureWidth;
    public int desiredGalleryTextureHeight;
    
    /**
     * Banner state for FlurryAds: the view is created lazily, promoViewMode remembers the last
     * placement (0 hidden, 1 top right, 2 bottom), and promoViewAdded tracks whether it is
     * attached to myViewGroup.
     */
    public View promoView;
    public int promoViewMode;
    public boolean promoViewAdded;
    
    //---------------------------------------------------------------------------------------------
    public MyAndroidAppActivity()
    {
    }
    
    /**
     * Loads the native library when the class is first loaded, before any native method such as
     * BeginPython can be called.
     */
    static
    {
        System.loadLibrary("mylib-jni");
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        
        // Forced on, so the billing setup below runs on every create.
        PurchaseSupportedFlag = 1;
        
        myActivity = this;
        myViewGroup = new RelativeLayout(this);
        // Window features must be requested before setContentView, which is why this precedes the
        // content call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        myView = new MyOpenGLView(this);
        setContentView(myViewGroup);
        
        // Provisional sizes from the renderer; the Display values below replace them.
        displayWidth = myView.myRenderer.get_screen_width();
        displayHeight = myView.myRenderer.get_screen_height();
        
        assetMgr = this.getAssets();

        ApplicationInfo appInfo = null;
        
        packageMgr = this.getApplication().getPackageManager();
        // let's get our package info
        try
        {
            // Flag 0 asks only for the basic ApplicationInfo, which is enough for sourceDir and
            // dataDir.
            appInfo = packageMgr.getApplicationInfo(MyAndroidAppActivity.packageName, 0);
        }
        catch(Exception ex)
        {
            // Failed to get package info. Oops.
            ex.printStackTrace();
        }
        
        // now we have our package info!
        
        apkFilePath = appInfo.sourceDir;
        dataPath =  appInfo.dataDir;
    
        // External storage root followed by "/com.garvevio.etchasketch".
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        storagePath = storagePath.concat(String.format("/%s", MyAndroidAppActivity.packageName));
         
        try
        {
            // Each archive is copied from the APK assets into the app's private files directory
            // only when no file of that name exists yet, so the copy happens once per install or
            // data wipe.
            String[] filenames = {"pylib1.zip", "pylib2.zip"};
        
            for(String filename : filenames)
            {
                
                File  myFile = this.getFileStreamPath(filename);
                if (!myFile.exists())
                {
                    // Reads the asset and writes a MODE_PRIVATE file, which only this app can
                    // open.
                    InputStream in = assetMgr.open(filename);
                    FileOutputStream out = this.openFileOutput(filename, MODE_PRIVATE);
 
                    // write it out
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1; only the count actually
                    // read is written, since the final chunk is usually short (e.g. a 2500-byte
                    // file gives 1024, 1024, 452).
                    int read;
                    for(;;)
                    {
                        read = in.read(buffer);
                        if (read == -1)
                        {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    
                    in.close();
                    // Flush before close so the buffered bytes reach the file.
                    out.flush();
                    out.close();
                }
                
            }

        }
        catch(Exception ex)
        {
            // Any I/O failure is logged and creation continues; because the loop sits inside this
            // one try, a failure on the first archive also skips the second.
            ex.printStackTrace();
        }
        
        // use the real display size
        Display display = this.getWindowManager().getDefaultDisplay();
        // Full display size in pixels, replacing the renderer's values for layout and banner
        // placement.
        displayWidth = display.getWidth();
        displayHeight = display.getHeight(); 
       
        myVideoView = new MyVideoView(this);
        // The video view gets 1x1 layout params and is not added to myViewGroup here.
        myVideoView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
        
        
        // Web layout sized to the full display; WebClosed later removes it from myViewGroup.
        myWebLayout = new MyWebLayout(this, display.getWidth(), display.getHeight());
        
        myViewGroup.addView(myView);

        // Brought to front and focused so the GL view receives key and touch input.
        myView.bringToFront();
        myView.requestFocus();
        
        // Volume is in user adjust mode (for some sound events)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
        desiredGalleryTextureWidth = 512;
        desiredGalleryTextureHeight = 512;
    
    
        // Order matters: the handler must exist before the observer that uses it, the service
        // needs its context before any request, and the observer is registered before the support
        // check so that its result has a receiver.
        if(PurchaseSupportedFlag == 1)
        {
            
            // create the in app purchase stuff...
            mHandler = new Handler();
            mMyPurchaseObserver = new MyPurchaseObserver(mHandler);
            mBillingService = new BillingService();
            mBillingService.setContext(this);

            // Create the purchase database and cursor.
            mPurchaseDatabase = new PurchaseDatabase(this);

            // Check if billing is supported.
            ResponseHandler.register(mMyPurchaseObserver);
            if (!mBillingService.checkBillingSupported()) {
                // A failed check shows the cannot-connect dialog through onCreateDialog.
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
        }
        
        
        
        // No banner exists until FlurryAds is first called with a positive mode.
        promoView = null;
        promoViewAdded = false;
        promoViewMode = 0;
        
        // Stays null until onStart, and only then when AmazonPurchaseSupportedFlag is 1.
        amazonObserver = null;

        // start the python!
        MyAndroidAppActivity.this.BeginPython();
    }
    
    //---------------------------------------------------------------------------------------------
    public static void WebClosed()
    {
        // Detaches the web layout, then returns front position and focus to the GL view before
        // telling it the web page closed.
        myViewGroup.removeView(MyAndroidAppActivity.myWebLayout);
        MyAndroidAppActivity.myView.bringToFront();
        MyAndroidAppActivity.myView.requestFocus();
        MyAndroidAppActivity.myView.onWebClosed();
    }
    
    //---------------------------------------------------------------------------------------------
    public String GetApkFilePath()
    {
        return apkFilePath;
    }

    //---------------------------------------------------------------------------------------------
    public byte[] GetStoragePath()
    {
        // Path bytes in the platform default charset, for the native side.
        return storagePath.getBytes();
    }
    
    //---------------------------------------------------------------------------------------------
    public byte[] GetDataPath()
    {
        return dataPath.getBytes();
    }
    
    //---------------------------------------------------------------------------------------------
    public void ShowAppMarket(String gameLink)
    {
        // Opens the given link with ACTION_VIEW; startActivity throws ActivityNotFoundException if
        // no app can handle it.
        Log.d("ANDROID MARKET", "Showing rating: " + gameLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gameLink));
        startActivity(intent);
    }
    
    //---------------------------------------------------------------------------------------------
    
    public void PickPhotoFromGallery(int width, int height)
    {        
        Log.d("PHOTO GALLERY RESULT", "LAUNCHING GALLERY 2...");
        
        // Saved here because the picked image arrives later in onActivityResult, which needs the
        // target size.
        desiredGalleryTextureWidth = width;
        desiredGalleryTextureHeight = height;
        
        // Positive width and height pick an image through a chooser with request code 0; zero or
        // negative values just open a viewer on lastGalleryUri.
        if(width > 0 && height > 0)
        {
            // pulling an image from the gallery, to change the board texture
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 0);
        }
        else
        {
            // launch the gallery app so the user can look at saved pictures...
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(lastGalleryUri, "image/*");
            startActivity(intent);
        }
    }
    
    
    //---------------------------------------------------------------------------------------------
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles every request code alike; only the result code is checked.
        super.onActivityResult(requestCode, resultCode, data);
    
        Log.d("PHOTO GALLERY RESULT", "GETTING DATA...");
    
        if(resultCode == RESULT_OK)
        {
            Uri targetUri = null;
        
            // retrieve the data from the code
            targetUri = data.getData();
        
            Log.d("PHOTO GALLERY RESULT", targetUri.toString());
            
            try
            {
                // load the photo!
                myView.onGalleryImageSelected(targetUri, desiredGalleryTextureWidth, desiredGalleryTextureHeight);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // showMode: 0 hides the banner, 1 places it top right, 2 places it along the bottom
    public void FlurryAds(int showMode)
    {
        // Mode 0 shrinks the banner to 1x1, hides it and detaches it, but keeps promoView for the
        // next show. Before the first show there is no banner, and mode 0 does nothing.
        if(showMode == 0 && promoView != null)
        {
            // Resetting the mode to 0 makes the next show call reapply its layout even if it asks
            // for the same placement as before.
            promoViewMode = 0;
            
            promoView.setLayoutParams(new RelativeLayout.LayoutParams(1,1));
            promoView.setVisibility(View.INVISIBLE);
            
            if(promoViewAdded == true)
            {
                
                myViewGroup.removeView(promoView);
                
                promoViewAdded = false;
            }
            
        }
        else if(showMode > 0)
        {
            if(promoView == null)
            {
                // Needs appCircle, which onStart sets, so this runs only after the activity has
                // started.
                promoView = appCircle.getHook(this, "EtchASketchHook", 2);
            }
        
            // The flag keeps the banner from being added twice, since addView throws if the view
            // already has a parent.
            if(promoViewAdded == false)
            {
                promoViewAdded = true;
                myViewGroup.addView(promoView);
            }
        
            promoView.setVisibility(View.VISIBLE);
            
            // get the display width and height in pixels...
            int width = MyAndroidAppActivity.displayWidth;
            int height = MyAndroidAppActivity.displayHeight;
            
            // Worked example on an 800x480 display: banner 320 wide (800*0.40) and 76 high; mode 1
            // gives leftMargin 480 and topMargin 0; mode 2 gives leftMargin 392 (800*0.49) and
            // topMargin 404 (480-76-0).
            int banner_width_on_device = (int)(width * 0.40);
            
            int banner_height_on_device = 76;
            int banner_bottom_margin = 0;
            int banner_right_margin = (int)(width * 0.49);
            
            // Layout is set only when the mode changes, so repeated calls with the same mode leave
            // the banner where it is.
            if(showMode == 1 && this.promoViewMode != 1)
            {
                this.promoViewMode = 1;
                
                // banner at the top right corner
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(banner_width_on_device, banner_height_on_device);
                // The left margin equals the display width minus the banner width, so the banner's
                // right edge meets the right edge of the screen.
                lp.leftMargin = (width - banner_width_on_device);
                lp.topMargin = 0;
                promoView.setLayoutParams(lp);
                promoView.bringToFront();
                promoView.requestFocus();
                
            }
            else if(showMode == 2 && this.promoViewMode != 2)
            {
                this.promoViewMode = 2;
                
                // banner along the bottom edge
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(banner_width_on_device, banner_height_on_device);
                // The value named banner_right_margin is applied as the left offset, so the
                // banner's left edge sits at 49% of the width.
                lp.leftMargin = (banner_right_margin);
                lp.topMargin = (height-banner_height_on_device-banner_bottom_margin);
                promoView.setLayoutParams(lp);
                promoView.bringToFront();
                promoView.requestFocus();
                
            }
            
        }

    }
    
    public void FlurryCatalog()
    {
        // Uses appCircle from onStart and opens the same hook name that FlurryAds uses for the
        // banner.
        appCircle.openCatalog(this, "EtchASketchHook");
      
    }
    
    /**
     * Set in onStart after the Flurry session begins; null before the first onStart.
     */
    public AppCircle appCircle;
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The catalog intent name and AppCircle must be configured before the session starts, and
        // getAppCircle is read after it.
        FlurryAgent.setCatalogIntentName("com.garvevio.etchasketch.flurrycatalog");
        FlurryAgent.enableAppCircle();
        
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        appCircle = FlurryAgent.getAppCircle();
        
        appCircle.setDefaultNoAdsMessage("No recommendations available.");
        appCircle.launchCatalogOnBannerClicked(true);
        
        // The observer is registered before any request so responses have a receiver; then the
        // user id is requested, item data for AMAZONSKU is fetched, and purchases are restored on
        // the first run only.
        if(AmazonPurchaseSupportedFlag == 1)
        {
            amazonObserver = new MyObserver(this);
            PurchasingManager.registerObserver(amazonObserver);
	
            // get the user id...
            PurchasingManager.initiateGetUserIdRequest();
	
            // get the pricing and titles...
            Set<String> productSkus = new HashSet<String>();
            productSkus.add(MyAndroidAppActivity.AMAZONSKU);
            PurchasingManager.initiateItemDataRequest(productSkus);
	
            amazonObserver.myRestorePurchases();
        }
        
        if(PurchaseSupportedFlag == 1)
        {
            // Re-registers on every start because onStop unregisters; the owned-item set is then
            // reloaded from the database on a background thread.
            ResponseHandler.register(mMyPurchaseObserver);
            initializeOwnedItems();
        }
    }
    
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Forwards the lifecycle to the GL view so it can resume and pause alongside the activity.
        myView.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        myView.onPause();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();
        
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        // Stop the session
        FlurryAgent.onEndSession(this);
        
        if(PurchaseSupportedFlag == 1)
        {
            // Pairs with the register call in onStart.
            ResponseHandler.unregister(mMyPurchaseObserver);
        }
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        
        if(PurchaseSupportedFlag == 1)
        {
            // Releases the database and the billing binding before the superclass teardown.
            mPurchaseDatabase.close();
            mBillingService.unbind();
        }
        
        super.onDestroy();
        // Stops the Python side through the renderer and the native bridge, then exits the process
        // so no static state survives into the next launch.
        myView.myRenderer.AppStopPython();
        MyAndroidAppActivity.this.EndPython();
        System.exit(0);
    }
    
    //---------------------------------------------------------------------------------------------
    public void StopApplication()
    {
        // Releases billing and unregisters the observer, then finish() leads to onDestroy, which
        // closes the database and unbinds again when the flag is 1.
        if(PurchaseSupportedFlag == 1)
        {
            mPurchaseDatabase.close();
            mBillingService.unbind();
        }
        
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        
        if(PurchaseSupportedFlag == 1)
        {
            ResponseHandler.unregister(mMyPurchaseObserver);
        }
        
        this.finish();
    }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean value;
        
        // Only the first back-key press (repeat count 0) goes to the game and is consumed;
        // held-key repeats and all other keys take the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            myView.onBackKeyDown();
            value = true;
        }
        else
        {
            value = super.onKeyDown(keyCode, event);
        }

        return value;
    }
    
    //---------------------------------------------------------------------------------------------
    public void BeginPurchase(String itemid)
    {
        // The Amazon path runs when its flag is 1; otherwise Market billing is used.
        if(AmazonPurchaseSupportedFlag == 1)
        {
            Log.d("AMAZON PURCHASE", "BUYING: " + itemid + " for user " + MyAndroidAppActivity.AMAZONUSERID);
            
            // purchase the item
            MyAndroidAppActivity.AMAZONSKU = itemid;
            MyAndroidAppActivity.AMAZONREQUESTID = PurchasingManager.initiatePurchaseRequest(MyAndroidAppActivity.AMAZONSKU);
        }
        else
        {
            String mSku = itemid;
            // mItemName serves only the log message.
            String mItemName = "FULLGAMEUNLOCK";
            Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
            // A false return means the request could not be sent: the not-supported dialog is
            // shown and the game gets -3 for this item.
            if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                myView.onPurchaseResponse(-3, itemid);
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------
    public void BeginUnlock()
    {
        if(AmazonPurchaseSupportedFlag == 1)
        {
            // Requests every purchase from the beginning; MyObserver.onPurchaseUpdatesResponse
            // pages through the results and notifies the game when done.
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        }
        else
        {
            // On Market, a failed support check shows the cannot-connect dialog; otherwise a
            // transaction restore starts and a toast tells the user.
            if(!mBillingService.checkBillingSupported())
            {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            }
            else
            {
                mBillingService.restoreTransactions();
                Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    //---------------------------------------------------------------------------------------------
    public void GetPurchaseStatus(String itemid)
    {
        if(AmazonPurchaseSupportedFlag == 1)
        {
            // Reads the boolean stored under "itemid;userId", defaulting to false; e.g. item
            // "sku1" for user "u1" reads key "sku1;u1" and reports 1 if it is true.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            boolean purchaseStatus = prefs.getBoolean(itemid + ";" + MyAndroidAppActivity.AMAZONUSERID, false);
            
            if(purchaseStatus == true)
            {
                myView.onPurchaseResponse(1, itemid);
            }
            else
            {
                myView.onPurchaseResponse(0, itemid);
            }
            
        }
        else
        {
            // The in-memory set is filled asynchronously after onStart, so a query made before
            // that load completes reports 0 for an owned item.
            if(mOwnedItems.contains(itemid))
            {
                myView.onPurchaseResponse(1, itemid);
            }
            else
            {
                myView.onPurchaseResponse(0, itemid);
            }
        }
    }
    
    // register the jni python bridge
    public native String  stringFromJNI();
    /**
     * Native entry points, resolved from the library loaded in the static initializer.
     */
    public native String  unimplementedStringFromJNI();
    public native void  BeginPython();
    public native void  EndPython();
    
    
    
    //---------------------------------------------------------------------------------------------
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
        /**
         * Passes the activity and the UI-thread handler up to PurchaseObserver.
         */
        public MyPurchaseObserver(Handler handler) {
            super(MyAndroidAppActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported)
        {
            // When supported, restoreDatabase restores transactions only if the DB_INITIALIZED
            // preference is not yet set.
            if (supported)
            {
                Log.d("IN APP PURCHASE", "Billing Supported!");
                restoreDatabase();
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Only the PURCHASED state is handled; other states are ignored here, so the owned set
            // only grows during a run.
            if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
                mOwnedItems.add(itemId);
                Log.i(TAG, "calling python purchase successful response");
                myView.onPurchaseResponse(1, itemId);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // OK is only logged and the result arrives later through onPurchaseStateChange; user
            // cancel reports -2 and any other code reports -1.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
                myView.onPurchaseResponse(-2, request.mProductId);
            } else {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
                myView.onPurchaseResponse(-1, request.mProductId);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // On success the DB_INITIALIZED preference is set so restoreDatabase skips later
            // restores; both branches send 0 with "n/a" so the game knows the restore ended.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = MyAndroidAppActivity.this.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
                
                myView.onPurchaseResponse(0, "n/a");
            } else {
                myView.onPurchaseResponse(0, "n/a");
            }
        }
    }

    /**
     * Tag for Market purchase log lines.
     */
    private static final String TAG = "ETCH-A-SKETCH-IN-APP-PURCHASE";

    /**
     * Preference key marking that a transaction restore has completed.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    private static final String LOG_TEXT_KEY = "ETCH-LOG-TEXT";

    /**
     * Dialog ids passed to showDialog and mapped to titles and messages in onCreateDialog.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;

    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Unknown ids return null, so no dialog is created for them.
        switch (id) {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
                break;
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    private Dialog createDialog(int titleId, int messageId) {
        // Fills the help URL's language and region placeholders from the device locale.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable: the user must press OK to dismiss it or "learn more" to open the help
        // page.
        builder.setTitle(titleId)
               .setIcon(android.R.drawable.stat_sys_warning)
               .setMessage(messageId)
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok, null)
               .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // With an English/US default locale, "%lang%" becomes "en" and "%region%" becomes "us",
        // both lowercased; strings without either placeholder are returned unchanged.
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * If the database has not been initialized, we send a
     * RESTORE_TRANSACTIONS request to query all the purchases for this user.
     * This happens if the application has just been installed or the user
     * wiped data. We do not want to do this on every startup, rather, we want
     * to do only when the database needs to be initialized.
     */
    private void restoreDatabase() {
        // Uses the activity's private preferences, the same store onRestoreTransactionsResponse
        // writes DB_INITIALIZED to.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
            Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
    }

    //------------------------------------

    private void prependLogEntry(CharSequence cs) {
    }

    /**
     * Has an empty body, so the log calls in onRequestPurchaseResponse produce no output.
     */
    private void logProductActivity(String product, String activity) {
    }

    //---------------------------------
    // RELATED TO IN_APP_PURCHASES
    private static enum Managed { MANAGED, UNMANAGED }

    /**
     * Pairs a sku with its display-name string resource and whether the item is managed.
     */
    private static class CatalogEntry {
        public String sku;
        public int nameId;
        public Managed managed;
        public CatalogEntry(String sku, int nameId, Managed managed) {
            this.sku = sku;
            this.nameId = nameId;
            this.managed = managed;
        }
    }

    /** An array of product list entries for the products that can be purchased. */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
            new CatalogEntry("sword_001", R.string.two_handed_sword, Managed.MANAGED),
            new CatalogEntry("potion_001", R.string.potions, Managed.UNMANAGED),
            new CatalogEntry("android.test.purchased", R.string.android_test_purchased,
                    Managed.UNMANAGED),
            new CatalogEntry("android.test.canceled", R.string.android_test_canceled,
                    Managed.UNMANAGED),
            new CatalogEntry("android.test.refunded", R.string.android_test_refunded,
                    Managed.UNMANAGED),
            new CatalogEntry("android.test.item_unavailable",
                    R.string.android_test_item_unavailable, Managed.UNMANAGED),
    };


    private String mSku;
    private String mItemName;
    //------------------------------------

    private void initializeOwnedItems() {
        // Runs the database query off the UI thread; a new thread is started on every onStart.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    /**
     * Retrieves the set of owned items from the PurchaseDatabase and adds it
     * to mOwnedItems on the handler's thread.
     *
     * This call accesses the database, so it should not be called from the UI
     * thread.
     */
    private void doInitializeOwnedItems() {
        // A null cursor returns without touching mOwnedItems.
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }

        final Set<String> ownedItems = new HashSet<String>();
        try {
            // The "_id" column holds the product id; getColumnIndexOrThrow throws
            // IllegalArgumentException if the column is missing, and the finally closes the cursor
            // either way.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // The merge runs on the handler's thread, the UI thread that created mHandler, so this
        // path never changes mOwnedItems from the background thread; addAll only adds and removes
        // nothing.
        mHandler.post(new Runnable() {
            public void run() {
                mOwnedItems.addAll(ownedItems);
            }
        });

    }

    /**
     * Receives Amazon SDK callbacks; logRepeatCount is 1, so each log loop writes its message
     * once.
     */
    private class MyObserver extends BasePurchasingObserver
    {
        private int logRepeatCount = 1;

        /**
         * The context is kept so callbacks can cast it to Activity to reach its private
         * preferences.
         */
        public MyObserver(Context c) {
            super(c);
            this.userId = "";
            this.context = c;
        }

        public void onSdkAvailable(boolean isSandboxMode) {
            if(isSandboxMode)
            {
                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "SDK AVAILABLE IN SANDBOX MODE");
                }
            }
            else
            {
                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "SDK AVAILABLE IN REAL MODE");
                }
            }
        }
	
        /**
         * "first_run" defaults to true; the first call writes false and requests every purchase
         * from the beginning, and later starts skip the restore and rely on BeginUnlock for a
         * manual one.
         */
        public void myRestorePurchases()
        {
            SharedPreferences prefs = MyAndroidAppActivity.this.getPreferences(MODE_PRIVATE);
            boolean first_run = prefs.getBoolean("first_run", true);
	
            if (first_run)
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("first_run", false);
                edit.commit();
                // first time in the game...
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
            }
	
        }
	
        private String userId;
        private Context context;
	
        public void onGetUserIdResponse(
			GetUserIdResponse getUserIdResponse) {
            // Stored both here and in the static AMAZONUSERID, which GetPurchaseStatus and
            // BeginPurchase read.
            this.userId = getUserIdResponse.getUserId();
            MyAndroidAppActivity.AMAZONUSERID = this.userId;

            for (int i = 0; i < this.logRepeatCount; i++) {
                Log.d("AMAZON PURCHASE USER ID", this.userId);
            }
        }

        public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
            // For a successful page, each receipt's sku is marked owned under "sku;userId", using
            // the user id carried by this response.
            if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
            {
                Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                Iterator<Receipt> it = receipts.iterator();

                while (it.hasNext())
                {
                    Receipt receipt = it.next();
                    String sku = receipt.getSku();

                    for (int i = 0; i < this.logRepeatCount; i++) {
                        Log.d("AMAZON PURCHASE", "PURCHASE RESTORE SUCCESSFUL " + purchaseUpdatesResponse.getUserId() + " - " + sku);
                    }

                    SharedPreferences prefs = ((Activity) this.context).getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(sku + ";" + purchaseUpdatesResponse.getUserId(), true);
                    edit.commit();
                }
            }

            // Pages are fetched one at a time from the returned offset; the game is notified with
            // 0 and "n/a" once, after the last page, whether or not that page succeeded.
            if (purchaseUpdatesResponse.isMore()) {
                PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
            }
            else
            {
                // restore response is finished... send to python...
                myView.onPurchaseResponse(0, "n/a");
            }
        }

        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            // Item data is only logged; prices and titles are not kept.
            if (itemDataResponse.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL)
            {
                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "ITEM DATA REQUEST SUCCEEDED!");
                }
            }

            else
            {
                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "ITEM DATA REQUEST FAILED!");
                }
            }
        }

        public void onPurchaseResponse(
			PurchaseResponse purchaseResponse) {

            for (int i = 0; i < this.logRepeatCount; i++) {
                 Log.d("AMAZON PURCHASE", "RECEIVED PURCHASE RESPONSE.");
            }

            // On success the sku comes from the receipt; the game is told 1 and ownership is saved
            // under "sku;userId" with the user id from onGetUserIdResponse.
            if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
            {
                String sku = purchaseResponse.getReceipt().getSku();

                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "PURCHASE SUCCEEDED! " + this.userId + " - " + sku + " - " +  purchaseResponse.getUserId());
                }
                MyAndroidAppActivity.myView.onPurchaseResponse(1, sku);

                SharedPreferences prefs = ((Activity) this.context).getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(sku + ";" + this.userId, true);
                edit.commit();
            }
            else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED)
            {
                // No receipt is used here, so the sku is the one BeginPurchase last stored in
                // AMAZONSKU.
                String sku = MyAndroidAppActivity.AMAZONSKU;
                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "ALREADY PURCHASED! " + this.userId + " - " + sku + " - " +  purchaseResponse.getUserId());
                }
                MyAndroidAppActivity.myView.onPurchaseResponse(1, sku);
				
                SharedPreferences prefs = ((Activity) this.context).getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(sku + ";" + this.userId, true);
                edit.commit();
            }
            else
            {
                // Any other status reports 0 with a descriptive text in place of a sku and writes
                // no preference.
                String sku = "n/a - purchase failed";

                for (int i = 0; i < this.logRepeatCount; i++) {
                    Log.d("AMAZON PURCHASE", "PURCHASE FAILED! " + this.userId + " - " + sku);
                }
                MyAndroidAppActivity.myView.onPurchaseResponse(0, sku);
            }
        }
    }
    
    
    
}
