/*
 * Hosts a WebView browser whose traffic runs either through a local proxy and pipe, or, on Ice
 * Cream Sandwich and later, through a VPN service. onCreate picks the mode from the platform
 * level, builds the views and shows the start dialog. In proxy mode onStart calls startConnection
 * and onStop calls stopApp, so the connection is rebuilt each time the screen returns. In VPN mode
 * the connection starts from onCreateDialog or its listeners and ends through stopApp from
 * onDestroy. Public methods taking a View are layout click handlers that drive navigation and the
 * bookmark, history, SMS, Bluetooth and tool-menu popups. They share currentUrl, historyStore,
 * vpnMode and the popup fields.
 */
package coco.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Handles editor actions for three fields: the address bar, the bookmark URL field and the
 * bookmark title field. onEditorAction tells them apart by view id.
 */
public class LaunchPad extends Activity implements TextView.OnEditorActionListener {
	
	/**
	 * Tag passed with every log call in this class.
	 */
	private static final String TAG = "wj";
	
	// layout widgets
	EditText urlEdit;
    Button searchButton;
	private Button cancelButton;
	WebView webView;
	ProgressBar progressBar;
	ViewGroup rootView;
	
	private View bookmarkView;
    private EditText bookmarkUrlEdit;
	private EditText bookmarkTitleEdit;
	private EditText smsTextEdit;
	private View smsView;
	private View bluetoothView;
	private BluetoothSender bluetoothHelper;
    
	/**
	 * Set by onEditorAction and sendQuery. The page loader in startConnection reads it, and null
	 * there means load the home page, so a restart after onStop reopens the last address.
	 * popAddBookmark reads both fields to prefill the bookmark popup.
	 */
	String currentUrl = null;
	String currentTitle = null;	
    /**
     * Set when the user presses go or done in the bookmark fields; updateBookmark reads the edit
     * fields themselves.
     */
    private String bookmarkUrl = null;
    private String bookmarkTitle = null;
    private String pendingQuery = "";

    private int proxyStatus = 0;
    /**
     * Created and started by startConnection in proxy mode and stopped by stopApp. The loader
     * thread polls it for a peer.
     */
    private PipeServer proxyPipe = null;
    /**
     * Opened by whichever of onCreate or startConnection first finds it null. stopApp closes it
     * and sets it to null, so the next startConnection reopens it.
     */
    LocalStoreDb historyStore = null;
    /**
     * Set true in onCreate on Ice Cream Sandwich or later. It decides whether the lifecycle
     * methods or the start and exit dialogs start and stop the connection.
     */
    boolean vpnMode = false;
    /**
     * Both are 60 percent of the display size, set in initUI.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * CSS block built in initUI with the .box width taken from screenWidth.
     */
    private String pageStyle = "";
    
    /**
     * Each popup is rebuilt by its pop method and kept here so the cancel, exit and menu handlers
     * can dismiss it later.
     */
    private PopupWindow toolMenuPopup = null;
    private PopupWindow addBookmarkPopup = null;
    private PopupWindow smsPopup = null;
    private PopupWindow bluetoothPopup = null;
    PopupWindow historyPopup=null;
    PopupWindow bookmarkPopup=null;
    HistoryAdapter historyAdapter=null;
    HistoryAdapter bookmarkAdapter=null;
    /**
     * Non-null only after startConnection ran in VPN mode. stopApp uses that to decide whether to
     * unregister it and stop the VPN service.
     */
    private BroadcastReceiver vpnReceiver = null;
    
	/**
	 * Set in onCreate, so getAppContext returns null until the first activity has been created.
	 */
	static private Context appContext;
	
	static public Context getAppContext() {
		return appContext;
	}

	/**
	 * Request codes that onActivityResult switches on.
	 */
	public static final int REQUEST_ENABLE_BT = 1;
	public static final int REQUEST_SELECT_BT = 2;
	public static final int REQUEST_SENDAPP_BT = 3;
	public static final int REQUEST_AUDIO_DONE = 4;
	public static final int REQUEST_VPN_SERVICE = 5;
	
    //
    // url regular expression pattern
	//
    private final static String url_regex = "^[(http|ftp|https)://]*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";  
    /**
     * Used with find() and anchored at the start, it matches text that opens with a word of
     * letters, digits, '-' or '_' followed by at least one dot-separated word. For example
     * 'example.com/page' matches, while 'hello world' has no dot after its first word and is sent
     * to search instead.
     */
    private final static Pattern urlPattern = Pattern.compile(url_regex);    
    /**
     * Overwritten in initUI with the WebView's own user agent string.
     */
    public static String userAgent = "User-Agent: Mozilla/5.0 (Linux; U; Android 2.2; en-us; sdk Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    /**
     * Script snippet that, on a click of a .delete element inside #content, removes the player and
     * audio elements.
     */
    public static String playerCleanupScript = "<script> $('#content').on('click', '.delete', function(){    $('.jp-jplayer').remove();    $('.jp-audio').remove();}); </script>";
   
