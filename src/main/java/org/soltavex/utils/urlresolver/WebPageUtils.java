package org.soltavex.utils.urlresolver;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class WebPageUtils {
	static final String TAG = "WebPageUtils"; 
	
	private static WebPageUtils instance = null;
	private WebView mBrowser=null;
	private Handler mUiHandler;
	private Context mContext=null;
	private ProgressDialog mProgressDialog;

	private Object syncToken = new Object();

	private WebPageUtils(){
	}

	public static WebPageUtils getInstance(){
		if(instance==null) {
			instance = new WebPageUtils();
			// The handler is bound to the main looper, so posted work always runs on the UI
			// thread.
			instance.mUiHandler = new Handler(Looper.getMainLooper());
		}
		return instance;
	}

	/**
	 * The WebView must be created on the main thread, and setContext arranges that. Images, cache
	 * and DOM storage are turned off because only the HTML text is read.
	 */
	private void InitWebBrowser() {			
		try {
			mBrowser = new WebView(mContext);
			mBrowser.setVisibility(View.INVISIBLE);	
			mBrowser.setLayerType(View.LAYER_TYPE_NONE, null);
			
			mBrowser.getSettings().setJavaScriptEnabled(true);
			mBrowser.getSettings().setBlockNetworkImage(true);
			mBrowser.getSettings().setDomStorageEnabled(false);
			mBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mBrowser.getSettings().setLoadsImagesAutomatically(false);
			mBrowser.getSettings().setGeolocationEnabled(false);
			mBrowser.getSettings().setSupportZoom(false);

			mBrowser.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
			    public void onPageFinished(WebView view, String url) {
					// pass the rendered page source back through the JSBridge interface
					mBrowser.loadUrl( "javascript:window.JSBridge.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" );
				}
			});
		} catch(Exception e) {
			mBrowser = null;
			e.printStackTrace();
		}
	}


	private class JSHtmlInterface {
		private String mKey;
		private WebPageListener mListener=null;

		public void setWebPageListener(String key, WebPageListener listener) {
			mKey = key;
			mListener = listener;
		}
		
		@JavascriptInterface
		public void showHTML( final String html ) { 
		    mUiHandler.post( new Runnable() {
				@Override
		        public void run() {
					if(mListener != null)
						mListener.onLoadWebPage(mKey, html);
		        }
		    } );  
		} 
	}
	
	public void setContext(Context context) {
		Log.e(TAG,"@jdoe :: mContext() == CALL");
		mContext = context;
		// The browser that a new context replaces is released on the main thread.
		if(mBrowser != null) {
			final WebView oldBrowser = mBrowser;
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					oldBrowser.destroy();
				}
			});
		}
		
		// A null context drops the browser, after which requestWebPage returns false.
		if(mContext==null) {
			mBrowser = null;
			mProgressDialog = null;
			Log.e(TAG,"@jdoe :: mContext == null!!");
			return;
		}
			
		if(Looper.myLooper() == Looper.getMainLooper()) {
			InitWebBrowser();
		} else {
			// Set once the browser is made, in case that happens before this thread waits.
			final boolean[] browserMade = new boolean[1];
			mUiHandler.post(new Runnable() {
				@Override
		        public void run() {
					InitWebBrowser();
				    synchronized (syncToken) {
				    	browserMade[0] = true;
				    	syncToken.notify();
					}
		        }
		    });
			
			synchronized (syncToken) {
				try {
					while (!browserMade[0]) {
						syncToken.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * True only means the load was queued. The page arrives later through listener.onLoadWebPage.
	 * False without a browser, and below API level 17, where a page's script could reach every
	 * public method of the bridge.
	 */
	public boolean requestWebPage(final String url, final String key, final WebPageListener listener) {
		boolean result = true;
		
		if(mBrowser==null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Log.e(TAG,"@jdoe :: requestWebPage() mBrowser == null!!");
			result = false;
		} else {
		    mUiHandler.post( new Runnable() {
				@Override
		        public void run() {
		        	mBrowser.stopLoading();
		        	
		        	// The bridge is replaced so that the finished page reports to this call's key
		        	// and listener only.
		        	mBrowser.removeJavascriptInterface("JSBridge");
		        	JSHtmlInterface jsHtmlInterface = new JSHtmlInterface();
		        	jsHtmlInterface.setWebPageListener(key, listener);
		        	mBrowser.addJavascriptInterface(jsHtmlInterface, "JSBridge");
		        	
		        	mBrowser.loadUrl(url);
		        }
		    } );  
		}
		
		return result;
	}
	
	public void clearPage() {
		// Below API level 18 clearView is used, and from 18 on the browser loads a blank page.
		// setContext with a non-null context must come first. The bridge goes first, so that the
		// blank page reports to no earlier listener.
		mBrowser.removeJavascriptInterface("JSBridge");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBrowser.clearView();
		} else {
			mBrowser.loadUrl("about:blank");
		}
	}
	
	/**
	 * Returns null until a context has been set.
	 */
	public String getFilesDir() {
		String ret = null;
		if (mContext != null) {
			File file = mContext.getFilesDir(); 
			ret = file.getAbsolutePath();
		}
		return ret;
	}
}
