/*
 * Hosts an HTML playable ad in a locked-down WebView and reports its lifecycle to a Listener on
 * the main thread. The constructor configures the WebView, arms a 10-second timeout and starts a
 * loader thread; loadPlayable assembles the document and posts loadHtml to the main handler, and
 * onPageFinished for the base URL marks the page loaded. From then on, update sends visibility and
 * size to the page script and adds up visible time, while the JavaScript bridge turns page
 * messages into listener calls. Every failure path goes through fail, which reports at most once,
 * and dispose tears the view down and drops pending work.
 */
package com.bellaren.sdk.playable;

import app.tasks.DispatchTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellaren.sdk.model.AdAsset;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

public final class PlayableView extends WebView
{
    /**
     * ready fires at most once, failed at most once, and open, event and interaction come from
     * page messages.
     */
    public interface Listener
    {
        void ready();
        void open();
        void failed();
        void event(String type);
        default void interaction(JSONObject data) {}
    }

    /**
     * Bridge messages and loader results are posted here so they run on the main thread with the
     * WebView callbacks; dispose clears everything still queued.
     */
    private final Handler main = new Handler( Looper.getMainLooper() );
    private final Listener listener;
    private final PlayableInteraction interactions = new PlayableInteraction();
    /**
     * PlayableTask kind 1 routes to onTimeout; armed for 10000 ms in the constructor and cancelled
     * by onPageFinished or fail.
     */
    private final Runnable timeout = new PlayableTask( this , 1 );
    /**
     * visibleSince holds the uptime at which the current visible span began, or 0 when no span is
     * open; visibleTotal sums the closed spans.
     */
    private long lastTouch , visibleSince , visibleTotal;
    /**
     * notified limits ready() to one call; failed and disposed make fail, loadHtml and update
     * return early.
     */
    private boolean loaded , visible , notified , disposed , failed , rendererGone;
    @SuppressLint( { "SetJavaScriptEnabled" , "AddJavascriptInterface" } )
    public PlayableView( Context context , AdAsset asset , File file , Listener listener )
    {
        super( context );
        this.listener = listener;
        setBackgroundColor( Color.BLACK );
        getSettings().setJavaScriptEnabled( true );
        getSettings().setAllowFileAccess( false );
        getSettings().setAllowContentAccess( false );
        getSettings().setAllowFileAccessFromFileURLs( false );
        getSettings().setAllowUniversalAccessFromFileURLs( false );
        getSettings().setDomStorageEnabled( false );
        getSettings().setDatabaseEnabled( false );
        getSettings().setJavaScriptCanOpenWindowsAutomatically( false );
        getSettings().setMediaPlaybackRequiresUserGesture( true );
        getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        CookieManager.getInstance().setAcceptThirdPartyCookies( this , false );
        addJavascriptInterface( new Object()
        {
            @JavascriptInterface
            public void postMessage( String message )
            {
                // The bridge method runs on a WebView background thread, so it only filters here
                // and hands the rest to the main handler; null or text over 512 characters is
                // dropped.
                if ( message == null || message.length() > 512 ) return;
                main.post( () ->
                {
                    // Rechecked on main because the state can change between the post and its run.
                    if ( disposed || failed || !visible || !loaded ) return;
                    // "open" and "engaged" only count right after a real touch
                    boolean engaged = SystemClock.uptimeMillis() - lastTouch < 1500L;
                    if ( "open".equals( message ) && engaged )
                    {
                        listener.open();
                        return;
                    }
                    if ( "engaged".equals( message ) && engaged )
                    {
                        listener.event( "engaged" );
                        return;
                    }
                    // completed needs no recent touch.
                    if ( "completed".equals( message ) )
                    {
                        listener.event( "completed" );
                        return;
                    }
                    // Any other text goes here, including open or engaged sent without a recent
                    // touch; a null result forwards nothing.
                    JSONObject interaction = interactions.accept( message );
                    if ( interaction != null ) listener.interaction( interaction );
                } );
            }
        } , "DonkeyPlayableNative" );
        setWebViewClient( new WebViewClient()
        {
            // Returning true cancels every navigation, so the page cannot leave the loaded
            // document.
            @Override
            public boolean shouldOverrideUrlLoading( WebView view , WebResourceRequest request ) { return true; }
            @Override
            public boolean shouldOverrideUrlLoading( WebView view , String url ) { return true; }
            @Override
            public void onPageFinished( WebView view , String url )
            {
                // Only the document loaded with this base URL in loadHtml counts; finishes for
                // other URLs are ignored.
                if ( !"https://playable.sdk.example/".equals( url ) || disposed || failed ) return;
                loaded = true;
                main.removeCallbacks( timeout );
                update();
            }
            @Override
            public void onReceivedError( WebView view , WebResourceRequest request , WebResourceError error )
            {
                // Subresource errors are tolerated; only a main-frame error fails the playable.
                if ( request.isForMainFrame() ) fail();
            }
            @Override
            public boolean onRenderProcessGone( WebView view , RenderProcessGoneDetail detail )
            {
                // rendererGone makes dispose skip calls on the dead renderer; returning true tells
                // WebView the crash was handled, so the app process is not killed.
                rendererGone = true;
                fail();
                return true;
            }
            // Every network request made by the playable is refused
            @Override
            public WebResourceResponse shouldInterceptRequest( WebView view , WebResourceRequest request )
            {
                return new WebResourceResponse( "text/plain" , "utf-8" , 403 , "Blocked" ,
                        Collections.emptyMap() , new ByteArrayInputStream( new byte[ 0 ] ) );
            }
        } );
        setWebChromeClient( new WebChromeClient()
        {
            @Override
            public void onPermissionRequest( PermissionRequest request ) { request.deny(); }
        } );
        // If onPageFinished has not fired within 10 seconds, the timeout fails the view.
        main.postDelayed( timeout , 10000L );
        new Thread( new DispatchTask( this , asset , file , context , 4 ) , "ad-playable-load" ).start();
    }

