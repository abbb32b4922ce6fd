/*
 * Downloads a map file over HTTP into the app's folder under external storage's Android/obb,
 * resuming a partial file with a Range request when allowed. onStartCommand reads either download
 * parameters or a network-change notice from the intent extras and posts one message to a
 * ServiceHandler on a background HandlerThread. That handler runs downloadFile, which streams
 * bytes while updating an ongoing progress notification, or it shows a no-WiFi notification.
 * Public static flags (serviceState, downloadIsOn, killService) can be read and set from outside,
 * and clearing downloadIsOn ends the read loop. onCreate must build the handler before
 * onStartCommand or onBind use it.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fensavo.TravelSaudiArabiaAppFree.MapClasses.MapDownloadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
    /**
     * Mirrored into myApplication through setServiceState in onCreate, onStartCommand and
     * onDestroy, so both copies stay equal.
     */
    public static boolean serviceState=false;
  
  @Override
  public void onCreate(){
    serviceState=true;
    ((myApplication)this.getApplication()).setServiceState(serviceState);
    
    Log.d("SERVICE-ONCOMMAND","onCreate");
    context=this.getApplicationContext();
    
    mNM=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    
    //NON-BINDING SERVICE
         HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_LESS_FAVORABLE);
         // The thread must be started before getLooper, which returns null for an unstarted thread
         // and otherwise waits until the looper exists.
         thread.start();
         
         // Get the HandlerThread's Looper and use it for our Handler 
             mServiceLooper = thread.getLooper();
             // Every message to this handler runs on the background thread, so downloadFile's
             // blocking network and file I/O stays off the main thread, and queued starts run one
             // after another.
             mServiceHandler = new ServiceHandler(mServiceLooper);
             
         //BINDING SERVICE
         mMessenger = new Messenger(mServiceHandler);
 }
  
  private Context context;
  SharedPreferences preferences;
  private Looper mServiceLooper;
  private ServiceHandler mServiceHandler;
  /**
   * Static so the static killNotif can reach it; it stays null until the first onCreate.
   */
  private static NotificationManager mNM;    
  /**
   * Set true after a finished download and reset to false by each onStartCommand.
   */
  public static boolean killService=false;
  /**
   * Wraps the same handler, so messages sent by a bound client are queued alongside those from
   * onStartCommand; cleared in onDestroy.
   */
  Messenger mMessenger;
    
  
  // Handler that receives messages from the thread
 private final class ServiceHandler extends Handler {
     public ServiceHandler(Looper looper) {
         super(looper);
     }
     @Override
     public void handleMessage(Message msg) {
    	 // onStartCommand chooses what: MSG_DOWNLOAD unless a network-change start reported a
    	 // non-WiFi type.
    	 switch (msg.what) {
        case MSG_DOWNLOAD:
        	downloadFile();
        	Log.d("SERVICE_MESSAGE","downloadFile finished, downloadedMapFileSize="+downloadedMapFileSize+", mapFileSize="+mapFileSize);
        	// Counts as finished only when the bytes in the file, including any resumed prefix,
        	// equal mapFileSize from myApplication; a paused loop or an exception leaves
        	// downloadedMapFileSize smaller, so no finish notice appears.
        	if (downloadedMapFileSize==mapFileSize) {
        		// notif is still null if downloadFile never got as far as the progress
        		// notification (no connection, too little space, an early exception).
        		if (notif!=null) {
        			notif.contentView.setTextViewText(R.id.status_text,"Download is finished, click here");
        			notif.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
        		    // Assigning rather than OR-ing drops FLAG_ONGOING_EVENT, so the finished
        		    // notice can be dismissed and clears itself when clicked.
        		    notif.flags=Notification.FLAG_AUTO_CANCEL;
        		    
        		    Intent notificationIntent = new Intent(context, MapScreen.class);
                    notificationIntent.putExtra("type", "nearby");
                    notificationIntent.putExtra("killservice", true);
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
                    // so the new extras take effect.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    notif.contentIntent=contentIntent;
        		    // Re-posts under id 2, which downloadFile cancelled after its loop, now as the
        		    // service's foreground notification.
        		    startForeground(2, notif);
        		}
        		killService=true;

        		Toast.makeText(context, getString(R.string.app_name)+ ": map has finished downloading", Toast.LENGTH_LONG).show();
        	}
            break;
        case MSG_NOWIFI:
        	showNoWiFiNotification("Click for download options please",getString(R.string.app_name));
        	break;
        default:
                super.handleMessage(msg); 
    	 }
     }
 }

  
  //Messages between service and download activity
  long mapFileSize=0;
  /**
   * True only while the read loop runs; setting it false stops the loop after the current chunk.
   * onDestroy and any download exception reset it.
   */
  public static boolean downloadIsOn=false;
 
  long actualMapSize;
  String downloadUrl;
  String currentFileName; //unique file name for resuming
  /**
   * Expected total size in bytes, taken from the extras; it is the divisor for progress and, in
   * whole MB, the basis of the space check.
   */
  long actualFileSize=0;

  static final int MSG_DOWNLOAD=1;
  static final int MSG_NOWIFI=2;
  
  /**
   * Bytes in the file after the last completed loop, compared by the handler against mapFileSize.
   */
  long downloadedMapFileSize=0;
 
  /**
   * Only changes the wording of the paused notice.
   */
  boolean wifibool=true;
  /**
   * True makes the output stream truncate and skips the Range header; also forced true when the
   * server ignores a Range.
   */
  boolean startFromScratch=false;
  
  Notification notif=null;
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
     serviceState=true;
     ((myApplication)this.getApplication()).setServiceState(serviceState);
      
	  Log.d("SERVICE-ONCOMMAND","onStartCommand, serviceIsOn: "+serviceState);
      killService=false;

	  // Each start posts exactly one message; msg.what may be switched to MSG_NOWIFI below.
	  Message msg = mServiceHandler.obtainMessage();
	  msg.arg1 = startId;
	  msg.what=MSG_DOWNLOAD;
      Bundle extra= intent.getExtras();
      if (extra!=null) {
    	Log.d("SERVICE-ONCOMMAND","extra != null");
    	// getBoolean defaults to false, so an intent without this key is handled as a download
    	// request carrying URL, file name and size.
    	boolean networkStateBool=extra.getBoolean("networkStateBool");
          	
    	if (!networkStateBool) {
    		Log.d("SERVICE-ONCOMMAND","!networkStateBool");
    		
    		// These fields persist, so a later network-change start, which leaves them alone,
    		// downloads the same URL and file and resumes it, because startFromScratch is set
    		// false there.
    		mapFileSize=((myApplication)this.getApplication()).getMapFileSize();
    		startFromScratch=extra.getBoolean("startFromScratch");
    		Log.d("SERVICE-ONCOMMAND","startFromScratch: "+startFromScratch);
    		downloadUrl=extra.getString("downloadUrl");
          	currentFileName = extra.getString("fileName");
          	actualFileSize = extra.getLong("actualFileSize");
              
          	Log.d("SERVICE-URL",downloadUrl);
    	}
    	else {
    		startFromScratch=false;
    	    int networkState = extra.getInt("networkState");
    	    Log.d("SERVICE-NETWORK-STATE",String.valueOf(networkState));
    	    
    	    final int type= extra.getInt("networkType");
    	    // Only TYPE_WIFI keeps MSG_DOWNLOAD; any other type replaces it with MSG_NOWIFI, so no
    	    // download runs for this start.
    	    if (type == ConnectivityManager.TYPE_WIFI) {
    	    	wifibool=true;
    	    }
    	    else {
    	    	wifibool=false;
    	    	msg.what=MSG_NOWIFI;
    	    }
    	    Log.d("SERVICE-DOWNLOAD",String.valueOf(downloadIsOn));
    	}
      }
	  
	  mServiceHandler.sendMessage(msg);
      
      // If the process is killed, the system does not restart the service until an explicit start
      // arrives.
      return START_NOT_STICKY;
  }
  
  @Override 
  public void onDestroy(){
	  Log.d("SERVICE-DESTROY", "DESTROY");
	  mMessenger=null;
	  mServiceHandler=null;
	  // quit discards pending messages; a download already running keeps reading until
	  // downloadIsOn is cleared on the next line.
	  mServiceLooper.quit();
      downloadIsOn=false;      
      mNM.cancelAll();
      serviceState=false;
      ((myApplication)this.getApplication()).setServiceState(serviceState);
  }
  
  //implements method from Service-class
  @Override
  public IBinder onBind(Intent intent){
    // Binds only when the intent action equals this class's fully qualified name; any other bind
    // intent gets null.
    if (DownloadService.class.getName().equals(intent.getAction())){
      Log.d("SERVICE-BOUND","Bound by intent "+intent);
      return mMessenger.getBinder();
    } 
      
      return null; 
  }
  
  public void downloadFile(){
      // Uses the URL and file name from the most recent download start.
      downloadFile(downloadUrl,currentFileName);
  }
  
  void showNotification(String contentbody,String contenttitle) {
    // Posted under id R.string.app_name, apart from the progress id 2, so both can show;
    // showNoWiFiNotification uses the same id and replaces it.
    Notification notification = new Notification(R.drawable.warning_icon, getString(R.string.app_name),System.currentTimeMillis()); //alert-icon  
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    Intent intent = new Intent(this, Listest.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    notification.setLatestEventInfo(this, contenttitle, contentbody, pendingIntent);
    mNM.notify(R.string.app_name, notification); 
  }
  
  void showNoWiFiNotification(String contentbody,String contenttitle) {
	    Notification notification = new Notification(R.drawable.warning_icon, getString(R.string.app_name),System.currentTimeMillis()); //alert-icon  
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;

	    Intent intent = new Intent(this, MapDownloadDialog.class);
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    notification.setLatestEventInfo(this, contenttitle, contentbody, pendingIntent);
	    mNM.notify(R.string.app_name, notification);
	  }
  
  Notification showProgressNotification(){
	  Notification notification = new Notification(R.drawable.icon,getString(R.string.app_name) + " download", System.currentTimeMillis());
	  // The ongoing flag keeps the progress notice from being swept away while the download runs.
	  notification.flags |= Notification.FLAG_ONGOING_EVENT;
	  
	  RemoteViews contentView= new RemoteViews(getPackageName(),R.layout.download_progress);
	  notification.contentView=contentView;
	  notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_menu_save);
	  notification.contentView.setTextViewText(R.id.status_text, "Map download in progress: "+myApplication.filename+".map");
	  notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
	  
	  Intent notificationIntent = new Intent(this, MapDownloadDialog.class);
	  PendingIntent contentIntent= PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	  notification.contentIntent = contentIntent;
	  mNM.notify(2, notification);
	  
	  return notification;
  }
  
  public void downloadFile(String fileURL, String fileName){
      StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // Free space in MB: e.g. 25,600 blocks of 4,096 bytes = 104,857,600 bytes = 100 MB. The
      // double cast on the block size keeps the product from overflowing int.
      double MB_Available = (stat_fs.getAvailableBlocks() * (double) stat_fs.getBlockSize()/1024)/1024;
      Log.d("MB",""+MB_Available);
    
	  ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      // With neither WiFi nor mobile connected (a device without a mobile radio has no mobile
      // info), nothing is read, and downloadedMapFileSize keeps its earlier value.
      if (!wifi.isConnectedOrConnecting() && (mobile==null || !mobile.isConnectedOrConnecting())) {
        Toast.makeText(this, "There is no internet connection detected, it is necessary to download a map file", Toast.LENGTH_LONG).show();
        stopSelf();
      }
      else {
        try{
          File SDCardRoot = new File(Environment.getExternalStorageDirectory()+"/Android/obb/");
          // mkdir creates one level only, so obb and then the package folder are made in two
          // steps.
          if(!SDCardRoot.exists()||!SDCardRoot.isDirectory()){
            SDCardRoot.mkdir();
          }
          SDCardRoot=new File(SDCardRoot.getAbsolutePath()+"/"+this.getPackageName());
          if(!SDCardRoot.exists()||!SDCardRoot.isDirectory()){
              SDCardRoot.mkdir();
          }
          Log.d("CURRENT PATH",SDCardRoot.getPath());
          
          long existingMapSize=0;
          
          Log.d("TEST","-1 "+fileName);
          
          File file = new File(SDCardRoot.getPath(),fileName);
          Log.d("TEST","0");
    
          // The resume point is the partial file's current length, unless a fresh start was
          // requested.
          if(file.exists()& (!startFromScratch)){
        	  existingMapSize=file.length();
            Log.d("existingMapSize",""+existingMapSize);
          }
        
          Log.d("TEST","1");
          
          URL url = new URL(fileURL);
          Log.d("TEST","2");
          HttpURLConnection c = (HttpURLConnection) url.openConnection();
          Log.d("TEST","3");
          c.setRequestMethod("GET");
          c.setDoInput(true);
          
          Log.d("TEST","4");
          
          // resume a partial download from where the existing file ends
          if ((existingMapSize>0) && !startFromScratch) { 
            // Open-ended range: a 3,145,728-byte partial file yields "bytes=3145728-", asking for
            // everything after it.
            String selection="bytes="+existingMapSize+"-";
            c.setRequestProperty("Range", selection);
            Log.d("Range",selection);
          }
	         
          Log.d("TEST","5");
          
          c.connect();
          Log.d("TEST","6");
          // A server that ignores the Range answers 200 with the whole file, which then replaces
          // the partial one.
          if ((existingMapSize>0) && c.getResponseCode()==HttpURLConnection.HTTP_OK) {
            existingMapSize=0;
            startFromScratch=true;
          }
    		  
          // Truncated to whole MB: 52,000,000 bytes gives 49. The space check needs more than
          // total MB minus MB already on disk, e.g. 49 − 10 = 39 MB free.
          int fileSize = (int) (actualFileSize/(1024*1024));
          
          Log.d("FILESIZE",""+actualFileSize);
            
          //free storage check, in MB
          if (MB_Available <= (fileSize-existingMapSize/(1024*1024))) {
            // Returns without opening the file, so downloadedMapFileSize keeps its earlier value.
            showNotification("Not enough space","Notification error");
            c.disconnect();
          }
          else {
		    
        	  // Appends to the partial file unless startFromScratch; same path as file above.
        	  FileOutputStream f = new FileOutputStream(new File(SDCardRoot.getPath(),fileName),!startFromScratch);

        	  InputStream in = c.getInputStream();
        
	
	          //NOTIFICATION
        	  notif=showProgressNotification();
        	  notif.contentView.setTextViewText(R.id.status_text, "Map download in progress: "+myApplication.filename+".map");
        	  mNM.notify(2, notif);
	          	
	          //READING FROM INPUTSTREAM AND WRITING IT INTO FILEOUTPUTSTREAM
	          byte[] buffer = new byte[1024];
	          int len1 = 0;
                  int progressOld=1;
	      	  int progress=0;
	      	  long sumlen=existingMapSize;
	      	downloadIsOn=true;
	          // downloadIsOn is checked before each read; read returns -1 at end of stream, which
	          // ends the loop.
	          while ((downloadIsOn) && (len1=in.read(buffer))>0) {
	            f.write(buffer,0,len1);
	            sumlen+=len1;
	            float sumlenfloat=sumlen;
	            // Percent of the full size counting resumed bytes: 26,000,000 of 52,000,000 gives
	            // 50.
	            progress=(int) ((sumlenfloat/actualFileSize)*100.0f);
	                    // Posts only after a rise of 5 or more points, limiting notify calls;
	                    // progressOld starts at 1, so the first update comes at 6%.
	                    if (progress-progressOld>4) {
	                	  Log.d("progress",""+progress);
	                	  notif.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
	                	  mNM.notify(2, notif);
	                          progressOld=progress;
	                    }
	          }	//END WHILE	 
	          if (!downloadIsOn) {
	        	  Log.d("SERVICE-PAUSE",String.valueOf(downloadIsOn));
	          }
	          // Removed whether finished or paused; the handler re-posts it on completion.
	          mNM.cancel(2);
	          Log.d("newyork SUMLEN",""+sumlen);
	          // sumlen began at existingMapSize, so it is comparable with the full mapFileSize.
	          downloadedMapFileSize=sumlen;
	          
	          f.close();
	          in.close();
	          c.disconnect();
          }// end of free space check
        }
        catch(Exception e){
            Log.d("Downloader Exception", e.getClass().toString());
            downloadIsOn=false;
            
            String msg=e.getMessage();
            if (msg!=null) {
            	Log.d("Downloader", msg);
               	  
            	// Only this exact message gets the paused notice; other exceptions are only
            	// logged.
            	if (msg.trim().equals("Connection timed out")){
                    Toast.makeText(this, getString(R.string.app_name)+": map download has stopped", Toast.LENGTH_LONG).show();
                    Log.d("Downloader", "Connection did time out");
               	  
                    if (notif!=null) {
                    	String text="Download is paused.";
                    	if (!wifibool) {text=text+" No WiFi connection detected. Please turn on Wifi and try again.";}
                    	Intent notificationIntent = new Intent(this, MapDownloadDialog.class);
                    	PendingIntent contentIntent= PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    	notif.contentIntent = contentIntent;
                    	notif.contentView.setTextViewText(R.id.status_text, text);
                    	// After an exception in the loop, cancel(2) was never reached, so this
                    	// updates the still-ongoing progress notice in place.
                    	mNM.notify(2, notif);
                    }
            	}
            }
        }
      }
  }
  
	  /**
	   * No-op until a service instance has set mNM; afterwards it clears every notification this
	   * manager posted.
	   */
	  public static void killNotif() { 
	      if (mNM!=null) {
	      mNM.cancelAll();
	      }
  }
    
  /**
   * Hands in-process callers the running instance; onBind returns the Messenger's binder instead.
   */
  public class LocalBinder extends Binder {
	  	
	  DownloadService getService() {
          return DownloadService.this;
      }
  
 }
}