    /**
     * Parses the URL only to get its lower-cased host, so the domain check ignores case. Outside
     * VPN mode, a host ending with the hard-coded suffix is skipped without any message. A
     * malformed URL shows its exception message in a toast, and no load happens.
     */
    final void loadPage(WebView webView, String url) {
    	String domain = "";
    	try {
    		final URL obj = new URL(url);	    	
	    	domain = obj.getHost().toLowerCase();
	    	// outside VPN mode, pages of this domain are not loaded
    	    if (vpnMode || !domain.endsWith("soundofhope.org")) {	    	    
	    		// The bar is reset and shown before each load so it tracks the new page from zero.
	    		progressBar.setProgress(0);
	        	progressBar.setVisibility(View.VISIBLE);
	    		AppLogger.logDebug(TAG, "loadpage: "+url);
	    		webView.loadUrl(url);
	    	}
    	} catch (Exception ex) {
    		Toast.makeText(getApplicationContext(),  ex.getMessage(), Toast.LENGTH_SHORT).show();
    	}
    }
	
    
    /**
     * Matches the suffix of URL.getFile(), which keeps the query string, so 'a/song.mp3?x=1' ends
     * in '=1' and returns false. Matching is case-sensitive, so '.MP3' is false, and a malformed
     * URL is also false.
     */
    final boolean isMediaUrl(String url) {
    	boolean ret = false;
    	try {
	    	URL obj = new URL(url);
	    	
	    	String file = obj.getFile();
	    	if (file.endsWith(".mp3") || file.endsWith(".m4a") || file.endsWith(".mp4")
	    		|| file.endsWith(".mid") || file.endsWith(".3gp") || file.endsWith(".ogg")
	    		|| file.endsWith(".wma") || file.endsWith(".wav") || file.endsWith(".ts")
	    		|| file.endsWith(".flac") || file.endsWith(".xmf") || file.endsWith(".mxmf")
	    		|| file.endsWith(".rtttl") || file.endsWith(".rtx") || file.endsWith(".ota")
	    		|| file.endsWith(".imy")  || file.endsWith(".mkv") || file.endsWith(".aif")
	    		|| file.endsWith(".iff") || file.endsWith(".ram") || file.endsWith(".ra"))
	    			ret = true;
    	} catch (MalformedURLException e) {
    	}
    	
    	return ret;
    }
    
    /**
     * Reads VideoView's private field mUri by reflection. Any failure, such as a missing field or
     * a null Uri, is logged and the method returns an empty string.
     */
    static String getVideoUrl(VideoView video) {
    	String ret = "";
    	try {
	    	Field field = VideoView.class.getDeclaredField("mUri");
	    	field.setAccessible(true);    	
	    	ret = ((Uri)field.get(video)).toString();
	    	AppLogger.logDebug(TAG, "video url: "+ret);
    	} catch (Exception e) {
    		AppLogger.logException(e);    		
    	}
    	
    	return ret;
    }     

    /**
     * Must run before any findViewById call, since it sets the content view. On a 480x800 display
     * the popup sizes become 288x480.
     */
    private void initUI() {
			AppLogger.logDebug(TAG, "intializeUI");
	    
	    setContentView(R.layout.main);
	    urlEdit = (EditText)findViewById(R.id.urlText);
	    urlEdit.setOnEditorActionListener(this);
	
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    screenWidth = dm.widthPixels*6/10;
	    screenHeight = dm.heightPixels*6/10;
	    
	    AppLogger.logDebug(TAG, "screenWidth="+screenWidth+" screenHeight="+screenHeight);
	    pageStyle = 
	    	"<style type=\"text/css\">"+
	    	"table{"+
	    	"   border-collapse: collapse;"+
	    	"}"+
	    	"td p, a { "+
	    	"\ttext-decoration:none;"+
	    	"}"+
    		".box {"+
    		"\ttext-overflow:ellipsis;"+
    		"\toverflow:hidden;"+
    		"\twhite-space:nowrap;"+
    		"\twidth: "+screenWidth+"px;"+
            "\tpadding: 8px;"+
            "\tborder-bottom:1px solid #eee;"+
            "}"+
    		"tt {"+
    		"font-size:16px;"+
    		"}"+
    		"lk {"+
    		"font-size:12px; color:#5C5C5C;"+
    		"}"+
	        "</style>";	    
	    
	    progressBar = (ProgressBar)findViewById(R.id.progressbar);
	    webView = (WebView)findViewById(R.id.webview);
	
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// The WebView's own user agent replaces the static default, so later readers of userAgent
		// see the real string.
		userAgent = webView.getSettings().getUserAgentString();
		AppLogger.logDebug(TAG, "useragent="+userAgent);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
	     // setPluginsEnabled is used only up to Eclair MR1; later levels load plugins on demand.
	     if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				webView.getSettings().setPluginsEnabled(true);
	     } else {
				webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
	     }
	    
	    webView.setLongClickable(true);
		// Each listener gets this activity so it can reach the shared fields and methods.
		webView.setOnLongClickListener(new LaunchPadLongClickListener(this));
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setOnTouchListener(new HideKeyboardTouchListener(this));
	    
		webView.setDownloadListener(new DownloadStartListener(this));
		
		webView.setWebChromeClient(new FullscreenVideoController(this));		
	    
