/*
 * Shows bundled HTML guide pages from the assets folder aFull in a WebView and routes each tapped
 * link: web, mail, phone, store and geo links open in other apps, links to other asset pages open
 * a new instance of this screen or its portrait variant, and plain ".htm" links load in place. An
 * anchor from the intent extras or from a URL fragment is kept both in the anchor field and in the
 * application object, and onPageFinished jumps to it once the bare page has loaded. onPause stores
 * the scroll percent and URL in the application so that a return from the map or nearby screen can
 * restore the position. Page HTML is read straight from assets to derive favorite titles, map ids
 * and coordinates, and find-in-page is driven by a dialog together with the volume keys.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TravelApp extends Activity {

	private WebView mWebView;
	ExpandableListAdapter mAdapter;
	ExpandableListView listView;
	ProgressDialog loadingDialog;
	ProgressDialog favDialog;
	ProgressDialog locationDialog;
	ServiceConnection mConnection;
	/**
	 * Reassigned from getAssets() before each asset read, so its earlier value is never relied on.
	 */
	static AssetManager assetManager;
	GoogleAnalyticsTracker tracker;

	/**
	 * Starts as the "url" extra and is then overwritten by onPageStarted with the last path
	 * segment of each ordinary page load.
	 */
	String urlValue = "";
	String titleValue = "";
	String oldTitleValue = "";
	private final Context context = this;
	/**
	 * While true, the volume keys step through find matches instead of acting normally.
	 */
	boolean findIsInProgress = false;
	String from = "";
	String titleExtra = "";

	String s = "";
	/**
	 * Fragment of the current page; the same value is mirrored into the application object, and
	 * onResume reads it back from there.
	 */
	String anchor = "";
	/**
	 * onPageFinished runs the anchor jump and the scroll restore only while this is true; each
	 * ordinary page start sets it, and it is cleared just before an anchor jump is issued.
	 */
	boolean load = true;
	boolean findOnPage = false;

	boolean mIsBound = false;

	int heightWithTopbar = 400;
	int heightWithOutTopbar = 430;
	/**
	 * Used only by getTitle to choose the truncation length; with this value of 300 the
	 * 39-character limit applies.
	 */
	int width = 300;
	
	static final int DIALOG_FIND = 1;
	static final int DIALOG_ALERT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		Bundle extras = getIntent().getExtras();
		// Without extras, urlValue stays empty and the initial load targets the asset folder root,
		// which onPageStarted answers by finishing.
		if (extras != null){
			urlValue = extras.getString("url");
			from = extras.getString("from");
			titleExtra = extras.getString("title");
			anchor = extras.getString("anchor");
			findOnPage = extras.getBoolean("findOnPage");
			if(anchor!=null && !anchor.equals(""))
				((myApplication)getApplication()).setAnchor(anchor);
		}

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Page scripts reach this object under the global name "Android".
		mWebView.addJavascriptInterface(new JavascriptInterface(this,getApplicationContext(),((myApplication)getApplication())), "Android");


		mWebView.setWebViewClient(new WebViewClient() {

			// Loading the bare folder root closes the screen; a URL with a non-empty fragment is
			// reloaded without it, and any other URL starts the loading dialog and updates
			// urlValue.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {                        

				if(url.replaceAll("file:///android_asset/aFull/", "").equals(""))
					finish();
				else if(url.contains("#") && url.indexOf("#")<url.length()-1 && !url.contains("javascript:")){
					String arurl[] = url.split("#");
					String s = arurl[0];
					anchor= arurl[1];

					((myApplication)getApplication()).setAnchor(anchor);
					view.loadUrl(s);
					load = false;
				}
				else{
					// Any earlier loading dialog is dismissed first so that only one stays on
					// screen.
					load = true;
					if(loadingDialog != null && loadingDialog.isShowing()) 
						loadingDialog.dismiss();
					try{
						// ProgressDialog.show can throw IllegalArgumentException when the window
						// is not usable; it is ignored and the page still loads.
						loadingDialog = ProgressDialog.show(mWebView.getContext(), "", "Loading. Please wait...", true);}
					catch (IllegalArgumentException e) { }
					// Keeps only the file name, e.g. ".../aFull/city.htm" gives "city.htm".
					String urlar[] = url.split("/");
					String s = urlar[urlar.length-1];

					urlValue = s;
					TextView topBarTitle = (TextView) findViewById(R.id.topbarTitle);
					topBarTitle.setText(getString(R.string.app_name));

					view.clearMatches();

					// Fallback so the loading dialog closes after five seconds even if
					// onPageFinished does not dismiss it.
					mWebView.postDelayed(new Runnable(){
						public void run() {
							if(loadingDialog != null && loadingDialog.isShowing()) 
								loadingDialog.dismiss();
						}
					}, 5000);
				}
			}

			// Resets the favorite icon, marks it pressed when the current file plus anchor is a
			// saved favorite, then either jumps to the anchor or restores the saved scroll
			// position, and finally records the URL in the application and the tracker.
			public void onPageFinished(WebView view, String url) {

				ImageView addToFav = (ImageView) findViewById(R.id.addToFav);
				addToFav.setImageResource(R.drawable.tg_fav_add_xml);

				// Once the asset prefix is stripped, an empty string means the folder root was
				// loaded.
				String tempUrl = url.replaceAll("file:///android_asset/aFull/","");

				if(tempUrl.equals(""))
					finish();
				else{
					
					String webviewUrl = null;
					if(mWebView!=null)
						webviewUrl = mWebView.getUrl();
					// getUrl can be null before a page is committed, and in that case the favorite
					// check and the anchor handling are skipped.
					if(webviewUrl != null){

						String curFile = "";
						String urlar[] = mWebView.getUrl().split("/");
						curFile = urlar[urlar.length-1];
						tempUrl = curFile;
						if(anchor!=null && !anchor.equals(""))
							tempUrl += "#" + anchor;

						// Compares against every favorite and does not stop at the first match;
						// the icon is set to pressed on each match.
						int i=0;
						while(i<myApplication.Favorites.size()){
							if(myApplication.Favorites.get(i).url.equals(tempUrl))
								((ImageView) findViewById(R.id.addToFav)).setImageResource(R.drawable.tg_fav_add_pressed);
							i++;
						}            	
						
						if(load){

							if(anchor!=null && !anchor.equals("")){
								((myApplication)getApplication()).setFromLocation("");

								String curFileHTML = "";
								// getClass().toString() includes the package name, which contains
								// "Free", so this check holds for this class.
								if(getClass().toString().contains("Free")){
									if(curFile.contains(".htm")){
										try{								
											assetManager = getAssets();								
											InputStream fstream = assetManager.open("aFull/"+curFile.split("#")[0]);
											curFileHTML = getFile(fstream);

										}catch (Exception e) { e.printStackTrace(); }								
									}	                    		
									// If the page has no name="anchor" attribute, the jump goes to
									// "buyfull" instead. A file name without ".htm" leaves
									// curFileHTML empty, which also ends in "buyfull".
									Pattern p = Pattern.compile("name\\s?=\\s?\""+anchor+"\"", Pattern.CASE_INSENSITIVE);
									Matcher m = p.matcher(curFileHTML);
									if(!m.find()) anchor = "buyfull";
								}

								// Waits 800 ms before jumping to the fragment with
								// location.replace, so no extra history entry is added; the anchor
								// is escaped by toJsStringContent before it goes into the script.
								view.postDelayed(new Runnable() {
									public void run() {
										if(!anchor.equals("")){
											String js = "javascript:window.location.replace('#"+toJsStringContent(anchor)+"');";
											load = false;
											mWebView.loadUrl(js);
										}
									}
								}, 800);

							}else{

								// The scroll position is restored only when coming back from the
								// map or nearby screen, when the saved URL matches this page
								// without its fragment, and when the percent is positive; the
								// percent is then reset to 0 so that it is used once.
								final float scrollPercent = ((myApplication)getApplication()).getScrollPercent();
								String fromLocation = ((myApplication)getApplication()).getFromLocation();
								if(fromLocation!=null && (fromLocation.equals("map") || fromLocation.equals("nearby") ) && !url.contains("javascript:") ){
									((myApplication)getApplication()).setFromLocation("");
									String scrollURL = ((myApplication)getApplication()).getScrollUrl();
									String originalURL = mWebView.getUrl().split("#")[0];
									if(originalURL.equals(scrollURL) && scrollPercent>0){
										((myApplication)getApplication()).setScrollPercent(0);

										view.postDelayed(new Runnable() {									
											public void run() {			

												// Example: content height 2000, top 0, percent 0.25
												// gives a scroll to y = 500.
												float webviewsize = mWebView.getContentHeight() - mWebView.getTop();

												float positionInWV = webviewsize*scrollPercent;

												int positionY = Math.round(mWebView.getTop() + positionInWV);

												mWebView.scrollTo(0, positionY);
         									}
         								}, 500);
         								loadingDialog.dismiss();
         							}
         						}
         					}

	               			// Final dismissal of the loading dialog; the field is cleared so that
	               			// later checks see no dialog.
	               			if(loadingDialog != null && loadingDialog.isShowing())
	               				try{loadingDialog.dismiss(); loadingDialog = null;}catch (IllegalArgumentException e) {}    	       			
	               		}
	           		}

					// The URL is stored unless its fragment is exactly "javascript".
					if(tempUrl==null || tempUrl.split("#").length<=1 || !tempUrl.split("#")[1].equals("javascript"))
						((myApplication)getApplication()).setUrl(tempUrl);   	        	

					// tracker is set in onResume, so pages that finish before it is set are not
					// tracked.
					if(tracker != null){					  
						tracker.setCustomVar(1, "TravelApp Navigation", tempUrl);
						tracker.trackPageView("/travelApp");
					}
				}
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				if(loadingDialog != null && loadingDialog.isShowing()) 
					loadingDialog.dismiss();

				// A missing asset page warns, except for the folder root.
				if(errorCode == ERROR_FILE_NOT_FOUND && !failingUrl.equals("file:///android_asset/aFull/"))
					Toast.makeText(TravelApp.this, "Wrong link! Please notify developers!", Toast.LENGTH_LONG).show();

			}

			// Returns true for every URL, so the WebView never navigates by itself; in-place loads
			// go through view.loadUrl.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				// http or https anywhere in the string hands the link to an external viewer
				// through ACTION_VIEW.
				if(url.indexOf("http://")>-1 || url.indexOf("https://")>-1){
			    	Uri uri = Uri.parse(url);
		    	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	    startActivity(intent);
				}else  if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("market:") || url.startsWith("geo:")) {
					if(url.startsWith("market:")){
						if(tracker != null){
							tracker.trackEvent("Market", "Buy Full", "TravelApp", 1);
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}else{
					// Links not ending in ".htm" open in a new screen, plain pages load in place
					boolean anotherHTML = true;
					// Only a URL whose first ".htm" ends it loads in place. For example "b.htm"
					// loads here, while "b.htm#see" and "b.html" open a new screen.
					if(url.indexOf(".htm") == url.length()-4)
						anotherHTML = false;
					if(anotherHTML){
						Intent intent;
						// The list of screens the new activity joins is chosen by isLargeScreen:
						// TravelApp when it returns true, TravelAppPortrait otherwise. The current
						// full title goes along as the "title" extra.
						if(myApplication.isLargeScreen(getApplicationContext()))
							intent = new Intent(TravelApp.this, TravelApp.class);
						else
							intent = new Intent(TravelApp.this, TravelAppPortrait.class);
						intent.putExtra("url", url.replaceAll("file:///android_asset/aFull/", ""));
						intent.putExtra("title", titleValue);
						startActivityForResult(intent, 0);
					}else{
						// An in-place load drops any previous anchor so that onPageFinished does
						// not jump within the new page.
						anchor = "";
						((myApplication)getApplication()).setAnchor(anchor);
						view.loadUrl(url);
					}
				}
				return true;
			}

		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			// The alert texts "calc" and "calc finished" act as signals that show and hide a
			// progress dialog. Any other text opens a non-cancelable dialog whose OK button
			// confirms the alert, and returning true tells the WebView that the alert has been
			// handled.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
				if(message.equals("calc")){
					locationDialog = ProgressDialog.show(mWebView.getContext(), "", "Please wait...", true);
					result.confirm();
				}else if(message.equals("calc finished")){
					if(locationDialog!=null)
						locationDialog.dismiss();
					result.confirm();
				}else{
					new AlertDialog.Builder(TravelApp.this.context)
					.setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();
				}
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation to every origin that asks and retains the grant, so no prompt
				// is shown.
				callback.invoke(origin, true, true);
			}

		});

		WebSettings mySettings = mWebView.getSettings();
		mySettings.setSavePassword(false);
		mySettings.setSaveFormData(false);
		mySettings.setJavaScriptEnabled(true);
		mySettings.setSupportZoom(true);
		mySettings.setBuiltInZoomControls(true);

		// After recreation, the saved WebView history is restored instead of loading urlValue
		// again.
		if (savedInstanceState != null)
			mWebView.restoreState(savedInstanceState);
		else{

			mWebView.loadUrl("file:///android_asset/aFull/"+urlValue);

		}

		mWebView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_LOW);

		// Both callbacks are empty; the connection exists only so that doBindService and
		// doUnbindService have an object to pass.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) { }

			public void onServiceDisconnected(ComponentName className) {
			}
		};

		//Find in Page
		if(findOnPage){
			// The flag is cleared at once so that the find dialog opens only once for this intent.
			findOnPage = false;
			showDialog(DIALOG_FIND);
			findIsInProgress = true;
		}
		
		findViewById(R.id.button1).setOnClickListener(mButtonListener);
		findViewById(R.id.button2).setOnClickListener(mButtonListener);
		findViewById(R.id.button3).setOnClickListener(mButtonListener);
		findViewById(R.id.button4).setOnClickListener(mButtonListener);
		findViewById(R.id.button5).setOnClickListener(mButtonListener);
		findViewById(R.id.addToFav).setOnClickListener(mButtonListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) { 
		// super.onSaveInstanceState is not called; the bundle holds only the WebView state that
		// onCreate restores.
		mWebView.saveState(outState);
	} 


	/**
	 * Returns "" for an empty URL or a file without ".htm". Otherwise it returns the text of the
	 * last "<!-- id:... -->" comment, e.g. "<!-- id:abc -->" gives "abc", and "poly" when there is
	 * more than one.
	 */
	private String getId(String url){
		String id = "";
		if(!url.equals("")){
			String curFileHTML = "";
			String curFile = "";

			curFile = url;
			System.out.println(curFile);

			if(curFile.contains(".htm")){
				try{								
					assetManager = getAssets();
					InputStream fstream = assetManager.open("aFull/"+curFile.split("#")[0]);
					curFileHTML = getFile(fstream);
				}catch (Exception e) { e.printStackTrace(); }

				// Exactly one whitespace character must follow "<!--" and precede "-->".
				Pattern myPattern = Pattern.compile("<!--\\sid:(.*?)\\s-->");
				Matcher myMatcher = myPattern.matcher(curFileHTML);
				int count = 0;
				while(myMatcher.find()){
					id = myMatcher.group(1);
					count++;
				}
				// A page with several ids is shown as a polygon
				if(count>1)
					id = "poly";
				return id;
			}
		}
		return id;
	}

	/**
	 * Builds the favorite title for "file.htm#anchor". It prefers the h3/h4 heading near the
	 * anchor, then the first bold text of two or more characters, and then the page's centered h3.
	 * Generic or clashing titles get the page title appended, and the result is truncated for
	 * display.
	 */
	private String getTitle(String url){
		String title = "";
		if(!url.equals("")){
			String curFileHTML = "";
			String curFile = "";

			// When the URL has no fragment, the anchor falls back to the one stored in the
			// application.
			String urlar []= url.split("#");
			curFile = urlar[0];
			String anchor = "";
			if(urlar.length>1)
				anchor = urlar[1];
			if(anchor==null || anchor.equals(""))
				anchor = ((myApplication)getApplication()).getAnchor();

			// Only names whose first ".htm" ends them are read, so a URL that still has "#..."
			// attached yields "".
			if(curFile.indexOf(".htm")==curFile.length()-4){
				try{								
					assetManager = getAssets();
					InputStream fstream = assetManager.open("aFull/"+curFile);
					curFileHTML = getFile(fstream);
				}catch (Exception e) { e.printStackTrace(); }

				if(anchor != null && !anchor.equals("")){

					// The first match from BNDM.findAll is used; plain indexOf is the fallback
					// when that list is empty.
					List<Integer> idx = BNDM.findAll("<a name=\""+anchor+"\"", curFileHTML);
					int headerIndex;
					// The start is moved 25 characters back so that a heading that opens just
					// before the anchor tag falls inside the window.
					if(!idx.isEmpty() && idx.get(0) != null)
						headerIndex = idx.get(0) - 25;
					else
						headerIndex = curFileHTML.indexOf("<a name=\""+anchor+"\"") - 25;															
					// A missing anchor gives -1 - 25 = -26, and an anchor in the first 25
					// characters also gives a value below 1; in both cases only the page title is
					// used.
					if(headerIndex>0){
						String temp = curFileHTML.substring(headerIndex, Math.min(headerIndex+300, curFileHTML.length()));

	            	     	// Searches a window of at most 300 characters. Inner tags are stripped
	            	     	// and entities fixed before trimming.
	            	     	Pattern myPattern = Pattern.compile("<h[34].*?>(.*?)</h[34]>");
	            	     	Matcher myMatcher = myPattern.matcher(temp);
	        				if(myMatcher.find()){

	        					title = myMatcher.group(1);	        					
	        					title = title.replaceAll("<.*?>", "").trim();
	        					title = fixEscapeChars(title).trim();
	        				}
	        				// Bold texts shorter than two characters are skipped, and the loop
	        				// goes on to the next bold element.
	        				if(title.equals("")){
	        					myPattern = Pattern.compile("<b>(.*?)</b>", Pattern.DOTALL);
	        	        		myMatcher = myPattern.matcher(temp);
	        					while(myMatcher.find() && title.equals("")){

	        						title = myMatcher.group(1);
	        						title = title.replaceAll("<.*?>", "").trim();
	        						title = fixEscapeChars(title).trim();

	        						if(title.length()<2)
	        							title = "";
	        					}			    							    					
	        				}										
					}
				}				

				// Page-level title taken from the first centered h3 in the whole file.
				String topTitle = "";
				Pattern myPattern = Pattern.compile("<h3\\s*?align\\s?=\\s?\"center\"\\s*?>(.*?)</h3>");
				Matcher myMatcher = myPattern.matcher(curFileHTML);
				if(myMatcher.find()){

					topTitle = myMatcher.group(1);

					topTitle = topTitle.replaceAll("<.*?>", "");
					topTitle = fixEscapeChars(topTitle).trim();
				}
				// Section names that repeat across many pages; a title equal to one of these is
				// made unique by appending the page title.
				ArrayList<String> nonUniqueTitles = new ArrayList<String>();
				nonUniqueTitles.add("See");
				nonUniqueTitles.add("Do");
				nonUniqueTitles.add("Buy");
				nonUniqueTitles.add("Eat");
				nonUniqueTitles.add("Drink");
				nonUniqueTitles.add("Sleep");
				nonUniqueTitles.add("Get in");
				nonUniqueTitles.add("Directions");
				nonUniqueTitles.add("Directions:");
				nonUniqueTitles.add("Get around");
				nonUniqueTitles.add("Get out");
				nonUniqueTitles.add("Stay safe");
				nonUniqueTitles.add("Contact");
				nonUniqueTitles.add("Cope");
				nonUniqueTitles.add("History");
				nonUniqueTitles.add("Architecture");
				nonUniqueTitles.add("Architecture and style");
				nonUniqueTitles.add("Garden");
				nonUniqueTitles.add("Construction");
				nonUniqueTitles.add("Organ");
				nonUniqueTitles.add("Bells");
				nonUniqueTitles.add("Collection");
				nonUniqueTitles.add("Statistics");
				nonUniqueTitles.add("Installations");
				nonUniqueTitles.add("Design");
				nonUniqueTitles.add("Role");
				nonUniqueTitles.add("Budget");
				nonUniqueTitles.add("Mid-range");
				nonUniqueTitles.add("Splurge");
				nonUniqueTitles.add("Groceries and markets");

				String tempUrl = curFile;
				if(anchor!=null && !anchor.equals(""))
					tempUrl += "#" + anchor;

				// The title counts as a clash when a favorite with the same name points to a
				// different URL.
				boolean favAlreadyExists = false;
				for(int i=0; i<myApplication.Favorites.size(); i++){
					if(myApplication.Favorites.get(i).name.equals(title)){
						if(!myApplication.Favorites.get(i).url.equals(tempUrl))
							favAlreadyExists = true;
					}
				}
				// && binds tighter than ||, so a clash alone appends the page title. Example:
				// title "See" with page title "Jeddah" gives "See - Jeddah".
				if(title.equals("")) 
					title = topTitle;
				else if(!topTitle.equals(title) && !topTitle.equals("") && nonUniqueTitles.contains(title) || favAlreadyExists){
					title += " - " + topTitle;
				}

				// Only the text before the first "/" is kept.
				title = title.split("/")[0].trim();

				// titleValue keeps the untruncated title; only the returned value is shortened.
				oldTitleValue = titleValue;
				titleValue = title;

				// Truncate titles more on narrow screens
				if(width<500){
					// Example: a 45-character title becomes its first 36 characters plus "...", 39
					// in total.
					if(title.length()>39)
						title = title.substring(0, 39-3) +"...";
				}else{
					if(title.length()>59)
						title = title.substring(0, 59-3) +"...";
				}
			}
		}
		return title;
	}

	/**
	 * "&amp;" is replaced first, so "&amp;eacute;" becomes "&eacute;" and is then replaced too.
	 * The accented entities and &pound; all become U+FFFD.
	 */
	private String fixEscapeChars(String source){
		String result = source;
		Pattern pat = Pattern.compile("&amp;");
		Matcher mat = pat.matcher(result);
		result = mat.replaceAll("&");    		    		    	    		    		    	    		    		        
		pat = Pattern.compile("&eacute;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");    		    		    	    		    		    	    		    		        
		pat = Pattern.compile("&oacute;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&ntilde;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&iacute;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&igrave;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&eacute;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&egrave;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&aacute;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");
		pat = Pattern.compile("&pound;");
		mat = pat.matcher(result);
		result = mat.replaceAll("\uFFFD");    		    		    	    		    		    	    		    		    
		return result;
	}

	/**
	 * Returns the text after the first "coords:" in the page up to the next whitespace, e.g.
	 * "coords:a,b " gives "a,b". It returns "" when there is no match or the file name does not
	 * end in ".htm".
	 */
	private String getCoords(String url){
		String coords = "";
		if(!url.equals("")){
			String curFileHTML = "";
			String curFile = "";

			curFile = url;
			System.out.println(curFile);
			if(curFile.indexOf(".htm")==curFile.length()-4){
				try{								
					assetManager = getAssets();
					InputStream fstream = assetManager.open("aFull/"+curFile);
					curFileHTML = getFile(fstream);
				}catch (Exception e) { e.printStackTrace(); }

				Pattern myPattern = Pattern.compile("coords:(.*?)\\s");
				Matcher myMatcher = myPattern.matcher(curFileHTML);
				if(myMatcher.find()){
					coords = myMatcher.group(1);            	    	
				}
			}
		}
		return coords;
	}

	/**
	 * Any read error is printed and whatever was read so far is returned, so callers get an empty
	 * or partial string rather than an exception.
	 */
	public static String getFile(InputStream fstream) throws Exception {

		String result = "";
		try {
			// Convert our input stream to a BufferedReader
			DataInputStream in = new DataInputStream(fstream);
			// Decodes as UTF-8 and appends "\n" after every line, including the last one.
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String strLine;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				result+= strLine+"\n"; 
			}
			//Close the input stream
			in.close();
		}catch (Exception e){//Catch exception if any
			System.err.println("Error: " + e.getMessage());
		}finally{
			// The stream is closed here even when reading fails.
			if (fstream != null) { try {fstream.close();}catch (IOException e) {} }
		}
		return result;    	
	}    

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change locks this screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and clears the anchor so that the previous page
		// does not jump.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() ) {
			mWebView.goBack();
			anchor = "";
			((myApplication)getApplication()).setAnchor(anchor);
			return true;
		}
		else if ((keyCode == KeyEvent.KEYCODE_BACK)){
			// With no history left, the last entry is removed from myApplication.instances before
			// the screen finishes.
			myApplication.instances.remove(myApplication.instances.size()-1);
			finish();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && findIsInProgress){
            // findNext(true) moves forward and findNext(false) moves back, matching the hint text
            // in the find dialog.
            mWebView.findNext(true);
            return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && findIsInProgress){
			mWebView.findNext(false);
        	return true;
		}else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			// Search opens the overall A-Z index page and the find dialog together.
			mWebView.loadUrl("file:///android_asset/aFull/indexAZoverall.htm");
			showDialog(DIALOG_FIND);
			findIsInProgress = true;
        	return true;
       }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.game_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

	    // Handle item selection
	    if (item.getItemId() == R.id.find) {
	    	// findCancel clears the highlights and returns the volume keys to normal use.
	    	showDialog(DIALOG_FIND);
	    	findIsInProgress = true;
		        return true;
	    } else if (item.getItemId() == R.id.findCancel) {
	    	mWebView.clearMatches();
	    	findIsInProgress = false;
	        	return true;
        } else if (item.getItemId() == R.id.about) {
        	mWebView.loadUrl("file:///android_asset/aFull/iiAboutApp.htm");
        		return true;
        } else if (item.getItemId() == R.id.howto) {
        	mWebView.loadUrl("file:///android_asset/aFull/iiTravelInstructionsApps.htm");
        		return true;
	    } else if (item.getItemId() == R.id.exit) {
	    	((myApplication)getApplication()).killApp();
	        	return true;
	    } else {
	        result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
	
	
	/**
	 * Only DIALOG_FIND is built here; every other id returns null. The Activity keeps the dialog
	 * after first creation, so this setup runs once per id.
	 */
	protected Dialog onCreateDialog (int id) {

        Dialog RetDialog = null;
        switch (id) {
        case DIALOG_FIND:
            
            // custom dialog
            final Dialog findDialog = new Dialog(context);
            findDialog.setContentView(R.layout.dialog);
            findDialog.setTitle("Find on page");
            final EditText findText = (EditText)findDialog.findViewById(R.id.findText);
    		// With select-all on focus, the hint text is replaced as soon as the user types.
    		findText.setText("Type here");
			findText.setSelectAllOnFocus(true);
            TextView text = (TextView) findDialog.findViewById(R.id.text);
            text.setText("Use volume down/up to search next/prev\n");
            Button ButtonOK = (Button) findDialog.findViewById(R.id.Button01);
            ButtonOK.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mWebView.clearMatches();
            		// Previous highlights are cleared before the new search.
            		mWebView.findAll(String.valueOf(findText.getText()));
            		try {
            	        // Invoked by reflection where WebView has this method; any failure is
            	        // ignored and the search still runs.
            	        Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
            	        m.invoke(mWebView, true);
            	    } catch (Exception ignored) {}

					try{findDialog.dismiss();}catch (IllegalArgumentException e) {}
            	}
            });
            Button ButtonCancel = (Button) findDialog.findViewById(R.id.Button02);
            ButtonCancel.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		try{findDialog.dismiss();}catch (IllegalArgumentException e) {}
            	}
            });

            RetDialog = findDialog;
            break;

        default:
            break;
        }
        return RetDialog;
    }

	@Override
	public void onDetachedFromWindow() {
		// An exception thrown while detaching is logged and swallowed instead of crashing the
		// screen.
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			Log.d("MyViewFlipper", "Stopped a viewflipper crash");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		// Registers this screen with the application on every resume and marks the app as in the
		// foreground.
		myApplication.instances.add(this);
		myApplication.allInstances.add(this);
		((myApplication)getApplication()).setIsInForeground(true);
		
		boolean killapp = false;
		
		String urlExtra = "";
		
		Bundle extras = getIntent().getExtras();

		String url = ((myApplication)getApplication()).getUrl();

		if(extras != null){
			// An "exit" extra ends the whole process through System.exit(0).
			killapp = extras.getBoolean("exit",false);
			urlExtra = extras.getString("url");
		}

		if(url != null)
			url = url.replaceAll("file:///android_asset/aFull/", "");

		// The "url" extra is used only when the application holds no URL.
		if((url==null || url.equals("")) && extras != null)
			url = urlExtra;

		String urlar[] = url.split("/");
		String s = urlar[urlar.length-1];

		if(killapp){
			System.exit(0);
	    }		
		
		anchor = ((myApplication)getApplication()).getAnchor();
		
		
		// Favorite check on resume, using urlValue plus the application's anchor, e.g.
		// "city.htm#see".
		String tempUrl = urlValue;
		if(anchor!=null && !anchor.equals(""))
			tempUrl += "#" + anchor;
		int i=0;
		while(i<myApplication.Favorites.size()){
			if(myApplication.Favorites.get(i).url.equals(tempUrl))
				((ImageView) findViewById(R.id.addToFav)).setImageResource(R.drawable.tg_fav_add_pressed);
			i++;
		}

		// The tracker is fetched on every resume; the WebView callbacks skip tracking while it is
		// null.
		tracker = ((myApplication)getApplication()).getTracker();	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if(isFinishing())
			Log.d("TravelApp onPause","isFinishing");
        
		// Dialogs are dismissed so that none stay attached to a window that may be going away.
		if(loadingDialog != null && loadingDialog.isShowing()) 
			try{
				loadingDialog.dismiss();
				loadingDialog = null;
				}catch (IllegalArgumentException e) {}
		if(favDialog != null && favDialog.isShowing())
			favDialog.dismiss();

		((myApplication)getApplication()).setIsInForeground(false);

		// Saves the scroll percent and the fragment-free URL; onPageFinished later restores them
		// after a return from the map or nearby screen.
		float scrollPercent = calculateProgression(mWebView);
		((myApplication)getApplication()).setScrollPercent(scrollPercent);			
		String gurl = mWebView.getUrl();
		if(gurl!=null && !gurl.trim().equals("")){
			gurl = gurl.split("#")[0];
			((myApplication)getApplication()).setScrollUrl(gurl);
		}
		
		// The anchor is cleared here, which is why onResume reads it back from the application.
		anchor = "";
		((myApplication)getApplication()).setAnchor(anchor);
	}	

	@Override
	protected void onStop() {
		super.onStop();
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private static String toJsStringContent(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Example: scrollY 500, top 0, content height 2000 gives 0.25. A zero content height makes the
	 * float division yield infinity or NaN rather than throw.
	 */
	private float calculateProgression(WebView content) {
      float positionTopView = content.getTop();
      float contentHeight = content.getContentHeight();
      float currentScrollPosition = content.getScrollY();
      float percentWebview = (currentScrollPosition-positionTopView) / contentHeight;
      return percentWebview;
  }

	/**
	 * Binds LocationService with auto-create using the empty connection and records the bound
	 * state.
	 */
	void doBindService() {
		Log.d(null,"dobindservice()");
		bindService(new Intent(this, 
				LocationService.class), 
				mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	void doUnbindService() {
		// mIsBound ensures unbindService is called only after a bind has been recorded.
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}
  	    	
  	
	/**
	 * Each button opens the matching screen; isLargeScreen picks the landscape or portrait class.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		public void onClick (View v) {
			int id = v.getId();
			if ( id == R.id.button1 ){

				Intent intent;
				if(myApplication.isLargeScreen(getApplicationContext()))
					intent = new Intent(TravelApp.this, Listest.class);
				else
					intent = new Intent(TravelApp.this, ListestPortrait.class);
				startActivity(intent);	    	    	                	
				// Only the list button finishes this screen after starting the next one.
				finish();

			}else if ( id == R.id.button2 ){
				
				Intent intent;
				if(myApplication.isLargeScreen(getApplicationContext()))
					intent = new Intent(TravelApp.this, IndexScreen.class);
				else
					intent = new Intent(TravelApp.this, IndexScreenPortrait.class);
				startActivity(intent);	    	    	                	
				
			}else if ( id == R.id.button3 ){
				    String urlar[] = mWebView.getUrl().split("/");
					String url = urlar[urlar.length-1];

			    	Intent intent;
					if(myApplication.isLargeScreen(getApplicationContext()))
						intent = new Intent(TravelApp.this, MapScreen.class);
					else
						intent = new Intent(TravelApp.this, MapScreenPortrait.class);

		    		// The map screen gets the page id, the URL and the coordinates, and the id and
		    		// URL are also stored in the application.
		    		String id2 = getId(url);
		    		intent.putExtra("id", id2);
		    		((myApplication)getApplication()).setId(id2);
		    	    
		    	    intent.putExtra("url", url);
		    	    ((myApplication)getApplication()).setUrl(url);
		    	    intent.putExtra("coords", getCoords(url.split("#")[0]));
		    	    	    		    	    
		    	    intent.putExtra("type","map");
	
		    	    // Sleeps 300 ms on the calling thread before the map screen is started.
		    	    try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
		    	    ((myApplication)getApplication()).setLastActivity("TravelApp");

		    		startActivity(intent);

			} else if ( id == R.id.button4 ) {
				
				Intent intent;
				if(myApplication.isLargeScreen(getApplicationContext()))
					intent = new Intent(TravelApp.this, MapScreen.class);
				else
					intent = new Intent(TravelApp.this, MapScreenPortrait.class);
				
				intent.putExtra("type","nearby");
				((myApplication)getApplication()).setId("nearby");

				((myApplication)getApplication()).setLastActivity("TravelApp");
				
				startActivity(intent);

			} else if ( id == R.id.button5 ) {
	
					Intent intent;
					if(myApplication.isLargeScreen(getApplicationContext()))
						intent = new Intent(TravelApp.this, Favorites.class);
					else
						intent = new Intent(TravelApp.this, FavoritesPortrait.class);
	    	    	startActivity(intent);
				
			} else if ( id == R.id.addToFav ) {

				try{favDialog = ProgressDialog.show(mWebView.getContext(), "",  "Adding Favorite. Please wait...", true);
				}catch (IllegalArgumentException iae) {iae.printStackTrace();}
				
			    // Takes the current file name and appends the anchor when the URL has no fragment
			    // of its own.
			    String urlar[] = mWebView.getUrl().split("/");
				String curFile = urlar[urlar.length-1];
				
			    	if(anchor!=null && !anchor.equals("") && !curFile.contains("#"))
			    		curFile = curFile+"#"+anchor;

					// Refuses non-".htm" files, empty titles and the A-Z index page.
					String title = getTitle(curFile);		    		
		    		if(!curFile.contains(".htm") || title==null || title.trim().equals("") || curFile.contains("indexAZoverall"))
		    			Toast.makeText(context, "Cannot add to favorites", Toast.LENGTH_SHORT).show();
	    			else{
					
						JavascriptInterface javascript = new JavascriptInterface(context, getApplicationContext(), ((myApplication)getApplication()));

		    			// Example: anchor "see" makes curFile "city.htm#see" above, so this test
		    			// fails, the anchor field is reset to "", and "city.htm#see" is saved. The
		    			// field stays cleared afterwards.
		    			if(!anchor.equals("") && !anchor.equals("#") && !curFile.contains("#"))		    				
		    				anchor = "#"+anchor;
		    			else
		    				anchor = "";
		    			
	                    // The icon turns pressed only when saveFavorites reports success.
	                    boolean favSaved = javascript.saveFavorites(title,curFile+anchor);	
	                    if(favSaved)
	                    	((ImageView)findViewById(R.id.addToFav)).setImageResource(R.drawable.tg_fav_add_pressed);                        	
                    	
						if(favDialog!=null && favDialog.isShowing())
							favDialog.dismiss();              
	    			}
					
					// Fallback so the adding dialog closes after five seconds whatever path was
					// taken.
					mWebView.postDelayed(new Runnable() {
						public void run() {
							if(favDialog!=null && favDialog.isShowing())
	            				favDialog.dismiss();
		        		}						
					}, 5000);
				
			}
		}
    };

}