    /**
     * Static entry points like this let PlayableTask reach the private methods.
     */
    public static void invokeFail( PlayableView self ) { self.fail(); }

    public static void invokeLoadHtml( PlayableView self , String html ) { self.loadHtml( html ); }

    public static void invokeTimeout( PlayableView self ) { self.onTimeout(); }

    private void fail()
    {
        // After the first failure or after dispose, later calls neither cancel nor report again,
        // so listener.failed fires at most once.
        if ( disposed || failed ) return;
        failed = true;
        main.removeCallbacks( timeout );
        listener.failed();
    }
    public static PlayableInteraction getInteractions( PlayableView self ) { return self.interactions; }
    public static long getLastTouch( PlayableView self ) { return self.lastTouch; }
    public static boolean isLoaded( PlayableView self ) { return self.loaded; }
    public static Handler getMainHandler( PlayableView self ) { return self.main; }
    public static Runnable getTimeout( PlayableView self ) { return self.timeout; }
    public static boolean isVisible( PlayableView self ) { return self.visible; }
    private void onTimeout() { fail(); }
    private void loadHtml( String html )
    {
        if ( disposed || failed ) return;
        // The base URL must match the one onPageFinished checks, or the page never counts as
        // loaded and the timeout fails it.
        try { loadDataWithBaseURL( "https://playable.sdk.example/" , html , "text/html" , "UTF-8" , null ); }
        catch ( RuntimeException exception )
        {
            Log.e( "AdPlayable" , "WebView load failed" , exception );
            fail();
        }
    }

    public static void invokeLoadPlayable( PlayableView self , AdAsset asset , File file , Context context ) { self.loadPlayable( asset , file , context ); }

    public static boolean isDisposed( PlayableView self ) { return self.disposed; }