	    webView.setWebViewClient(new LaunchWebViewClient(this));
    }

	/**
	 * Builds the main layout through initUI, then inflates the SMS, bookmark and Bluetooth popup
	 * contents once. Reusing them keeps their text and Bluetooth state between popups.
	 */
	private void initViews() {
		
			AppLogger.logDebug(TAG, "onCreate");
	    
	        this.initUI();
	            
		    searchButton = (Button)findViewById(R.id.buttonSearch);
		    cancelButton = (Button)findViewById(R.id.buttonCancel);
		    
		    rootView = (ViewGroup)findViewById(R.id.absView);
		    // The search and cancel buttons share one spot in rootView. Bringing one to the front
		    // picks which is visible: search when idle, cancel while a page loads.
		    rootView.bringChildToFront(searchButton);
		    
		    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    smsView = inflater.inflate(R.layout.sendsms, null,false);
			bookmarkView = inflater.inflate(R.layout.addbookmark, null,false);
			bluetoothView = inflater.inflate(R.layout.bluetooth, null, false);
		    
		    smsTextEdit = (EditText)smsView.findViewById(R.id.editTextSMS);
		    
		    bookmarkUrlEdit = (EditText)bookmarkView.findViewById(R.id.aburledit);
			bookmarkTitleEdit = (EditText)bookmarkView.findViewById(R.id.abtitleedit);
		    bookmarkUrlEdit.setOnEditorActionListener(this);
		    bookmarkTitleEdit.setOnEditorActionListener(this);
		    
		    
		    //
		    // init bluetooth
		    //
		    bluetoothHelper = new BluetoothSender(bluetoothView, this);
	}
	
	/**
	 * Opens the store again if stopApp closed it, then takes one of two paths. In VPN mode it
	 * listens for local "vpnconn" broadcasts and asks for VPN permission. In proxy mode it starts
	 * the proxy and pipe, then loads a page once a peer shows up.
	 */
	final void startConnection() {
		
		if (historyStore==null) {
			historyStore = LocalStoreDb.getInstance(this);
			historyStore.openDatabase();
			historyStore.trimHistory();
		}
		
		registerForContextMenu(webView);
		
    	if (vpnMode) {
    		
    		IntentFilter filter = new IntentFilter("vpnconn");
    		vpnReceiver = new VpnStateReceiver(this);

    		LocalBroadcastManager.getInstance(this).registerReceiver(vpnReceiver, filter);
       	     
	       	 // Prepare to establish a VPN connection. This returns an intent if we
	       	 // need to show a dialog asking the user to grant us permission.
	       	 Intent intent = VpnClient.prepare(this);
	       	 if (intent != null) {
	       		 startActivityForResult(intent, REQUEST_VPN_SERVICE);
	       	 } else {
	       		 // With permission already granted, this goes straight to the same result branch
	       		 // that starts VpnClient, so both paths start the service in one place.
	       		 onActivityResult(REQUEST_VPN_SERVICE, RESULT_OK, null);
	       	 }
	       	 

    	} else {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.connecting).toString(), Toast.LENGTH_LONG).show();
			
			
	    	try {
	    		// Any failure to create or start the pipe is reported in a toast and the log, and
	    		// startup goes on.
	    		proxyPipe = new PipeServer(); 	    			
	    	} catch (Exception ex) {
	    		Toast.makeText(getApplicationContext(),  ex.getMessage(), Toast.LENGTH_SHORT).show();
	    		AppLogger.logDebug(TAG, "cannot create pipe", ex);
	    	}
	    	
	    	AppLogger.logDebug(TAG, "start web proxy");
	    	
	    	ProxyStarter.start(getApplicationContext());
	    	
	    	try {			
				proxyPipe.start();
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),  ex.getMessage(), Toast.LENGTH_SHORT).show();
	    		AppLogger.logDebug(TAG, "cannot start pipe", ex);
			}
	    	
	    	// wait for a peer away from the screen's thread, then load the page on it
	    	new Thread("pipewait") {
	    		@Override
	    		public void run() {
	    	try {
				// Waits 500 ms, then polls every 500 ms for as long as the pipe reports no peer.
				// Interrupts are ignored, and a null pipe ends the wait at once.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
	    	
	    	while (proxyPipe != null && !proxyPipe.isPeerAvailable()) {
	    		try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
	    	}
	    	
	    	// The WebView and progress bar must be touched on the UI thread, so the load is posted
	    	// there.
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    	if (currentUrl==null) {
	    		loadPage(webView, "http://m.homepage.example/index.html");
	    	} else
	    		loadPage(webView, currentUrl);
	    		}
	    	});
	    		}
	    	}.start();
    	}
	}
	
    /**
     * In every mode it stops the pipe, closes the store, unregisters the context menu and cancels
     * any Bluetooth send. In VPN mode it also stops the VPN service if its receiver was
     * registered, broadcasts "appstop", finishes, deletes the cache and files directories and
     * kills the process.
     */
    private void stopApp() {
		if (proxyPipe!=null)
			proxyPipe.stop();
	    if (historyStore!=null) {
	    	historyStore.close();
	    	historyStore=null;
	    }
	    
	    unregisterForContextMenu(webView);
	    bluetoothHelper.cancelBTSendApp();
	    
	    AppLogger.logDebug(TAG, "stopapp");
	    
	    if (vpnMode) {
	    	
	    	AppLogger.logDebug(TAG, "exit v14");
	    	if (vpnReceiver!=null) {
	    		LocalBroadcastManager.getInstance(this).unregisterReceiver((BroadcastReceiver)vpnReceiver);
	    		boolean res = stopService(new Intent(this, VpnClient.class));
	    		AppLogger.logDebug(TAG, "vpnstopped="+res);
	    	}
	    	
	    	Intent sintent = new Intent("appstop");
	    	sintent.putExtra("appstop", "true");
			LocalBroadcastManager.getInstance(this).sendBroadcast(sintent);
			
	    	this.finish();
			
	        NetUtil.deleteRecursively(getCacheDir());
	        NetUtil.deleteRecursively(getFilesDir());	        
	        super.onDestroy();
	        
	    	android.os.Process.killProcess(android.os.Process.myPid());
	    }
    }	
    
    /**
     * Non-cancelable dialog: the negative button leads to exit and the positive one goes back.
     */
    private void showVpnExitDialog() {
        AlertDialog ad = new AlertDialog.Builder(this).create();  
        ad.setCancelable(false); // This blocks the 'BACK' button  
        ad.setMessage(getResources().getText(R.string.vpnexitwarning).toString());        
        ad.setButton(AlertDialog.BUTTON_NEGATIVE,
        		getResources().getText(R.string.exit).toString(), new ExitDialogListener(this));  
        ad.setButton(AlertDialog.BUTTON_POSITIVE, 
        		getResources().getText(R.string.back).toString(), new VpnExitBackListener(this));                      
           ad.show();  		
    }
	
	/**
	 * Click handler; does nothing when the WebView has no back history.
	 */
	public void backQuery(View view) {
		AppLogger.logDebug(TAG, "back clicked");
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}
	
	//
	// bluetooth
	public void btListDevice(View view) {
		bluetoothHelper.openDeviceList();
	}
	public void btSendAppFile(View view) {
		// The MP3 variant passes true to the same sender call.
		bluetoothHelper.btSendAppFile(false);		
	}
	public void btSendAppFileMP3(View view) {
		bluetoothHelper.btSendAppFile(true);
	}	
	/**
	 * Cancels a running send before closing the popup.
	 */
	public void cancelBTSendApp(View view) {
		bluetoothHelper.cancelBTSendApp();
		if (bluetoothPopup!=null)
    		bluetoothPopup.dismiss();		
	}
	
	/**
	 * Stops the load and brings the search button back over the cancel button.
	 */
	public void cancelQuery(View view) {
		AppLogger.logDebug(TAG, "cancel clicked");
		webView.stopLoading();
		rootView.bringChildToFront(searchButton);
	}	
	
	public void cancelSMS(View view) {
    	if (smsPopup!=null)
    		smsPopup.dismiss();
	}
	
	public void cancelUpdBookmark(View view) {
    	if (addBookmarkPopup!=null)
    		addBookmarkPopup.dismiss();		
	}

	/**
	 * Clears the database first, then the adapter's own list. It relies on bookmarkAdapter, which
	 * mgrBookmark sets and exitBookmark sets to null.
	 */
	public void clearAllBookmark(View view) {
		historyStore.clearBookmarks();
		bookmarkAdapter.clearEntries();
		bookmarkAdapter.notifyDataSetChanged();
	}	
	
	public void clearAllHistory(View view) {
		historyStore.clearHistory();
		historyAdapter.clearEntries();
		historyAdapter.notifyDataSetChanged();		
	}	
	
	/**
	 * Both listeners are built once when the activity is constructed and get this activity.
	 */
	AdapterView.OnItemClickListener bookmarkItemClickListener = new BookmarkItemClickListener(this);
	AdapterView.OnItemClickListener historyItemClickListener = new HistoryItemClickListener(this);	
	
	/**
	 * Null checks make repeat calls harmless. Clearing the adapter empties only the copied list,
	 * not the store.
	 */
	public void exitBookmark(View view) {
		if (bookmarkPopup!=null)
			bookmarkPopup.dismiss();
		
		if (bookmarkAdapter!=null) {
			bookmarkAdapter.clear();
			bookmarkAdapter = null;
		}		
	}
	
	public void exitHistory(View view) {
		if (historyPopup!=null)
			historyPopup.dismiss();
		
		if (historyAdapter!=null) {
			historyAdapter.clear();
			historyAdapter = null;
		}
	}
	
	/**
	 * In VPN mode it asks for confirmation first. In proxy mode it calls onStop and onDestroy
	 * directly, which stop the pipe, delete the cache and files directories and finish.
	 */
	public void exitWJ(View view) {
		AppLogger.logDebug(TAG, "exit clicked");
		if (vpnMode) {
			showVpnExitDialog();
		} else {
			onStop();
			onDestroy();
		}
	}
	
	public void forwardQuery(View view) {
		AppLogger.logDebug(TAG, "forward clicked");
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}
	
	/**
	 * Closes the tool menu, then shows the description text in a dialog that only its button can
	 * close.
	 */
	public void help(View view) {
    	if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();
    	
    	String help = getResources().getText(R.string.description).toString();
    	
       AlertDialog ad = new AlertDialog.Builder(this).create();  
       ad.setCancelable(false); // This blocks the 'BACK' button  
       ad.setMessage(help);
       ad.setButton(getResources().getText(R.string.back).toString(), new DismissDialogListener(this));
       ad.show();	  		
	}
	
	public void homeWJ(View view) {
		AppLogger.logDebug(TAG, "home clicked");
		// Goes through loadPage, so the same domain rule applies to the home page.
		loadPage(webView, "http://m.homepage.example/index.html");
	}	
	
	public void mgrBookmark(View view) {
		if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();
		
		// Copies the store's list so the adapter and its later clear() work on a list of their
		// own.
		List<BookmarkEntry> bkList = historyStore.getBookmarks();
		List<BookmarkEntry> entryList = new ArrayList<BookmarkEntry>();
		
		for (int i=0 ; i<bkList.size() ; i++)
			entryList.add(bkList.get(i));
		
		AppLogger.logDebug(TAG, "bklist.size="+entryList.size());
		
		bookmarkAdapter = new HistoryAdapter(this, entryList);
		
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View popView = inflater.inflate(R.layout.bookmark, null,false);
	    
	    ListView listView = (ListView)popView.findViewById(R.id.bookmarklist);
	    listView.setAdapter(bookmarkAdapter);
	    listView.setOnItemClickListener(bookmarkItemClickListener);
	    
		// Full-screen popup drawn at the top-left of the WebView. A background drawable is set so
		// outside touches and back can close it.
		bookmarkPopup = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		bookmarkPopup.setBackgroundDrawable(new BitmapDrawable());
		bookmarkPopup.setOutsideTouchable(true);
		
		bookmarkPopup.showAtLocation(webView, Gravity.NO_GRAVITY, 0, 0);		
	}	
	
    /**
     * For a selected device it reads the address extra and passes it on. A send result always
     * closes the Bluetooth popup and is only logged. The VPN service starts only when permission
     * came back OK, so a refused prompt leaves no VPN running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	 AppLogger.logDebug(TAG, "onActivityResult...");
     switch(requestCode)
     {
     case REQUEST_SELECT_BT:
        if(resultCode == Activity.RESULT_OK)
        {
            Bundle infoB = data.getExtras();
            String addr=infoB.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            bluetoothHelper.selectDevice(addr);
        }
        break;
	    case REQUEST_SENDAPP_BT:
	    	if (bluetoothPopup!=null)
	    		bluetoothPopup.dismiss();
	    	
	    	if (resultCode==RESULT_CANCELED) {
	    		AppLogger.logDebug(TAG, "onActivityResult, Send file failed");
	    	} else {
	    		AppLogger.logDebug(TAG, "onActivityResult, Send file successful");
	    	}
	    	break;
	    	
	    case REQUEST_AUDIO_DONE:
	    	AppLogger.logDebug(TAG, "audio done");
	    	break;
	    	
	    case REQUEST_VPN_SERVICE:
	    	if (resultCode==RESULT_OK) {
	    		AppLogger.logDebug(TAG, "vpn service");
	    		startService(new Intent(this, VpnClient.class));
	    	}
	    	break;	    	
     }

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	AppLogger.logDebug(TAG, "onConfigurationChanged");
		   super.onConfigurationChanged(newConfig);
   }	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestFeature must come before setContentView, which initViews triggers through initUI.
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        appContext = getApplicationContext();
        
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
        	// On Honeycomb and later this allows disk and network work on the main thread.
        	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
        
		if (historyStore==null) {
			historyStore = LocalStoreDb.getInstance(this);
			historyStore.openDatabase();
			historyStore.trimHistory();
		} 
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			vpnMode = true;
	        this.initViews();	        
		} else {
			this.initViews();
		}
		
        // Dialog id 0 makes the framework call onCreateDialog, which either starts the VPN path or
        // shows the start warning.
        showDialog(0);
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// When the store says the warning is not needed, VPN mode starts at once. Proxy mode
    	// already started in onStart, and returning null shows no dialog.
    	if (!historyStore.shouldShowStartWarning()) {
    		AppLogger.logDebug(TAG, "no start warning");
    		if (vpnMode)
    			startConnection();
    		return null;
    	}
    	
		AlertDialog ad = new AlertDialog.Builder(this).create();  
		ad.setCancelable(false); // This blocks the 'BACK' button  

    	// The warning text and listeners depend on the mode. Both offer continue and
    	// continue-without-showing-again.
    	if (vpnMode) {    		
	        ad.setMessage(getResources().getText(R.string.vpnstartwarning).toString());
	        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.continueshow).toString(), 
	        		new VpnContinueListener(this));
       	    ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.continuenoshow).toString(), 
       	    		new VpnContinueNoShowListener(this));
    	} else {
    		
	        ad.setMessage(getResources().getText(R.string.menuloc).toString()
	        		+getResources().getText(R.string.description).toString());
	        ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.continueshow).toString(), 
	        		new ProxyContinueListener(this));
       	    ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.continuenoshow).toString(), 
       	    		new ProxyContinueNoShowListener(this));
    	}
    	
    	return ad;
    }
    
    @Override
    public void onDestroy() {
            AppLogger.logDebug(TAG, "onDestroy");
            if (vpnMode)
            	stopApp();
            else {
		        NetUtil.deleteRecursively(getCacheDir());
		        NetUtil.deleteRecursively(getFilesDir());
		        this.finish();
		        super.onDestroy();
            }
    }
    
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        int id = textView.getId();
        AppLogger.logDebug(TAG, "onEditorAction: view.id="+id+" action="+actionId);
        switch (id) {
        case R.id.abtitleedit:
	        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL || 
	           actionId == EditorInfo.IME_ACTION_DONE ) {
	        	
	        	bookmarkTitle = textView.getText().toString();	     
	           	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	           	manager.hideSoftInputFromWindow(bookmarkTitleEdit.getWindowToken(), 0);
	           	
	           	 AppLogger.logDebug(TAG, "abTitle="+bookmarkTitle);
	           	
	        	return true;
	        }        	
        	break;
        	
        case R.id.aburledit:
	        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL || 
	           actionId == EditorInfo.IME_ACTION_DONE ) {
	        	
	        	bookmarkUrl = textView.getText().toString();	     
	        	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        	manager.hideSoftInputFromWindow(bookmarkUrlEdit.getWindowToken(), 0);
	        	 
	            if (!bookmarkUrl.startsWith("http://") && !bookmarkUrl.startsWith("https://") && !bookmarkUrl.startsWith("ftp://"))
	            	bookmarkUrl = "http://"+bookmarkUrl;
	             
	            AppLogger.logDebug(TAG, "abUrl="+bookmarkUrl);
	             
	        	return true;
	        }        	
        	break;
        	
        case R.id.urlText:                    	
        	if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL || 
              actionId == EditorInfo.IME_ACTION_DONE ) {
        
        		// Whitespace-only input falls through and returns false. Text that fails
        		// urlPattern becomes a search URL with '&ud=1', so 'hello world' turns into a
        		// search for hello+world.
        		if (textView.getText().toString().trim().length()>0) {
        			currentUrl = textView.getText().toString();
        			if (!urlPattern.matcher(currentUrl).find()) {
        				try {
        					currentUrl = "http://www.google.com/search?q="+URLEncoder.encode(currentUrl, "utf-8")+"&ud=1";
        				} catch (UnsupportedEncodingException e) {
        				}
        			}
        			
        			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        			manager.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
    			
        			if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://") && !currentUrl.startsWith("ftp://"))
        				currentUrl = "http://"+currentUrl;
        			AppLogger.logDebug(TAG, "currentUrl="+currentUrl);
        			loadPage(webView, currentUrl);
        			// Shows the cancel button while the page loads.
        			rootView.bringChildToFront(cancelButton);			
		            
        			return true;
        		}
            }
        	break;
        }
            
       return false;
    }    
    	  
	@Override 
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	       boolean used = true;
	       if(keyCode== KeyEvent.KEYCODE_BACK) {
	          if (webView.canGoBack())
	             webView.goBack();
	       } else if(keyCode == KeyEvent.KEYCODE_HOME) {
	          onStop();
	       } else {
	          used = super.onKeyDown(keyCode, event);
	       }
		   
	       return used;
	   }    
	  
	@Override
	public void onPause() {
		super.onPause();
		AppLogger.logDebug(TAG, "onPause");
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	

	@Override
	public void onResume() {
		super.onResume();
        // Registers again because stopApp unregisters the WebView's context menu.
        registerForContextMenu(webView);
	}	
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    } 
    
    @Override
    public void onStart() {
    	super.onStart();
		AppLogger.logDebug(TAG, "onStart");
		
		// Only proxy mode connects here. VPN mode connects from onCreateDialog or the start
		// dialog.
		if (!vpnMode)
			startConnection();	    
    }

    @Override
    public void onStop() {
    	super.onStop();
    	AppLogger.logDebug(TAG, "onStop");
    	// Proxy mode tears down on every stop, and onStart rebuilds it, reopening currentUrl.
    	if (!vpnMode)
    		stopApp();
    }
    
    /**
     * Fills the reused bookmark fields with the current URL and title as both hint and text. It
     * then opens a popup 280 px high under the tool button and forces the soft keyboard.
     */
    public void popAddBookmark(View v) {
    	if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();
    	
    	if (bookmarkUrlEdit!=null) {
    		bookmarkUrlEdit.setHint(currentUrl);
    		bookmarkUrlEdit.setText(currentUrl);
    	}
    	
    	if (bookmarkTitleEdit!=null) {
    		bookmarkTitleEdit.setHint(currentTitle);
    		bookmarkTitleEdit.setText(currentTitle);    		
    	}
    	
    	AppLogger.logDebug(TAG, "addBookmark1: title="+bookmarkTitleEdit.getText().toString()+" url="+bookmarkUrlEdit.getText().toString());    	
    	
    	addBookmarkPopup = new PopupWindow(bookmarkView, 
        		LayoutParams.FILL_PARENT, 280, true);
    	
    	addBookmarkPopup.setBackgroundDrawable(new BitmapDrawable());
    	addBookmarkPopup.setOutsideTouchable(true);
    	addBookmarkPopup.showAsDropDown(findViewById(R.id.buttonTool), 2, 300);    	
    	
   	   	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   	   	
   	   	manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);  
    	
    	AppLogger.logDebug(TAG, "addBookmark2: title="+bookmarkTitleEdit.getText().toString()+" url="+bookmarkUrlEdit.getText().toString());    	
    }

    public void popGetPromoLink(View v) {
		if (toolMenuPopup!=null)
			toolMenuPopup.dismiss();
		
		// Shows at most two links, in the set's iteration order. Three stored links show only the
		// first two, and none shows the no-link message.
		Set<String> links = historyStore.getLinkUrls(LocalStoreDb.LINKTYPE_PROMO_LINK);
		
		StringBuffer linkStrs = new StringBuffer();
		if (links.size()>0) {
			Iterator<String> itLink = links.iterator();
			linkStrs.append(getResources().getText(R.string.promostatement).toString() + itLink.next());
			if (links.size()>1)
				linkStrs.append("\n"+itLink.next());
		} else {
			linkStrs.append(getResources().getText(R.string.nopromolink).toString());
		}
		
		// Dialog
			
       AlertDialog ad = new AlertDialog.Builder(this).create();  
       ad.setCancelable(false); // This blocks the 'BACK' button  
       ad.setMessage(linkStrs);
       ad.setButton(getResources().getText(R.string.back).toString(), new CloseDialogListener(this));
       ad.show();			
	}
    
    public void popHistory(View v) {
    	if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();
    	
    	// Copies the history list for the adapter, as mgrBookmark does for bookmarks.
    	List<TimestampedUrlEntry> hisList = historyStore.getHistory();
    	List<TimestampedUrlEntry> entryList = new ArrayList<TimestampedUrlEntry>();
    	
    	for (int i=0 ; i<hisList.size() ; i++)
    		entryList.add(hisList.get(i));
    	
    	AppLogger.logDebug(TAG, "hislist.size="+entryList.size());
    	
    	historyAdapter = new HistoryAdapter(this, entryList);
    	
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View popView = inflater.inflate(R.layout.history, null,false);
	    
	    
	    ListView listView = (ListView)popView.findViewById(R.id.historylist);
	    listView.setAdapter(historyAdapter);
	    listView.setOnItemClickListener(historyItemClickListener);
	    
		historyPopup = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		historyPopup.setBackgroundDrawable(new BitmapDrawable());
		historyPopup.setOutsideTouchable(true);
		
		historyPopup.showAtLocation(webView, Gravity.NO_GRAVITY, 0, 0);
    }
    
    public void popNewVer(View v) {
    	String downloadServer = "127.0.0.1";
    	String versionUrl = "http://localhost:9000/mobileversion/";
    	
    	if (vpnMode) {
    		downloadServer = null;
    		versionUrl = "http://"+VpnClient.serverAddress+":9000/mobileversion/";
    	}
    	
    	final String server = downloadServer, url = versionUrl;
    	// ask the server away from the screen's thread, then show what it says on it
    	new Thread("version") {
    		@Override
    		public void run() {
    	// The result is cached in PeerDiscovery, so the server is asked only while latestVersion
    	// is still null.
    	if (PeerDiscovery.latestVersion==null) {
	    	String downloadResponse = NetUtil.downloadText(url, server, 19090);		
			try {
				// Takes the first space-separated token and splits it on ';', so '3.1;abc def'
				// gives version '3.1' and md5 'abc'. A null response or a missing part ends up in
				// the catch.
				String[] verStr = downloadResponse.split(" ")[0].split(";");
				// a version is taken only with the md5 its package is checked against
				PeerDiscovery.latestVersionMd5 = verStr[1];
				PeerDiscovery.latestVersion = verStr[0];
			} catch (Exception ex) {
				AppLogger.logDebug(TAG, "cannot get latest version from server "+ex.toString());
			}
    	}
    	
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
	       AlertDialog ad = new AlertDialog.Builder(LaunchPad.this).create();  
	       ad.setCancelable(false); // This blocks the 'BACK' button 
	       
	       // With a version known, the message fills in a fixed current-version string and the new
	       // version and adds a download button. Otherwise only a failure message and the back
	       // button are shown.
	       if (PeerDiscovery.latestVersion!=null) {			
		       ad.setMessage(getResources().getText(R.string.newversion_msg).toString().replace("$curver$", "2.2")
		    		   .replace("$newver$", PeerDiscovery.latestVersion));
		       ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.download).toString(), new UpdateDownloadListener(LaunchPad.this));
	       } else {
	    	   ad.setMessage(getResources().getText(R.string.newversion_detect_fail).toString());
	       }
	       ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.back).toString(), 
	    		   new DismissPromptListener(LaunchPad.this));
	       ad.show();		
    		}
    	});
    		}
    	}.start();
    }
    
    public void popSendAppByBT(View view) {
    	if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();    	
    	
    	// The popup, 650 px high, opens only when enableBluetooth reports true.
    	if (bluetoothHelper.enableBluetooth()) {
    		bluetoothPopup = new PopupWindow(
    				bluetoothView, LayoutParams.FILL_PARENT, 650, true);
    		bluetoothPopup.setBackgroundDrawable(new BitmapDrawable());
    		bluetoothPopup.setOutsideTouchable(true);
    		bluetoothPopup.showAsDropDown(findViewById(R.id.buttonTool), 2, 10);
    	}    	
    }
    
    public void popSendSMS(View v) {
    	if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();
    	
    	// Resets the message to the default text each time, which drops earlier edits.
    	if (smsTextEdit!=null) {
    		smsTextEdit.setHint("Please download the android software by clicking the link");
    		smsTextEdit.setText("Please download the android software by clicking the link");
    	}
    	
    	smsPopup = new PopupWindow(smsView, 
        		LayoutParams.FILL_PARENT, 320, true);
    	
    	smsPopup.setBackgroundDrawable(new BitmapDrawable());
    	smsPopup.setOutsideTouchable(true);
    	smsPopup.showAsDropDown(findViewById(R.id.buttonTool), 2, 300);    	
    	
   	   	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   	   	
   	   	manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); 
    }
    
    public void popToolMenu(View v) {
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View popView = inflater.inflate(R.layout.toolmenu, null,false);
	    
	    // A new 300 px menu is built on every call. The field keeps it so each menu action can
	    // dismiss it.
	    toolMenuPopup = new PopupWindow(popView, LayoutParams.FILL_PARENT, 300, true);
	    toolMenuPopup.setBackgroundDrawable(new BitmapDrawable());
	    toolMenuPopup.setOutsideTouchable(true);
	    toolMenuPopup.showAsDropDown(findViewById(R.id.buttonTool),2,25);	    
    }
    
	public void refresh(View v) {
		AppLogger.logDebug(TAG, "refresh clicked");
		
		// Shows the cancel button for the reload, as for a new query.
		webView.reload();
		rootView.bringChildToFront(cancelButton);
	}     
	
	public void sendQuery(View view) {
		// Works like the address-bar action but trims the query and adds no '&ud=1' to the search
		// URL. Empty input does nothing.
		String query = urlEdit.getText().toString().trim();
		if (query.length()==0)
			return;
		
    	if (urlPattern.matcher(query).find())
		{
    		currentUrl = query;
		} else {
	    	try {
	    		currentUrl = "http://www.google.com/search?q="+URLEncoder.encode(query, "utf-8");
	    	} catch (UnsupportedEncodingException e) {
	    	}
		}
		
       	InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
       	manager.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
	
       	if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://") && !currentUrl.startsWith("ftp://"))
        	currentUrl = "http://"+currentUrl;

       	loadPage(webView, currentUrl);
       	
       	rootView.bringChildToFront(cancelButton);	
	}
	
	public void sendSMS(View view) {
		// Reads both fields from the reused SMS view. getText().toString() does not return null,
		// so the empty-length checks are what stop the send.
		EditText editSMSNo = (EditText)smsView.findViewById(R.id.editTextPhoneNoSMS);
		EditText editSMS = (EditText)smsView.findViewById(R.id.editTextSMS);
		
		String SMSNo = editSMSNo.getText().toString();
		String SMS = editSMS.getText().toString();
		
		// On empty input the popup stays open so the user can correct it.
		if (SMSNo==null || SMSNo.length()==0) {
			Toast.makeText(getApplicationContext(), "???????!", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (SMS==null || SMS.length()==0) {
			Toast.makeText(getApplicationContext(), "?????!", Toast.LENGTH_LONG).show();
			return;
		}
		
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// No sent or delivery intents are passed, so the only feedback is the toast. The popup
			// closes after any attempt, whether it succeeded or failed.
			smsManager.sendTextMessage(SMSNo, null, SMS, null, null);
			Toast.makeText(getApplicationContext(), "??????!", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "??????, ?????!", Toast.LENGTH_LONG).show();
    		AppLogger.logException(e);
		}
		
	    if (smsPopup!=null)
	    	smsPopup.dismiss();
	}
	
	/**
	 * Zoom steps use the WebView's own scale increments.
	 */
	public void sizeDown(View v) {
		webView.zoomOut();
	}
	
	public void sizeUp(View v) {
		webView.zoomIn();
	}
	
	public void updateBookmark(View v) {
		if (toolMenuPopup!=null)
    		toolMenuPopup.dismiss();
		
		AppLogger.logDebug(TAG, "title="+bookmarkTitleEdit.getText().toString()+" url="+bookmarkUrlEdit.getText().toString());
		// Saves the field text as shown, using the title first and then the URL, and closes the
		// popup after the store update.
		historyStore.updateBookmark(bookmarkTitleEdit.getText().toString(), bookmarkUrlEdit.getText().toString());
		
		if (addBookmarkPopup!=null)
			addBookmarkPopup.dismiss();
	}
    	
}
