package tv.veldebex.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import tv.veldebex.sdk.util.VeldeBexLog;

public class VeldeBexWebView extends WebView {
	private enum VeldeBexWebViewAreaTypes {
		veldeBexWebViewTapAreas,
		veldeBexWebViewEventAreas,
		veldeBexWebViewRefreshAreas,
		veldeBexWebViewAreasCount
	}
	/**
	 * One list of rectangles per area type, indexed by enum ordinal; the lists stay null until
	 * parseAreasStr first runs, and inAreas treats a null list as no match.
	 */
	private ArrayList<Rect>[] areas;
	
	/**
	 * Added to the page as "jsCallback"; beginLoadMetadata's script calls retrieveMetadata through
	 * it, which only hands the string to the parent.
	 */
	private class JavaScriptInterface {
		VeldeBexViewImpl javaParentView;
		
		public JavaScriptInterface(VeldeBexViewImpl parent) {
			javaParentView = parent;
		}

		@JavascriptInterface
		public void retrieveMetadata(final String data) {
			javaParentView.retrieveMetadata(data);
		}		
	}
	
	private VeldeBexViewImpl parentView;
	
    /**
     * Only the first, non-repeated BACK press is offered to the parent; if the parent does not
     * report it handled, WebView's own key handling runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean didWeHandle = false;

       if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
          didWeHandle = parentView.handleBackKeyPressed();
       }

       if (didWeHandle) {
          return true;
       } else {
          return super.onKeyDown(keyCode, event);
       }
    }
	
	private void disableHardwareRenderingIfNecessary() {
        String model = Build.MODEL.toLowerCase();
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        
        VeldeBexLog.debug("Manufacturer: " + manufacturer + ", model is: " + model);

        // Software rendering is the default; devices whose lowercased manufacturer contains
        // "samsung", and emulator models "sdk" or "google_sdk", keep hardware acceleration.
        boolean disableHardwareAcceleration = true;
        if (manufacturer.contains("samsung"))
            disableHardwareAcceleration = false;
        if (model.equals("sdk") || model.equals("google_sdk")) // emulator
            disableHardwareAcceleration = false;
        
        if (disableHardwareAcceleration) {
            disableHardwareAcceleration();
        }
    }
	
    public void disableHardwareAcceleration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                VeldeBexLog.debug("Attempting disable of hardware acceleration ...");
                
                // setLayerType is found by reflection, so older platforms never link to it; any
                // failure is logged and the current layer type stays.
                Method setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
                setLayerTypeMethod.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
                
                VeldeBexLog.debug("... success!");
            } catch (Exception e) {
                VeldeBexLog.error("Failed to invoke method setLayerType. " + e.toString());
            }
        }
    }
    
	public VeldeBexWebView(Context context, VeldeBexViewImpl parent) {
		super(context);
		
		disableHardwareRenderingIfNecessary(); 
				
		if (!(CookieManager.getInstance().acceptCookie())) {
			CookieManager.getInstance().setAcceptCookie(true);
		}
		
		// Length is the ordinal of the count sentinel, 3, giving one slot per real area type; a
		// generic array cannot be created, hence the raw ArrayList array.
		areas = new ArrayList[VeldeBexWebViewAreaTypes.veldeBexWebViewAreasCount.ordinal()];
	
		parentView = parent;
		setBackgroundColor(0x00000000);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
        webSettings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases");
		
		setWebViewClient(new VeldeBexWebViewClient());
		
		// Returning false from onJsAlert leaves alerts to WebView's default handling.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
	        {
				return false;
	        }
	    });
		
		addJavascriptInterface(new JavaScriptInterface(parentView), "jsCallback");
	}
	
	public void startJavaScriptFunction(String javaScript) {
		VeldeBexLog.debug("Invoking javascript: " + javaScript);
		// For example "width=50%" is sent as "width=50%25", which decodes back to "width=50%".
		loadUrl("javascript:" + javaScript.replace("%", "%25")); // a javascript: URL is percent-decoded
	}
	
	public void loadHTMLPage(String html, String baseUrl) {
		loadDataWithBaseURL(baseUrl,html,"text/html",null,null);
		setBackgroundColor(0x00000000);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (bitmapMode) {
			onDrawBitmapMode(canvas);
		} else {
			super.onDraw(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{	
		if(bitmapMode) {
			return onTouchEventBitmapMode(ev);
		} else {
			return onTouchEventAreasMode(ev);
		}
	}
	
	private class VeldeBexWebViewClient extends WebViewClient {
    	
    	public VeldeBexWebViewClient()
    	{
			super();
		}
    	
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("justc://")) {
				if(VeldeBexLog.isDebugEnabled()) {
					if (!url.startsWith("justc://Log")) {
						VeldeBexLog.debug("Override url loading: " + url);
					} else {
						VeldeBexLog.debug("LOG WEB: " + Uri.decode(url));
					}
				}
				
				parentView.getNotificationFromWeb(url.substring(8));
			} else {
				// escape the url so it stays inside the JavaScript string literal
				String escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"");
				// Any other URL is handed to the page's justcPage.openPopup instead of loading
				// here; Locale.US keeps the formatting independent of the device locale.
				String s  =String.format(Locale.US,"justcPage.openPopup(\"%s\");",escapedUrl);
				VeldeBexLog.debug("Generating OpenPopup: " + s);
				startJavaScriptFunction(s);
			}
			
          // Returning true for every URL means the WebView itself never navigates away.
          return true;
	    }
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}		
    }
	
	private boolean bitmapMode = false;
	
    Bitmap image;
    Canvas c;
    Paint paint;
    Matrix matrix;
    Paint clear;
    
    /**
     * Runs the areas logic first for its touchStarted and interception side effects, ignoring its
     * result; then a hit on a pixel with alpha 0 returns false so the touch falls through.
     */
    private boolean onTouchEventBitmapMode(MotionEvent ev) {
		onTouchEventAreasMode(ev);
    	try {
    		// Outside the bitmap, or before one exists, WebView alone decides, and focus is
    		// requested only if it consumed the event.
    		if ((image != null) && (ev != null) && (ev.getX() >= 0) && (ev.getX() < image.getWidth()) && (ev.getY() >= 0) && (ev.getY() < image.getHeight())) { 
	    		int colour = image.getPixel((int)ev.getX(), (int)ev.getY());
	    		if (Color.alpha(colour) > 0) {
	    			if(!hasFocus())
	    				requestFocus();
	    			
	    			return super.onTouchEvent(ev);
	    		} 
    		} else {
    			boolean res = super.onTouchEvent(ev);
    			if(res) {
    				if(!hasFocus())
        				requestFocus();
    			}
    			return res;
    		}
    	} catch (Exception e) {
    		VeldeBexLog.error("Error: onTouchEvent " + e.getMessage());
    		return super.onTouchEvent(ev);
    	}	
    	
    	return false;
    }
    
