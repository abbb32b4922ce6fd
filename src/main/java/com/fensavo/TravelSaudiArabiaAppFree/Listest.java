/*
 * Shows the guide's contents as a two-level expandable list and opens the chosen page in a reader,
 * map, index or favorites screen. The list comes from parallel arrays: group titles with their
 * icons, and per-group child titles with their page file names, all indexed by the same positions.
 * onCreate builds the adapter through createGroupList and createChildList, wires five toolbar
 * buttons to one shared listener, and shows a one-time hint and any loading error held by the
 * application object. Each navigation picks a screen class or its Portrait variant by asking
 * myApplication.isLargeScreen. onResume records this activity in the application's instance lists,
 * acts on exit and killservice flags, and reports a page view when a tracker exists.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Listest extends ExpandableListActivity {
	private static final int RESULT_QUIT = 0;
	/**
	 * Icon for each group, read in getGroupView at the group's position, so it must keep the same
	 * length and order as groups (12 entries each).
	 */
	private int[] groupsIMGID = { R.drawable.toc_essentials,
			R.drawable.toc_general, R.drawable.toc_transport,
			R.drawable.toc_islamic_culture, R.drawable.toc_other_city,
			R.drawable.toc_small_city, R.drawable.toc_city,
			R.drawable.toc_small_city_other, R.drawable.toc_byarea,
			R.drawable.toc_other_dests, R.drawable.toc_reference_map,
			R.drawable.toc_appendix };

	private String[] groups = { "Essentials", "General", "Transport",
			"Islamic Culture", "Mecca", "Medina", "Riyadh", "Jeddah",
			"Other Cities", "Other Destinations", "Reference Maps", "Appendix" };

	/**
	 * Row i holds the child titles of group i; onChildClick reads childrenURL with the same two
	 * indices, so each row here must match the corresponding childrenURL row in length and order.
	 */
	private String[][] children = {
			{ "Phrasebook", "Eat",
					"Drink",
					"Sleep", "Contact", "Respect", "Stay Healthy",
					"Stay Safe",
					"Units Conversion" },
			{ "General"
					, "Provinces", "Politics", "Economy", "Demographics",
					"History", "Religion", "Culture", "Geography", "Climate",
					"Do", "Buy", "Top 10 Attractions" },
			{ "Get in", "Get around",
			"Yanbu"
			},
			{ "Islamic Culture", "Art", "Arabesque", "Architecture", "Music",
					"Clothing", "Hijab", "Calligraphy", "Pottery" },
			{ "Mecca", "Transport", "See", "Buy, Eat & Drink", "Sleep",
					"History",
					"Government & Economy"
			},
			{ "Medina", "Transport", "See", "Buy & Eat"
			, "Sleep", "Al Madinah", "History", "Religion" },
			{ "Riyadh", "Transport", "Districts", "See & Do",
					"Buy, Eat & Drink", "Sleep", "Stay Safe, Cope & Contact" },
			{ "Jeddah", "Transport", "See & Do", "Buy, Eat & Drink", "Sleep",
					"Stay Safe", "Geography", "History", "Culture"
			}, { "Abha", "Ad Dammam", "Dhahran", "Al Jubail", "Khobar", "Meda'in Saleh", "Najran", "Taif" },

			{"Diriyah", "Dumat Al-Jandal", "Durrat Al-Arus", "Jawatha Mosque", 
			 "Mina", "Muzdalifah", "Tayma", 
			"Uqair", "Rub' al Khali", 
			"Al-Ula", 
			},

			{ "Saudi Arabia", "Saudi Arabia (Detailed)", "Regions",
					"Hajj route", "Mecca", "Medina", "Riyadh" },
			{ "How to Use This Travel Guide", "Useful Websites", "About" }, };

	/**
	 * Asset page names for each child. A name may carry an anchor after '#', and a name equal to
	 * "[[[map]]]" or "[[[nearby]]]" opens a map screen instead of a page.
	 */
	private String[][] childrenURL = {
			{ "Arabic_3phrase.htm", "Saudi_Arabia_eat.htm",
					"Saudi_Arabia_drink.htm",
					"Saudi_Arabia_sleep.htm",
					"Saudi_Arabia_Contact.htm", "Saudi_Arabia_respect.htm",
					"Saudi_Arabia_health.htm", "Saudi_Arabia_stay.htm",
					"iiConversion_of_common_units.htm", },

			{ "Saudi_Arabia.htm", 
					"Provinces_of_Saudi_Arabia.htm", "Saudi_Arabia_politic.htm",
					"Saudi_Arabia_economy.htm", "Saudi_Arabia_demo.htm",
					"Saudi_Arabia_history.htm", "religion_Islam.htm",
					"Saudi_Arabia_culture.htm", "Saudi_Arabia_geo.htm",
					"Saudi_Arabia_climate.htm",
					"Saudi_Arabia_do.htm",
					"Saudi_Arabia_buy.htm", 
					"Saudi_Arabia_10TOP.htm", 

			},
			{ "Saudi_Arabia_trans1.htm",
					"Saudi_Arabia2.htm",
			"Yanbu_al_Bahr.htm",
			},

			{
				"culture.htm",
					"cult_Islamic_art.htm", "culture_Arabesque.htm", "cult_architecture.htm",
					"culture_music.htm",
					"culture_clothing.htm", "culture_Hijab.htm",
					"cult_calligraphy.htm", "culture_pottery.htm"
					
			},

			{ "Mecca.htm", "mecca_trans.htm", "Mecca_seeAndDo.htm", "Mecca_eat.htm",
					"Mecca_sleep.htm",
					"mecca_history.htm", "mecca_politic.htm" 
			},

			{ "Medina.htm", "Medina_trans.htm", "medina_SeeAndDo.htm", "medina_BuyandEat.htm",
					"Medina_Sleep.htm",
					"province_Al_Madinah.htm", "Medina_history.htm",
					"Medina_religion.htm"
			},
			
			{ "Riyadh.htm", "Riyadh_trans.htm",
					"Riyadh_distr.htm",
					"Riyadh_SeeAndDo.htm", "Riyadh_buy.htm", "Riyadh_sleep.htm",
					"Riyadh_stay.htm", 
					},
			{ "city_Jeddah.htm", "city_Jeddah_tr.htm", "city_Jeddah_SeeAndDo.htm", "city_Jeddah1.htm",
					"city_Jeddah_sleep.htm", "city_Jeddah_staySafe.htm", "city_Jedda_geo.htm", "city_Jedda_hist.htm", "city_Jedda_cult.htm" 
			},
			 { "city_Abha.htm", "city_Ad_Dammam.htm", "city_Dhahran.htm", "city_Al_Jubail.htm", "city_Khobar.htm", "ot_Meda_Saleh.htm", "city_Najran.htm", "city_Taif.htm"
			 },

			{ "city_Diriyah.htm", "ot_Dumat_Al_Jandal.htm", "jeddah_Durrat_Al_Arus.htm", "ot_Jawatha_Mosque.htm",
					"city_Mina2C_Saudi_Arabia.htm", "city_Muzdalifah.htm",
 					"ot_Tayma.htm", 
							"ot_Uqair_gair.htm",
							"ot_Rub_al_Khali.htm", 
							"m_Al_Ula.htm", 
					},

			{												
					"map_Saudi_Arabia.htm", "map_Saudi_ArabiaDetailed.htm", "map_Regions.htm",
					"map_Hajj.htm", "Map_mecca.htm", "Map_medina.htm", "Map_reidah.htm" },
			{ "iiTravelInstructionsApps.htm", "iiWebsites.htm",
					"iiAboutApp.htm" } };

	
	/**
	 * Fetched from the application on every onResume; it can be null, so it is checked before use.
	 */
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Same object as this; used inside anonymous listeners and builders, where this would mean the
	 * inner class.
	 */
	private final Context context = this;
	/**
	 * Set by doBindService and cleared by doUnbindService, so an unbind only happens after a bind.
	 */
	boolean mIsBound = false;
	LayoutInflater layoutInflater;
	/**
	 * Assigned in onCreate, so doBindService depends on onCreate having run first.
	 */
	ServiceConnection mConnection;
	static AssetManager assetManager;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		 setContentView(R.layout.index);

		((TextView) findViewById(R.id.topbarTitle)).setText(getString(R.string.app_name));

		 // Fetched before the adapter is built because newGroupView uses it.
		 layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 // Group maps use the key "groupname" and child maps "childname"; each key is bound to the
		 // TextView with the same id in group_row or child_row.
		 SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(this, createGroupList(), R.layout.group_row, 
				 new String[] {"groupname"}, new int[] { R.id.groupname }, createChildList(),
				 R.layout.child_row, new String[] { "childname" }, new int [] { R.id.childname }) {

			 // The superclass binds the title from the group map; this then sets the same title
			 // from groups and the icon from groupsIMGID at the same position.
			 public View getGroupView(int groupPosition, boolean isExpanded,
					 View convertView, ViewGroup parent) {
				 
				 View retval = super.getGroupView(groupPosition, isExpanded, convertView, parent); 
				 ((TextView) retval.findViewById(R.id.groupname)).setText(groups[groupPosition]);

				 
				 ((ImageView) retval.findViewById(R.id.image)).setImageDrawable(getResources().getDrawable(groupsIMGID[groupPosition]));
							
				 return retval; 
			 }
			
			// Inflates group_row with no parent to attach to; getGroupView fills it afterwards.
			public View newGroupView(boolean isExpanded, ViewGroup parent) {
				return layoutInflater.inflate(
						R.layout.group_row, null, false);
			}

		};

		setListAdapter(mAdapter);
		
		// The hint appears only while the application's first-launch flag is set, and clearing the
		// flag at once limits it to a single showing.
		if (((myApplication) getApplication()).getFirstLaunch()) {
			Toast.makeText(context, "Tap Menu > \"How to Use This Guide\" to read about this application",
				     Toast.LENGTH_LONG).show();
			((myApplication) getApplication()).setFirstLaunch(false);

		}

		// Code 1 reports a file-system problem and 2 a favorites problem; any other positive code
		// shows the dialog with an empty message, and zero or less shows nothing.
		int loading = ((myApplication) getApplication()).getloadingErrorCode();
		String message = "";
		if (loading > 0){
			switch (loading){
			case 1:	
				message = "Something wrong with file system, map may not be available";
				break;
			case 2: 
				message = "Something went wrong when loading favorites, they may not be available";
				break;
			}
			 // The dialog cannot be cancelled with back, and its OK button only dismisses it.
			 new AlertDialog.Builder(context)
			 	.setMessage(message)
			 	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int which) {			
			 		}
				 		 	})
			 	.setCancelable(false)
			 	.create().show();
			
			
		}
		
		// Both callbacks are empty; binding happens only through doBindService.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
			}

			public void onServiceDisconnected(ComponentName className) {
			}
		};

		 // All five buttons share mButtonListener, which dispatches on the clicked view's id.
		 findViewById(R.id.button1).setOnClickListener(mButtonListener);
		 findViewById(R.id.button2).setOnClickListener(mButtonListener);
		 findViewById(R.id.button3).setOnClickListener(mButtonListener);
		 findViewById(R.id.button4).setOnClickListener(mButtonListener);
		 findViewById(R.id.button5).setOnClickListener(mButtonListener);
	}
	
	 protected void onSaveInstanceState(Bundle outState) {
	 }

	/**
	 * Looks up the page name with the same indices used for the titles. For example, group 4
	 * ("Mecca") child 2 ("See") gives "Mecca_seeAndDo.htm", which is sent as the "url" extra to
	 * TravelApp or TravelAppPortrait. Returns true so the list treats the click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		String url = childrenURL[groupPosition][childPosition];
		Intent i = new Intent();
		// Map marker: opens the map screen with type "map" and clears the application id.
		if(url.equals("[[[map]]]")){
				 if (myApplication.isLargeScreen(getApplicationContext()))
					 i = new Intent(this, MapScreen.class);
					else i = new Intent(this, MapScreenPortrait.class);
				 i.putExtra("type", "map");
				 ((myApplication) getApplication()).setId("");
				 startActivity(i);
		} else 
			if (url.equals("[[[nearby]]]")){
				 if (myApplication.isLargeScreen(getApplicationContext()))
					 i = new Intent(this, MapScreen.class);
				 else i = new Intent(this, MapScreenPortrait.class);
				 i.putExtra("type", "nearby");
				 ((myApplication) getApplication()).setId("nearby");
				 startActivity(i);

		} else {
			if (myApplication.isLargeScreen(getApplicationContext()))
				i = new Intent(this, TravelApp.class);
			else i = new Intent(this, TravelAppPortrait.class);
			// an anchor after '#' is passed separately from the page name
			if (url.contains("#")){
				// "page.htm#sec" becomes url "page.htm" with anchor "sec"; the anchor goes both
				// into the intent and onto the application object.
				String[] arUrl = url.split("#");
				url = arUrl[0];
				String anchor = arUrl[1];
				i.putExtra("anchor", anchor);
				((myApplication) getApplication()).setAnchor(anchor);
			}
			i.putExtra("url", url);
			// Request code 0; onActivityResult ignores all results.
			startActivityForResult(i, 0);
		}

		return (true);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);

	     // Each configuration change delivered to this callback requests portrait orientation.
	     this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 }
	
	 /**
	  * Builds one single-entry map per group, in array order, which sets each group's position in
	  * the list.
	  */
	 private List<HashMap<String, String>> createGroupList() {
		 ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		 for ( int i = 0 ; i < groups.length; ++i ) {
			 HashMap<String, String> m = new HashMap<String, String>();
			 m.put("groupname", groups[i]);
			 result.add( m );
		 }
		 return result;
	 }

	 /**
	  * Builds one inner list per children row with one map per title; an empty row would yield a
	  * group with no children.
	  */
	 private List<ArrayList<HashMap<String, String>>> createChildList() {
		 ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
		 for ( int i = 0 ; i < children.length ; ++i ) {
			 // Second-level lists
			 ArrayList<HashMap<String, String>> secList = new ArrayList<HashMap<String, String>>();
			 for ( int n = 0 ; n < children[ i ].length; ++n ) {
				 HashMap<String, String> child = new HashMap<String, String>();
				 child.put( "childname", children[i][n] );
				 secList.add( child );
			 }
			 result.add( secList );
		 }
		 return result;
	 }


	 private View.OnClickListener mButtonListener = new View.OnClickListener() {

		 public void onClick(View v) {
			
			 // button1 does nothing; button2 opens the A-Z index page; button3 and button4 open
			 // the map with the same type and id settings as the markers in onChildClick; button5
			 // opens favorites.
			 switch (v.getId()) {
			 case R.id.button1:
				 break;
			 case R.id.button2: {
				 // indexAZ button
				 Intent i;
				 if (myApplication.isLargeScreen(getApplicationContext()))
					 i = new Intent(Listest.this, IndexScreen.class);
					else i = new Intent(Listest.this, IndexScreenPortrait.class);
					i.putExtra("url", "indexAZoverall.htm");
					context.startActivity(i); 
					break;
			 }
			 case R.id.button3:{
				 Intent i;
				 if (myApplication.isLargeScreen(getApplicationContext()))
					 i = new Intent(Listest.this, MapScreen.class);
				 else i = new Intent(Listest.this, MapScreenPortrait.class);
				 i.putExtra("type", "map");
				 ((myApplication) getApplication()).setId("");
				 context.startActivity(i); 
	
			 break;}
			 case R.id.button4: 
			 {
				 Intent i;
				 if (myApplication.isLargeScreen(getApplicationContext()))
					 i = new Intent(Listest.this, MapScreen.class);
					else i = new Intent(Listest.this, MapScreenPortrait.class);
				 i.putExtra("type", "nearby");
				 ((myApplication) getApplication()).setId("nearby");
				 context.startActivity(i); 
			 break;
			 }
			 case R.id.button5: {
				 Intent i;
				 if (myApplication.isLargeScreen(getApplicationContext()))
					 i = new Intent(Listest.this, Favorites.class);
					else i = new Intent(Listest.this, FavoritesPortrait.class);
					
				 context.startActivity(i);
			 }
			 }

		 }
	 };

	 /**
	  * The options menu comes from R.menu.menu; onOptionsItemSelected handles its howto, about and
	  * exit items.
	  */
	 public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.menu, menu);
		 return true;
	 }

	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 // The howto and about items open fixed pages in the reader, and both report the item as
		 // handled.
		 case R.id.howto:
		 {Intent i;
		 if (myApplication.isLargeScreen(getApplicationContext()))
			 i = new Intent(Listest.this, TravelApp.class);
			else i = new Intent(Listest.this, TravelAppPortrait.class);
		 i.putExtra("url", "iiTravelInstructionsApps.htm");
		 startActivityForResult(i, 0);
		 return true;}
		 case R.id.about:
		 {
			 Intent i;
			 if (myApplication.isLargeScreen(getApplicationContext()))
				 i = new Intent(Listest.this, TravelApp.class);
				else i = new Intent(Listest.this, TravelAppPortrait.class);
			 i.putExtra("url", "iiAboutApp.htm");
			 startActivityForResult(i, 0);
			 
			 return true;}
		 // Calls the application's killApp, not this class's private one, then defers to the
		 // superclass.
		 case R.id.exit:
			 ((myApplication) getApplication()).killApp();
			 return super.onOptionsItemSelected(item);
		 default:
			 return super.onOptionsItemSelected(item);
		 }
	 }
	
	 /**
	  * Sets only the header title and adds no items.
	  */
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 menu.setHeaderTitle("App menu");
	 }
	
	 /**
	  * Decodes the packed list position into a group index and, for children, a child index, then
	  * toasts them. Any other position type returns false, leaving the item unhandled.
	  */
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 ExpandableListView.ExpandableListContextMenuInfo info =
			 (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		 String s = ((TextView)info.targetView).getText().toString();
		
		 int type =
			 ExpandableListView.getPackedPositionType(info.packedPosition);
		 if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			 int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			 int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			 Toast.makeText(this, s + ": Child " + childPos + " clicked in group " + groupPos,
					 Toast.LENGTH_SHORT).show();
			 return true;
		 } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			 int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			 Toast.makeText(this, s + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
			 return true;
		 }
		 return false;
	 }

	 /**
	  * BIND_AUTO_CREATE creates LocationService if it is not already running. The flag is set so
	  * doUnbindService knows a binding exists.
	  */
	 void doBindService() {
		 Log.d(null, "dobindservice()");
		 bindService(new Intent(this, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
		 mIsBound = true;
	 }

	 void doUnbindService() {
		 // The guard stops unbindService being called for a connection that was never bound, which
		 // Android rejects with an IllegalArgumentException.
		 if (mIsBound) {
			 unbindService(mConnection);
			 mIsBound = false;
		 }
	 }

	 /**
	  * The search key opens the A-Z page in the reader with findOnPage set and consumes the event.
	  * The back key launches the home screen as a new task, and the event then still goes to the
	  * superclass.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			 Intent i;

			 if (myApplication.isLargeScreen(getApplicationContext()))
				 i = new Intent(Listest.this, TravelApp.class);
				else i = new Intent(Listest.this, TravelAppPortrait.class);
		 		 i.putExtra("findOnPage", true);
		 		 i.putExtra("url", "indexAZoverall.htm");
		 		 startActivityForResult(i, 0);
		 		 return true;
		 } else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// back goes to the home screen
				Intent setIntent = new Intent(Intent.ACTION_MAIN);
		        setIntent.addCategory(Intent.CATEGORY_HOME);
		        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(setIntent);
		 }
		 return super.onKeyDown(keyCode, event);
	 }

    @Override
    protected void onStart() {
       // Marks the app as in the foreground; onPause clears this and onResume sets it again.
       super.onStart();
       ((myApplication) getApplication()).setIsInForeground(true);
    }

	 @Override
	 protected void onStop() {
		 super.onStop();
	 }

	 @Override
	 protected void onResume() {
		 super.onResume();
		// Because && binds tighter than ||, this adds the activity when the list is empty, or when
		// the last entry is non-null and belongs to a different component. Resuming the same
		// screen twice in a row adds it only once, while allInstances gets an entry on every
		// resume.
		if (myApplication.instances.size() == 0 ||
				myApplication.instances.get(myApplication.instances.size() - 1) != null &&
				!(myApplication.instances.get(myApplication.instances.size() - 1).getComponentName().equals(this.getComponentName())))
		  myApplication.instances.add(this);
		myApplication.allInstances.add(this);

		       ((myApplication) getApplication()).setFromLocation("");
		       ((myApplication) getApplication()).setIsInForeground(true);
		       
		       boolean killservice = false; 
		       boolean killapp = false; 
		       // With extras, both flags come from the intent and default to false. Without
		       // extras, killservice copies DownloadService.killService and killapp stays false.
		       Bundle extras = getIntent().getExtras();
		       if (extras != null){
		    	    killservice = extras.getBoolean("killservice", false); 
		    	    killapp = extras.getBoolean("exit", false); 
			        
		       } else { killservice = DownloadService.killService; }
		       
		       // killApp ends the process, so when both flags are set the stopService below is not
		       // reached.
		       if (killapp) { killApp();}
		       if (killservice) {
		        	stopService(new Intent(this, DownloadService.class));
		       }
		       
		   // The page view "/TOC" is reported only when the application supplies a tracker.
		   tracker = ((myApplication) getApplication()).getTracker();
		   if (tracker !=null)
		    tracker.trackPageView("/TOC");
	 }
	
	 /**
	  * Clears the download notification and stops DownloadService before System.exit(0) ends the
	  * process.
	  */
	 private void killApp(){
			DownloadService.killNotif();
		    stopService(new Intent(this, DownloadService.class));
			System.exit(0);		
	 }

	 @Override
	 protected void onPause() {
		 // The foreground flag is cleared on every pause; isFinishing only adds a log entry.
		 super.onPause();
		 ((myApplication) getApplication()).setIsInForeground(false);
		
		 if (isFinishing()) {
			 Log.d("Listest onPause", "isFinishing");
		   }
	 }

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
	 }
}