    public static boolean isFailed( PlayableView self ) { return self.failed; }
    private void loadPlayable( AdAsset asset , File file , Context context )
    {
        try
        {
            byte[] html = PlayableContent.verified( asset , file );
            String mraid;
            try ( InputStream input = context.getAssets().open( "bellaren_mraid.js" ) )
            {
                mraid = new String( PlayableContent.read( input ) , StandardCharsets.UTF_8 );
            }
            // The playable HTML and the text of the bundled bellaren_mraid.js are combined by
            // PlayableContent.document into the string given to loadHtml.
            String document = PlayableContent.document( html , mraid );
            // Posted because WebView methods must be called on the UI thread.
            main.post( () -> loadHtml( document ) );
        }
        catch ( Exception exception )
        {
            Log.e( "AdPlayable" , "Playable validation/load failed" , exception );
            // Any exception above ends here; the failure is posted so fail and listener.failed run
            // on the main thread, with PlayableTask kind 0 mapping to invokeFail.
            main.post( new PlayableTask( this , 0 ) );
        }
    }

    public static void markLoaded( PlayableView self ) { self.loaded = true; }

    public static void markRendererGone( PlayableView self ) { self.rendererGone = true; }
    @Override
    public void onSizeChanged( int width , int height , int oldWidth , int oldHeight )
    {
        super.onSizeChanged( width , height , oldWidth , oldHeight );
        // A size change resends the dimensions and can trigger ready once the view first gets a
        // nonzero size.
        update();
    }
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Only the finger-up time is kept; the bridge measures its 1500 ms window from it.
        if ( event.getActionMasked() == MotionEvent.ACTION_UP ) lastTouch = SystemClock.uptimeMillis();
        return super.onTouchEvent( event );
    }

    public static void failFromRenderer( PlayableView self ) { self.fail(); }

    public static void invokeUpdate( PlayableView self ) { self.update(); }
    private void update()
    {
        // Visible time is only counted, and the script only called, once the page has loaded.
        if ( !loaded || disposed || failed ) return;
        float density = getResources().getDisplayMetrics().density;
        boolean visibleWithSize = ( visible && getWidth() > 0 && getHeight() > 0 );
        // A span opened at uptime 5000 and closed at 8000 adds 3000 to visibleTotal.
        if ( visibleWithSize && visibleSince == 0L ) visibleSince = SystemClock.uptimeMillis();
        if ( !visibleWithSize && visibleSince != 0L )
        {
            visibleTotal += SystemClock.uptimeMillis() - visibleSince;
            visibleSince = 0L;
        }
        // ready fires on the first update that finds the view visible with a nonzero size, and
        // never again.
        if ( visibleWithSize && !notified )
        {
            notified = true;
            listener.ready();
        }
        // Sizes go to the page in density-independent pixels, truncated: 1080 physical pixels at
        // density 3.0 become 360.
        evaluateJavascript( "window.__donkeyPlayable.update("
                + visibleWithSize + ","
                + ( int ) ( getWidth() / density ) + ","
                + ( int ) ( getHeight() / density ) + ")" , null );
    }

    /**
     * Includes the open span, so 2000 closed plus a span started 500 ms ago gives 2500.
     */
    public long activeMilliseconds() { return visibleTotal + ( visibleSince == 0L ? 0L : SystemClock.uptimeMillis() - visibleSince ); }

    public void dispose()
    {
        if ( disposed ) return;
        disposed = true;
        // Drops the pending timeout and any queued bridge messages or load posts, so none of them
        // run against a destroyed view.
        main.removeCallbacksAndMessages( null );
        // These calls are made only while the renderer is alive; after a crash the view is just
        // detached and destroyed.
        if ( !rendererGone )
        {
            stopLoading();
            removeJavascriptInterface( "DonkeyPlayableNative" );
            loadUrl( "about:blank" );
        }
        if ( getParent() instanceof ViewGroup ) ( ( ViewGroup ) getParent() ).removeView( this );
        destroy();
    }
    public void setVisible( boolean visible )
    {
        this.visible = visible;
        // onResume runs before update so the page gets the visible state while active, and onPause
        // runs after it so the hidden state is sent before the WebView pauses.
        if ( visible ) onResume();
        update();
        if ( !visible ) onPause();
    }
}