	private void onDrawBitmapMode(Canvas canvas) {
    	try {
			if ((getWidth() > 0) && (getHeight() > 0)) { 
				// The bitmap is rebuilt only when the view size changes; the old one is recycled
				// first to free its pixel memory.
				if ((image == null) || (image.getWidth() != getWidth()) || (image.getHeight() != getHeight())) {
		            if (image != null) {
						image.recycle();
					}
		            
		            image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		            c = new Canvas(image);
		            paint = new Paint();
		            matrix = new Matrix();
		            clear = new Paint();
		            clear.setColor(0x00000000);
		            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		        }
				
				// Clearing every frame keeps the alpha channel true to the current content, which
				// the touch test reads.
				c.drawPaint(clear);
				super.onDraw(c);
				canvas.drawBitmap(image, matrix, paint);
			} else  {
				super.onDraw(canvas);
			}
		} catch (Exception e) {
			// Dropping the bitmap makes the next draw rebuild it and sends touches down the
			// no-bitmap path meanwhile.
			image = null;
			super.onDraw(canvas);
		}  
    }
	
	private boolean touchStarted = false;
	
	private boolean onTouchEventAreasMode(MotionEvent ev) {
		/*
		 * When click on unexpected space:
		 * If the first click was correct (link was clicked) then just continue to handle. 
		 */
		boolean ret = false;
		// Area rectangles are in page coordinates, so touch points are divided by the scale: x=300
		// at scale 1.5 is tested as 200.
		float x = ev.getX() / getScale();
		float y = ev.getY() / getScale();
		
		// Checked in order: event areas, then tap areas, then a gesture that began with
		// ACTION_DOWN inside an event area.
		if(inAreas(VeldeBexWebViewAreaTypes.veldeBexWebViewEventAreas, x, y)) {
			// Asks the ancestors of the parent's adView not to intercept the rest of this gesture,
			// so drags in event areas reach the page.
			parentView.adView.requestDisallowInterceptTouchEvent(true);
			
			ret = super.onTouchEvent(ev);
			
			if(ev.getAction() == MotionEvent.ACTION_DOWN)
				touchStarted = true;
			
			if(!hasFocus())
				requestFocus();
		} else if(inAreas(VeldeBexWebViewAreaTypes.veldeBexWebViewTapAreas, x, y)) {
			ret = super.onTouchEvent(ev);
			
			if(!hasFocus())
				requestFocus();
			
		} else if(touchStarted) {
			//if touch started on unexpected area but finished on correct area
			parentView.adView.requestDisallowInterceptTouchEvent(true);
			ret = super.onTouchEvent(ev);
		}
		
		// Up or cancel ends the tracked gesture wherever it finishes.
		if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
			touchStarted = false;
		return ret;
	 }
	/*
	 * Input format: "[[type,left,top,width,height],[type1,left1,top1,width1,height1],...]"
	 * areas is an array of rectangle lists with size = AreaTypesCount
	 * [0] = tap areas
	 * [1] = event areas
	 * [2] = refresh areas
	 */
	
	 private void parseAreasStr(String areasStr) {
		 int i;
		 // Every list is replaced with an empty one first, so null, empty or malformed input
		 // leaves no areas at all.
		 for(i = 0; i < VeldeBexWebViewAreaTypes.veldeBexWebViewAreasCount.ordinal(); i++) {
			 areas[i] = new ArrayList<Rect>();
		 }
		 if(areasStr != null && areasStr.length() > 0) {
			 areasStr = areasStr.trim();
			 // Input must start with "[" and end with "]" after trimming.
			 if((areasStr.indexOf("[") != 0) || (areasStr.lastIndexOf("]") != areasStr.length() - 1)) {
				 VeldeBexLog.error("Incorrect areas format " + areasStr);
				 return;
			 }
			 String[] areasArray;
			 areasStr = areasStr.substring(1, areasStr.length()-1);
			 // "[[0,10,20,30,40],[1,0,0,5,5]]" becomes "0,10,20,30,40#1,0,0,5,5"; the character
			 // class also strips any "|".
			 areasStr = areasStr.replaceAll("\\],\\[", "#").replaceAll("[\\]|\\[]", "");
			 if(areasStr.equals("")) {
				 return;
			 }
			 areasArray = areasStr.split("#");
			 for(i = 0; i < areasArray.length; i++) {
				 String[] rect = areasArray[i].split(",");
				 if(rect.length == 5) {
					 try {
					 int areaType = Integer.valueOf(rect[0]);
					 // Fields are type, left, top, width, height: "0,10,20,30,40" gives
					 // Rect(10,20,40,60) in the tap list.
					 Rect area = new Rect(Integer.valueOf(rect[1]), 
				    		Integer.valueOf(rect[2]),
				    		Integer.valueOf(rect[1]) + Integer.valueOf(rect[3]),
				    		Integer.valueOf(rect[2]) + Integer.valueOf(rect[4]));
				     // A type outside 0 to 2 throws ArrayIndexOutOfBoundsException, caught below;
				     // that entry is skipped and later ones are still parsed.
				     areas[areaType].add(area);
					 } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
						 VeldeBexLog.error("Incorrect touchable area " + areasArray[i]);
					 }
				 } else {
					 VeldeBexLog.error("Incorrect number of elements in touchable area " + rect.length);
				 }
			 }
		 }
	 }
	 
	 public void refreshAreas(String areasStr) {
		 /* Clears old areas, then parses and adds the new ones */
		 parseAreasStr(areasStr);
	 }
	 
	 private synchronized boolean inAreas(VeldeBexWebViewAreaTypes type, float x, float y) {
		 // Coordinates round up, and Rect.contains includes left and top but excludes right and
		 // bottom: for Rect(10,20,40,60), x=9.2 becomes 10 and is inside, x=39.5 becomes 40 and is
		 // outside.
		 int xx = (int)Math.ceil(x);
		 int yy = (int)Math.ceil(y);
		 
		if(areas[type.ordinal()] == null)
			return false;
		 /* go through all areas*/
		 for(Rect rect: areas[type.ordinal()]) {
			 if(rect != null && rect.contains(xx, yy)) {
				 return true;
			 }
		 }
		 return false;
	 }
	 
	 public void beginLoadMetadata() {
		// Calls the page's getMetadata only if it is defined and passes its result to the parent
		// through jsCallback; otherwise nothing happens.
		this.loadUrl("javascript:( function () { if(typeof(getMetadata) == 'function') { var resultSrc = getMetadata(); jsCallback.retrieveMetadata(resultSrc); } } ) ()");
	 }
}
