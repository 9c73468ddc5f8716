package com.jallania.reader.view.ebook.bookviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.jallania.reader.MainActivity2;
import com.jallania.reader.R;
import com.jallania.reader.bookutils.annotations.Annotation;
import com.jallania.reader.bookutils.annotations.BookAnnotationsManager;
import com.jallania.reader.bookutils.annotations.webview.AnnotationsJSController;
import com.jallania.reader.bookutils.annotations.webview.AnnotationsJSListener;
import com.jallania.reader.bookutils.flexicontent.FlexiContentXMLParser;
import com.jallania.reader.bookutils.flexicontent.moduleV1.Action;
import com.jallania.reader.bookutils.flexicontent.moduleV1.Module;
import com.jallania.reader.bookutils.flexicontent.moduleV1.button.ModuleButton;
import com.jallania.reader.bookutils.flexicontent.webinterface.FlexiContentJSController;
import com.jallania.reader.bookutils.flexicontent.webinterface.FlexiContentJSListener;
import com.jallania.reader.bookutils.history.BookHistory;
import com.jallania.reader.bookutils.history.HistoryBean;
import com.jallania.reader.bookutils.search.Search;
import com.jallania.reader.bookutils.search.SearchResult;
import com.jallania.reader.bookutils.search.SearchSubResult;
import com.jallania.reader.util.Utils;
import com.jallania.reader.util.analytics.AnalyticsManager;
import com.jallania.reader.util.analytics.Record;
import com.jallania.reader.util.android.OrientationUtils;
import com.jallania.reader.util.android.RessourcesManager;
import com.jallania.reader.util.android.SystemServiceUtils;
import com.jallania.reader.util.epub.EpubManager;
import com.jallania.reader.util.epub.EpubServer;
import com.jallania.reader.util.epub.HTMLUtil;
import com.jallania.reader.util.epub.nav.NavManager;
import com.jallania.reader.util.epub.nav.NavMeta;
import com.jallania.reader.util.gesture.SwipeGestureListener;
import com.jallania.reader.util.gesture.SwipeGestureManager;
import com.jallania.reader.util.ims.IMSManager;
import com.jallania.reader.util.logs.PubliLog;
import com.jallania.reader.view.ebook.bookviewer.model.OpenPageRequest;
import com.jallania.reader.view.ebook.bookviewer.model.Page;
import com.jallania.reader.view.ebook.bookviewer.model.PaginationInfo;
import com.jallania.reader.view.ebook.bookviewer.model.ReadiumJSApi;
import com.jallania.reader.view.ebook.bookviewer.model.ViewerSettings;
import com.jallania.reader.webservice.bean.LastReadBookmark;
import com.jallania.reader.webservice.bean.LoginBean;
import com.jallania.showcaselibrary.OnShowcaseEventListener;
import com.jallania.showcaselibrary.ShowcaseView;
import com.jallania.showcaselibrary.targets.ViewTarget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.SpineItem;
import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity is its own listener for the settings dialog, swipe detection and the two page
 * bridges, so calls from the page arrive as methods of this class. JavaScript bridge methods run
 * on a WebView thread rather than the UI thread, which is why many of them hand their work to
 * runOnUiThread or mWebview.post before touching views.
 */
@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public class WebViewActivity extends FragmentActivity implements
		ViewerSettingsDialog.OnViewerSettingsChange, SwipeGestureListener, AnnotationsJSListener, FlexiContentJSListener {

	private static final String TAG = "WebViewActivity";
	// onPageFinished compares the finished URL to this exact string to know when the reader shell
	// is ready. onDestroy also reloads it just before tearing the view down.
	private static final String READER_SKELETON = "file:///android_asset/readium-shared-js/reader.html";
	// cleanResourceUrl strips this prefix, so an asset URL becomes a path relative to the package
	// and can be matched against the payload names and manifest items.
	private static final String ASSET_PREFIX = "file:///android_asset/readium-shared-js/";
	// The relative src is not a real file. shouldInterceptRequest recognises the cleaned path
	// readium_MathJax.js and answers with the MathJax asset.
	private static final String INJECT_HEAD_MATHJAX = "<script type=\"text/javascript\" src=\"/readium_MathJax.js\"> </script>";
	private static final String PAYLOAD_MATHJAX_ASSET = "reader-payloads/MathJax.js";
	// Injected into the head of every served HTML document. It defines a one-shot setter that
	// stores the object as navigator.epubReadingSystem, deletes itself, and removes both injected
	// script elements so the document's DOM ends up as it was served.
	private static final String INJECT_HEAD_EPUB_RSO_1 = "<script id=\"readium_epubReadingSystem_inject1\" type=\"text/javascript\">\n" +
	"//<![CDATA[\n" +
	"window.readium_set_epubReadingSystem = function (obj) {\n" +
	"window.navigator.epubReadingSystem = obj;\n" +
	"window.readium_set_epubReadingSystem = undefined;\n" +
	"var el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\n" +
	"if (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\n" +
	"var el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\n" +
	"if (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n" +
	"};\n" +
	"//]]>\n" +
	"</script>";
	// The %d is filled with an increasing counter, so the first document requests
	// "/1/readium_epubReadingSystem_inject.js", the next "/2/...", and so on. Each of these paths
	// matches the interception regex, and each request makes the top window run
	// INJECT_EPUB_RSO_SCRIPT_2.
	private static final String INJECT_HEAD_EPUB_RSO_2 = "<script id=\"readium_epubReadingSystem_inject2\" type=\"text/javascript\" src=\"/%d/readium_epubReadingSystem_inject.js\"> </script>";
	private static final String INJECT_EPUB_RSO_SCRIPT_1 = "window.readium_set_epubReadingSystem = function (obj) {\n" +
	"window.navigator.epubReadingSystem = obj;\n" +
	"window.readium_set_epubReadingSystem = undefined;\n" +
	"var el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\n" +
	"if (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\n" +
	"var el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\n" +
	"if (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n" +
	"};";
	// Walks the frames of the top window recursively and calls each frame's
	// readium_set_epubReadingSystem, if present, with the top window's
	// navigator.epubReadingSystem. The string it builds only traces which frames were visited; the
	// Java side logs whatever evaluateJavascript returns.
	private static final String INJECT_EPUB_RSO_SCRIPT_2 = "var epubRSInject =\n" +
	"function(win) {\n" +
		"var ret = '';\n" +
		"ret += win.location.href;\n" +
		"ret += ' ---- ';\n" +
		"if (win.frames)\n" +
		"{\n" +
			"for (var i = 0; i < win.frames.length; i++)\n" +
			"{\n" +
				"var iframe = win.frames[i];\n" +
				"ret += ' IFRAME ';\n" +
				"if (iframe.readium_set_epubReadingSystem)\n" +
				"{\n" +
					"ret += ' EPBRS ';\n" +
					"iframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n" +
				"}\n" +
				"ret += epubRSInject(iframe);\n" +
			"}\n" +
		"}\n" +
		"return ret;\n" +
	"};\n" +
	"epubRSInject(window);";
	// Served when a document requests readium_Annotations.css; see the matching branch in
	// shouldInterceptRequest.
	private static final String PAYLOAD_ANNOTATIONS_CSS_ASSET = "reader-payloads/annotations.css";

	// Hook the EpubServer calls with each resource's bytes before sending them. For HTML or XHTML
	// it returns rewritten bytes; for any other type it returns null.
	private final EpubServer.DataPreProcessor dataPreProcessor = new EpubServer.DataPreProcessor() {
		@Override
		public byte[] handle(byte[] data, String mime, String uriPath, ManifestItem item) {
			byte[] result = null;

			if (mime != null && (mime == "text/html" || mime == "application/xhtml+xml")) {
				PubliLog.d(TAG, "PRE-PROCESSED HTML: " + uriPath);
				// The document is decoded as UTF-8 whatever charset it declares, so the head
				// injection works on text and not on raw bytes.
				String html = new String(data, Charset.forName("UTF-8"));

				// The counter is incremented before formatting, so the first processed document
				// gets 1. Each document therefore asks for a distinct inject path.
				String tagsToInjectToHead = INJECT_HEAD_EPUB_RSO_1 + String.format(INJECT_HEAD_EPUB_RSO_2, ++mEpubRsoInjectCounter);
				// MathJax is added only when the raw markup contains a plain or m:-prefixed math
				// element, so documents without math load no extra script.
				if (html.contains("<math") || html.contains("<m:math")) {
					tagsToInjectToHead = tagsToInjectToHead + INJECT_HEAD_MATHJAX;
				}
				result = HTMLUtil.htmlByInjectingIntoHead(html, tagsToInjectToHead).getBytes();
			}

			return result;
		}
	};

	// Layout that holds the reader. It is hidden while a fullscreen custom view is shown in
	// mTargetView and made visible again when that view is removed.
	private LinearLayout mContentView;
	private FrameLayout mTargetView;
	// Handles long-press text selection inside mWebview and reports selection changes to the
	// listener set in initWebView, which places the selection popup.
	private TextSelectionSupport mTextSelectionSupport;
	private SwipeGestureManager swipeGestureManager;

	private WebView mWebview;
	private ImageButton leftPage;
	private ImageButton rightPage;
	private TextView mPageInfo;

	private Container mContainer;
	private org.readium.sdk.android.Package mPackage;
	private EpubServer mServer;
	private ViewerSettings mViewerSettings;
	private ReadiumJSApi mReadiumJSApi;

	// Both media-overlay flags are written by the EpubInterface callbacks and read in
	// onCreateOptionsMenu after invalidateOptionsMenu.
	private boolean mIsMoAvailable;
	private boolean mIsMoPlaying;
	// Stays null until the first onPaginationChanged. While it is null, goLeft and goRight issue
	// plain page turns, and addHighlight and addNote do nothing.
	private PaginationInfo mPaginationInfo = null;
	// Position handed to openBook once the skeleton has loaded. It may be set from the synced
	// bookmark, from saved history, or from the intent JSON, and the first of these that succeeds
	// wins.
	private OpenPageRequest mOpenPageRequestData;


	private DrawerLayout mDrawerLayout;

	// Increases by one for every HTML document the server pre-processes and is never reset while
	// the activity lives.
	private int mEpubRsoInjectCounter = 0;
	// Non-null exactly while a fullscreen view from the chrome client is shown. onBackPressed uses
	// it to close that view instead of leaving the activity.
	private View mCustomView;
	private EpubWebChromeClient mClient;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    // Recreated on each selection change. The old window is dismissed first, so at most one popup
    // is shown at a time.
    private PopupWindow popupSelectionMenu;
    private NavManager navManager;
    private LinearLayout searchMenu;
    private BookHistory bookHistory;
    // Controls whether the next pagination event is recorded in history. "" records an OPC entry.
    // "TOC" records a TOC entry and becomes "TOC_OLD". Any other value, such as "history" or
    // "TOC_OLD", is reset to "" without recording.
    private String historyLoad = "";
    // Container name without ".epub". It builds the preference keys "type_view_"+bookId and
    // "book_actual_page_"+bookId and is passed to BookHistory and Search.
    private String bookId = "";
    // Href and base URL of the last table-of-contents jump, copied into the TOC history entry on
    // the next pagination event.
    private String historyTOCHref = "";
    private String historyTOCBaseURL = "";

    private BookAnnotationsManager bookAnnotationsManager;
    // URL of the definition currently shown. A second lookup that yields the same URL while the
    // dialog is open leaves the dialog as it is.
    private String actualDefinition = "";
    private Dialog webViewDialog;
    // Last non-empty text reported by the selection listener. The definition button sends it to
    // the dictionary lookup.
    private String mSelectedText = null;
    private ScrollView annotationView;
    private LinearLayout searchLayout;
    private LinearLayout flexiContentView;
    private ImageButton annotationBtnView;
    private ImageButton searchBtnView;
    private ImageButton flexiContentBtnView;
    private ImageButton searchButton;
    private EditText searchEdit;
    // searchWord and searchIndex are set when a search result is tapped and consumed by the next
    // onPaginationChanged. calculateSearch lets the find listener step toward the wanted
    // occurrence only once per tap.
    private String searchWord = "";
    private int searchIndex = 0;
    private boolean calculateSearch = true;
    // Set while a search task runs so a second submit is ignored; onPostExecute clears it.
    private boolean inSearch = false;
    private boolean showPageByPageAnimation = false;

    // With both drawer flags false, the right drawer shows the flexi-content panel.
    private boolean isAnnotationView = true;
    private boolean isSearchView = false;
    private boolean isFixedLayout;
    // Numeric book id from the intent, -1 when missing. Annotation sync starts only when it is
    // positive, and analytics records need it to differ from -1.
    private int jallaniaBookId;
    // Set once the startSync script has been posted. While it is true, showAnnotations also pushes
    // annotations that have no server id yet. A configuration change resets it, so the next page
    // load starts sync again.
    private boolean isSynchronizing = false;
    // Keys already pushed for sync in this activity's lifetime, so each unsynced annotation is
    // sent only once even though showAnnotations repeats every minute.
    private ArrayList<String> addedAnnotationsKey = new ArrayList<String>();
    private Handler showAnnotationHandler = new Handler();
    // One layout per navigation table. The index in this list is the position used by showNav and
    // by the spinner.
    private ArrayList<LinearLayout> navViews = new ArrayList<>();
    private LastReadBookmark lastReadBookmark = null;


    private boolean useSwipeGesture = true;

	@Override
	@TargetApi(19)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, which return views from it.
		setContentView(R.layout.activity_web_view);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        useSwipeGesture = settings.getBoolean("jallania_swipe_gesture", true);

		this.leftPage = (ImageButton) findViewById(R.id.left_page);
		this.rightPage = (ImageButton) findViewById(R.id.right_page);

		mContentView = (LinearLayout) findViewById(R.id.frame_web);
		mTargetView = (FrameLayout) findViewById(R.id.target_view);

		Intent receivedIntent = this.getIntent();

		Bundle intentExtras = receivedIntent.getExtras();

		// The extras are read here before the intent flag check further down.
		jallaniaBookId = intentExtras.getInt("jallaniaBookId", -1);
        Parcelable parcelableData = intentExtras.getParcelable("last_read_bookmark");
        // The bookmark is used only when the parcelable really is a LastReadBookmark; any other
        // type leaves it null, so loading falls back to history.
        if (parcelableData != null && parcelableData instanceof LastReadBookmark) {
        	lastReadBookmark = (LastReadBookmark) parcelableData;
        }
        
		// The container is looked up only when the intent's flags equal FLAG_ACTIVITY_NEW_TASK
		// exactly. If the holder has nothing for the id, the activity finishes at once. The root
		// URL set on the package must match the server address and port used below and the
		// prefixes stripped in cleanResourceUrl and shouldInterceptRequest.
		if (receivedIntent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK
				&& intentExtras != null) {
			mContainer = ContainerHolder.getInstance().get(
					intentExtras.getLong("container_id"));
            if (mContainer == null) {
                finish();
                return;
            }
			mPackage = mContainer.getDefaultPackage();
			String rootUrl = "http://127.0.0.1:8080/";
			mPackage.setRootUrls(rootUrl, null);
			
			bookId = mContainer.getName().replace(".epub", "");
		}
		if(mPackage == null && mContainer != null) {
			mPackage = mContainer.getDefaultPackage();
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
         // Preference that hides both drawer handles. The drawers can still be opened in other
         // ways; only the handle images are removed.
         boolean showDrawerHandle = settings.getBoolean("side_menu_indicator", true);

        showPageByPageAnimation = false;

		ImageView drawerHandleLeft = (ImageView) findViewById(R.id.drawerHandleLeft);
        if (!showDrawerHandle) {
            drawerHandleLeft.setVisibility(View.GONE);
        }
		drawerHandleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		});
          ImageView drawerHandleRight = (ImageView) findViewById(R.id.drawerHandleRight);
        if (!showDrawerHandle) {
            drawerHandleRight.setVisibility(View.GONE);
        }
		drawerHandleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.END);
			}
		});

		ImageButton showSetting = (ImageButton) findViewById(R.id.showSetting);
		showSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				showSettings();
			}
		});

		ImageButton historyBack = (ImageButton) findViewById(R.id.historyBack);
		historyBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				WebViewActivity.this.backHistory();
			}
		});
		ImageButton historyForward = (ImageButton) findViewById(R.id.historyForward);
		historyForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				WebViewActivity.this.forwardHistory();
			}
		});

		// Search can start from the keyboard's search action or from the button. Both paths
		// disable the field and button, and LongRunningGetSearchResult.onPostExecute enables them
		// again on every outcome.
		searchButton = (ImageButton) findViewById(R.id.searchBtn);
		searchEdit = (EditText) findViewById(R.id.searchText);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	searchEdit.setEnabled(false);
					searchButton.setEnabled(false);
			    	doSearchList(v);
			        handled = true;
			    }
			    return handled;
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@TargetApi(16)
			public void onClick(View v) {
				searchEdit.setEnabled(false);
				searchButton.setEnabled(false);
				doSearchList(v);
			}
		});

		this.mWebview = (WebView) this.findViewById(R.id.webview);
		this.mPageInfo = (TextView) this.findViewById(R.id.page_info);

		// Tapping the page indicator shows its current text as a long toast.
		this.mPageInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = "";
				if(mPageInfo.getText() != null) {
					message = mPageInfo.getText().toString();
				}
				IMSManager.showRawToastMessage(WebViewActivity.this, message, Toast.LENGTH_LONG);
			}
		});

		// Settings, clients and JavaScript bridges are attached before any URL is loaded, because
		// an object added with addJavascriptInterface becomes visible to pages only from the next
		// page load.
		this.initWebView();

        boolean loadBySync = false;

        // The last read position is an EPUB CFI; the spine idref is taken from it
        if (loadFromSyncBookmark()) {
            // Worked example: "epubcfi(/6/4[chap01]!/4/2/1:0)" has no braces. The text before "!"
            // is "epubcfi(/6/4[chap01]", and the bracket content "chap01" becomes the idref. The
            // part after "!" with ")" removed, "/4/2/1:0", is passed on as the CFI. When both a
            // {…} value and a bracket value are present, the bracket value wins because it is
            // assigned second.
            String data = lastReadBookmark.getData();
            String idRef = null;
            if (idRef == null && data.contains("epubcfi")) {
                if (data.contains("{") && data.contains("}") && data.split("\\{").length>0 && data.split("\\{")[1].split("\\}").length > 0) {
                    idRef = data.split("\\{")[1].split("\\}")[0];
                }
                if(data.contains("!")) {
                    String dataStart = data.substring(0, data.indexOf("!"));
                    if (dataStart.split("\\[").length > 1 && dataStart.split("\\[")[1].split("\\]").length>0) {
                        idRef = dataStart.split("\\[")[1].split("\\]")[0];
                    }
                }
            }
            // Without an idref the bookmark is ignored and the saved history is used instead.
            if (idRef != null) {
            	loadBySync = true;
                mOpenPageRequestData = OpenPageRequest.fromIdrefAndCfi(idRef, data.substring(data.indexOf("!") + 1).replace(")", ""));
            }
        }
		// loadActualPage also creates bookHistory. When the bookmark path is taken, bookHistory
		// stays null here, and onPaginationChanged creates it on the first page event.
		if(!loadBySync) {
			if (this.loadActualPage()) {
                // Passing false only stores the history position as mOpenPageRequestData at page
                // 0, because the reader page is not loaded yet and no JavaScript call could reach
                // it.
                this.loadPageFromHistoryBean(bookHistory.actualHistory(), false);
            }
		}

		// The intent's JSON request is the last fallback. If parsing fails the error is logged and
		// the request stays null.
		if(mOpenPageRequestData == null) {
			String openPage = intentExtras.getString("openPageRequestData");

			try {
				mOpenPageRequestData = OpenPageRequest.fromJSON(openPage);
			} catch (JSONException e) {
				PubliLog.e(TAG, "Constants.OPEN_PAGE_REQUEST_DATA must be a valid JSON object: "
								+ e.getMessage(), e);
			}
		}

		// The server must be running before the skeleton loads, because the skeleton's requests
		// for package content go to this address.
		mServer = new EpubServer("127.0.0.1", 8080, mPackage, dataPreProcessor);
		this.mServer.startServer();
		this.mWebview.loadUrl(READER_SKELETON);

		// Default view mode is "auto;auto". It becomes "auto;document" when the first spine item
		// is reflowable. The global preference "reader_type_view" overrides the default, and the
		// per-book value saved by updateSettings overrides both.
		String basciReaderTypeView = "auto;auto";

		if(mContainer != null && mContainer.getDefaultPackage() != null && mContainer.getDefaultPackage().getSpineItems() != null && mContainer.getDefaultPackage().getSpineItems().size()>0 && mContainer.getDefaultPackage().getSpineItems().get(0) != null && !mContainer.getDefaultPackage().getSpineItems().get(0).isFixedLayout(mPackage)) {
			basciReaderTypeView = "auto;document";
		}

		String readerTypeView = settings.getString("reader_type_view", basciReaderTypeView);

		int fontSize = settings.getInt("jallania_font_size", 100);
		// The column gap is stored as a string preference, so a non-numeric value would throw
		// NumberFormatException here.
		int columngGap = Integer.parseInt(settings.getString("jallania_column_gap", "20"));


		SharedPreferences settingsJallaniaReader = getSharedPreferences("JallaniaReader",0);
		readerTypeView = settingsJallaniaReader.getString("type_view_" + bookId, readerTypeView);

		ViewerSettings.SyntheticSpreadMode mode = ViewerSettings
				.getSyntheticSpreadModeFromString(readerTypeView);
		ViewerSettings.ScrollMode scrollMode = ViewerSettings.getScrollModeFromString(readerTypeView);

		mViewerSettings = new ViewerSettings(mode, scrollMode, fontSize, columngGap);

		// Each JS API call becomes a javascript: URL loaded into the reader WebView, so these
		// calls only act once the skeleton has loaded.
		mReadiumJSApi = new ReadiumJSApi(new ReadiumJSApi.JSLoader() {
			@Override
			public void loadJS(String js) {
				WebViewActivity.this.mWebview.loadUrl(js);
			}
		});

		// Finds the EPUB 3 navigation document: the first OPF item whose properties contain "nav"
		// as a substring. It then parses that document into navManager. Any exception, including a
		// missing OPF, sets navManager to null, and createTOCView then falls back to the package's
		// table of contents.
		this.navManager = new NavManager();
		String opfName = EpubManager.getOPFName(mContainer.getPath());
		try {
			Document opfDocument = Utils.getDocumentFromInputStreamXML(mPackage.getInputStream(opfName, false));
			NodeList items = opfDocument.getElementsByTagName("item");
			String tocPath = null;
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				if (item.hasAttribute("properties")) {
					String properties = item.getAttribute("properties");
					if (properties.contains("nav")) {
						tocPath = item.getAttribute("href");
						break;
					}
				}
			}
			if (tocPath != null) {
				Document navDocument = Utils.getDocumentFromInputStreamXML(mPackage.getInputStream(tocPath, false));
				navManager.setNavigationTables(navDocument, tocPath);
			}
		} catch (Exception e) {
			navManager = null;
			PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
		}

		// Must follow the navManager setup, because createTOCView branches on whether navManager
		// is null and on its navigation tables.
		this.createTOCView();


		// Two one-time hints. The hint for the left handle uses single-shot id 1, and when it
		// hides, the hint for the right handle (id 2) is built and shown, so the second appears
		// only after the first is dismissed.
		new ShowcaseView.Builder(this)
				.setTarget(new ViewTarget(R.id.drawerHandleLeft, this))
				.setContentTitle(R.string.navigationDrawerTitleLeft)
				.setContentText(R.string.navigationDrawerDetailLeft)
				.setStyle(R.style.JallaniaShowcaseTheme)
				.singleShot(1)
				.setEndButtonText(R.string.next)
				.setShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {

					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {
						ShowcaseView newShowCaseView = new ShowcaseView.Builder(WebViewActivity.this)
								.setTarget(new ViewTarget(R.id.drawerHandleRight, WebViewActivity.this))
								.setContentTitle(R.string.navigationDrawerTitleRight)
								.setContentText(R.string.navigationDrawerDetailRight)
								.setStyle(R.style.JallaniaShowcaseTheme)
								.singleShot(2)
								.build();
						newShowCaseView.show();
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

					}
				})
				.build().show();


		searchMenu = (LinearLayout) findViewById(R.id.searchMenu);


		// Annotations are stored per numeric book id, not per container name.
		bookAnnotationsManager = new BookAnnotationsManager(this, jallaniaBookId);
		annotationView = (ScrollView) findViewById(R.id.annotationView);
		searchLayout = (LinearLayout) findViewById(R.id.searchView);
		flexiContentView = (LinearLayout) findViewById(R.id.flexiContentView);

		annotationBtnView = (ImageButton) findViewById(R.id.annotationBtnView);
		searchBtnView = (ImageButton) findViewById(R.id.searchBtnView);
		flexiContentBtnView = (ImageButton) findViewById(R.id.flexiContentBtnView);


		// The three buttons switch the right drawer between annotations, search and flexi-content.
		// Each listener acts only when its panel is not already active, and showGoodRightDrawer
		// applies the flags.
		annotationBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isAnnotationView) {
					isAnnotationView = true;
					isSearchView = false;
					showGoodRightDrawer();
				}
			}
			
		});

		searchBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isSearchView) {
					isAnnotationView = false;
					isSearchView = true;
					showGoodRightDrawer();
				}
			}
			
		});
		flexiContentBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAnnotationView || isSearchView) {
					isAnnotationView = false;
					isSearchView = false;
					showGoodRightDrawer();
				}
			}
			
		});
		showGoodRightDrawer();


		// Builds the first annotation list in the background; later list rebuilds follow every
		// add, edit, delete or sync.
		new LongRunningGetAnnotationList().execute();

		// Shows the "no menu" placeholder until the page supplies a menu through updateMenu.
		createBasicViewFlexiContent(true);

		// Sends the stored annotations to the page and starts the one-minute redisplay loop.
		showAnnotations();
	}

	// Every action mode is finished as soon as it starts, so text selection actions come only from
	// the custom popup built in showPopup.
	@Override
    public void onActionModeStarted(ActionMode mode) {
        mode.finish();
    }
	// Ignored while a search is already running. The drawer list is replaced by a "loading" label,
	// the soft keyboard is hidden, and the query runs in LongRunningGetSearchResult.
	private void doSearchList (View v) {
		if (!inSearch) {
			inSearch = true;
			String searchText = ((EditText)findViewById(R.id.searchText)).getText().toString();
			
			WebViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout inputLayout = (LinearLayout)findViewById(R.id.right_drawer_list);
					inputLayout.removeAllViews();
					TextView valueTV = new TextView(WebViewActivity.this);
					valueTV.setText(R.string.loading);
					inputLayout.addView(valueTV);
				}
			});
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			new LongRunningGetSearchResult().execute(searchText);
		}
	}
	@Override
    protected void onDestroy() { // Destroy WebView
        // The pending annotation redisplay is cancelled so it cannot run against a destroyed
        // WebView. The server is stopped, then the WebView is reset to the skeleton, detached from
        // its parent, cleared and destroyed in that order.
        super.onDestroy();
        showAnnotationHandler.removeCallbacks(annotationShowLoop);
        if (this.mServer != null)
            this.mServer.stop();
        if (mWebview != null) {
	        this.mWebview.loadUrl(READER_SKELETON);
	        ((ViewGroup) mWebview.getParent()).removeView(mWebview);

	        mWebview.removeAllViews();
	        mWebview.clearCache(true);
	        mWebview.clearHistory();
	        mWebview.destroy();
        }
        IMSManager.closeAllIdAlertDialog();
    }
	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from API 11, hence the version checks. All wait
		// dialogs are closed on pause.
		if (Build.VERSION.SDK_INT >= 11) { // Pause WebView
			this.mWebview.onPause();
		}
		IMSManager.closeAllIdAlertDialog();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 11) { // Resume WebView
			this.mWebview.onResume();
		}
	}

	@Override
	public void onBackPressed() {
		// While a fullscreen video view is shown, Back closes it instead of leaving the reader.
		if (mCustomView != null) {
			mClient.onHideCustomView();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebView() {
		// Three bridge names are registered, "AnnotationsController", "FlexiContentController" and
		// "LauncherUI"; the page's scripts call into Java by these names.
		WebSettings webSettings = this.mWebview.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setGeolocationEnabled(true);
		this.mWebview.addJavascriptInterface(new AnnotationsJSController(this, this), "AnnotationsController");
		this.mWebview.addJavascriptInterface(new FlexiContentJSController(this), "FlexiContentController");

        // The selection helper is given the swipe detector, so swipe gestures on the WebView still
        // reach onLeftToRightSwipe and onRightToLeftSwipe while it handles touches.
        swipeGestureManager = new SwipeGestureManager(this, this);

		mTextSelectionSupport = TextSelectionSupport.support(this, mWebview);
        mTextSelectionSupport.setGDetector(swipeGestureManager.getDetector());
		mTextSelectionSupport
				.setSelectionListener(new TextSelectionSupport.SelectionListener() {
					@Override
					public void startSelection() {

					}

					@Override
					public void selectionChanged(String text, boolean changeSelection) {
						// The stored text changes only when the selection really changed, so a
						// popup shown again for the same selection keeps the previous text.
						if(text != null && changeSelection) {
							mSelectedText = text;
						}
						Rect rect = mTextSelectionSupport.getSelectionBounds();
						int lineHeight = mTextSelectionSupport.getLineHeight();

						// Selection bounds are in content coordinates; subtracting the current
						// scroll turns them into WebView coordinates for placing the popup. The
						// line height is multiplied by the zoom scale for the same reason.
						Rect displayRect = new Rect(rect);
						displayRect.offset(-mWebview.getScrollX(), -mWebview.getScrollY());
						showPopup(WebViewActivity.this, displayRect, (int) (lineHeight * mTextSelectionSupport.getScale()));
                    }

					@Override
					public void endSelection() {
						dismissSelectionPopup();
					}

					@Override
					public void viewHaveScroll() {
						dismissSelectionPopup();
					}
				});

        this.mWebview.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= 16) {
			this.mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		this.mWebview.setWebViewClient(new EpubWebViewClient());

		mClient = new EpubWebChromeClient();

		this.mWebview.setWebChromeClient(mClient);

		this.mWebview.addJavascriptInterface(new EpubInterface(), "LauncherUI");
		// Below KitKat the WebView is set to the wide viewport with overview mode, so the reader
		// page is laid out for the full view width.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			this.mWebview.getSettings().setLoadWithOverviewMode(true);
			this.mWebview.getSettings().setUseWideViewPort(true);
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation or another configuration change, the selection is ended and annotations
        // are redrawn for the new layout. isSynchronizing is reset so the next onPageFinished
        // starts sync again.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTextSelectionSupport.endSelectionMode();
				showAnnotations();
			}
        });
		isSynchronizing = false;
    }

	private void dismissSelectionPopup() {
        // Posted to the WebView so the dismissal runs on the UI thread even when a selection
        // callback comes from elsewhere.
        mWebview.post(new Runnable() {
            @Override
			public void run() {
                if (popupSelectionMenu != null && popupSelectionMenu.isShowing()) {
                    popupSelectionMenu.dismiss();
                }
            }
        });
    }

	// Builds the selection popup with definition, highlight and note actions and positions it from
	// the selection rectangle. All work is posted to the WebView's UI thread.
	private void showPopup(final Activity context, final Rect rect,final int lineHeight) {
        mWebview.post(new Runnable() {
            @Override
			public void run() {
				boolean haveToShow = true;
                if (popupSelectionMenu != null && popupSelectionMenu.isShowing()) {
                    popupSelectionMenu.dismiss();
                }

				LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup_selection_menu);
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.popup_selection_menu, viewGroup);

				layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int mywidth = mWebview.getWidth();
				int myheight = mWebview.getHeight();

				int popupWidth = layout.getMeasuredWidth();
				int popupHeight = layout.getMeasuredHeight();

				// Center the popup over the selection, shifted left if it would overflow the right edge
				int desiredX = (rect.left + rect.right)/2 - popupWidth/2;
				int xBias = mywidth - (desiredX + popupWidth);
				if (xBias < 0) {
					desiredX += xBias;
				}

				// Above the selection, or below it when there is no room above
				int desiredY = rect.top - lineHeight - popupHeight;
				if (desiredY < 0) {
					if (rect.bottom < 0 || rect.bottom > myheight) {
						haveToShow = false;
					}
					desiredY = rect.bottom + popupHeight;
				}
				// The window is created and its buttons wired even when haveToShow is false. It
				// then holds a window that was never shown, and dismissSelectionPopup checks
				// isShowing before dismissing.
				popupSelectionMenu = new PopupWindow(context);
				popupSelectionMenu.setContentView(layout);
				popupSelectionMenu.setWidth(layout.getMeasuredWidth());
				popupSelectionMenu.setHeight(layout.getMeasuredHeight());
				popupSelectionMenu.setOutsideTouchable(true);
				popupSelectionMenu.setBackgroundDrawable(null);
				if (haveToShow) {
                    popupSelectionMenu.showAtLocation(layout, Gravity.NO_GRAVITY,
							desiredX,
                            desiredY);
				}

                Button definiton = (Button) layout.findViewById(R.id.definition);
                definiton.setOnClickListener(new View.OnClickListener() {
                    @Override
					public void onClick(View v) {
                    	// The package language picks the dictionary site; the stored selection
                    	// text is the word looked up.
                    	String language = mContainer.getDefaultPackage().getLanguage();
                    	new LongRunningGetDefinitions().execute(language, mSelectedText);
						dismissSelectionPopup();
						mTextSelectionSupport.endSelectionMode();
					}
				});

				Button highlight = (Button) layout.findViewById(R.id.highligth);
				highlight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(WebViewActivity.this);
						dialog.setContentView(R.layout.dialog_addhighlight);
						dialog.setTitle(RessourcesManager.getStringFromName(WebViewActivity.this,"add_highlight"));
				
						
						Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
						dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
						dialogButtonOk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Radio buttons 1 to 4 map to categories 2 to 5, and category 1 is
								// used when none of them is checked. highlightClick and noteClick
								// apply the reverse mapping.
								int category = 1;
								
								RadioButton rb = (RadioButton) dialog.findViewById(R.id.radio_button_category1);
								if (rb.isChecked()) {
									category = 2;
								} else {
									rb = (RadioButton) dialog.findViewById(R.id.radio_button_category2);
									if (rb.isChecked()) {
										category = 3;
									} else {
										rb = (RadioButton) dialog.findViewById(R.id.radio_button_category3);
										if (rb.isChecked()) {
											category = 4;
										} else {
											rb = (RadioButton) dialog.findViewById(R.id.radio_button_category4);
											if (rb.isChecked()) {
												category = 5;
											}
										}
									}
								}

								// The page script builds the highlight from its own current
								// selection with the chosen category; the Java side stores it when
								// the page reports it through the annotation listener methods.
								mWebview.loadUrl("javascript: jallania.androidAnnotations.addHighlightFromUserSelection("+category+");");
								dismissSelectionPopup();
								mTextSelectionSupport.endSelectionMode();
							}
						});
						dialog.show();
					}
				});

				Button annotation = (Button) layout.findViewById(R.id.annotation);
				annotation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(WebViewActivity.this);
						dialog.setContentView(R.layout.dialog_addnote);
						dialog.setTitle(RessourcesManager.getStringFromName(WebViewActivity.this,"add_note"));
						
						Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
						dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
						dialogButtonOk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								int category = 1;
								
								RadioButton rb = (RadioButton) dialog.findViewById(R.id.radio_button_category1);
								if (rb.isChecked()) {
									category = 2;
								} else {
									rb = (RadioButton) dialog.findViewById(R.id.radio_button_category2);
									if (rb.isChecked()) {
										category = 3;
									} else {
										rb = (RadioButton) dialog.findViewById(R.id.radio_button_category3);
										if (rb.isChecked()) {
											category = 4;
										} else {
											rb = (RadioButton) dialog.findViewById(R.id.radio_button_category4);
											if (rb.isChecked()) {
												category = 5;
											}
										}
									}
								}
								EditText editTextUserText = (EditText) dialog.findViewById(R.id.noteUserText);
								String userText = editTextUserText.getText().toString();

								
								// The note text is escaped because it is placed inside a
								// single-quoted JavaScript string in the URL.
								mWebview.loadUrl("javascript: jallania.androidAnnotations.addNoteFromUserSelection("+category+", '"+escapeJs(userText) + "');");
								dismissSelectionPopup();
								mTextSelectionSupport.endSelectionMode();
							}
						});
						dialog.show();
					}
				});
			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.web_view, menu);

		// Previous and next media-overlay items follow availability. Play and pause are switched
		// only when overlays are available; otherwise they keep the visibility set in the menu
		// resource.
		MenuItem moPreviousItem = menu.findItem(R.id.mo_previous);
		MenuItem moNextItem = menu.findItem(R.id.mo_next);
		MenuItem moPlayItem = menu.findItem(R.id.mo_play);
		MenuItem moPauseItem = menu.findItem(R.id.mo_pause);

		moPreviousItem.setVisible(mIsMoAvailable);
		moNextItem.setVisible(mIsMoAvailable);

		if (mIsMoAvailable) {
			moPlayItem.setVisible(!mIsMoPlaying);
			moPauseItem.setVisible(mIsMoPlaying);
		}

		return true;
	}
    // Play and pause share one toggle call, since the page tracks the playing state. Home starts
    // MainActivity2 with CLEAR_TOP, so activities above an existing instance are closed. Unhandled
    // ids return false.
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
			case R.id.mo_previous: {
				this.mReadiumJSApi.previousMediaOverlay();
				break;
			}
			case R.id.mo_next: {
				this.mReadiumJSApi.nextMediaOverlay();
				break;
			}

			case R.id.mo_pause:
			case R.id.mo_play: {
				this.mReadiumJSApi.toggleMediaOverlay();
				break;
			}

			case R.id.settings: {
				PubliLog.d(TAG, "Show settings");
				showSettings();
				break;
			}

			case android.R.id.home: {
				Intent upIntent = new Intent(this, MainActivity2.class);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				break;
			}

			default:
				success = false;
				break;
        }
        return success;
    }

	// Shows HTML5 fullscreen views (such as video) in mTargetView in place of the reader, and
	// answers geolocation prompts from book pages.
	public class EpubWebChromeClient extends WebChromeClient
	    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			// The variant with a requested orientation ignores that value and uses the
			// two-argument path.
			onShowCustomView(view, callback);
		}

		@Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
			PubliLog.d(TAG, "here in on ShowCustomView: " + view);
            super.onShowCustomView(view, callback);

			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				PubliLog.d(TAG, "frame.getFocusedChild(): " + frame.getFocusedChild());

				// When the fullscreen frame's focused child is a VideoView, completion and error
				// listeners are attached and playback starts at once.
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView video = (VideoView) frame.getFocusedChild();
					video.setOnCompletionListener(this);
					video.setOnErrorListener(this);

					video.start();
				}
			}
            // The callback is kept so onHideCustomView can tell the WebView the view has gone.
            // Rotation is locked while the fullscreen view is shown and unlocked when it is
            // hidden.
            mCustomViewCallback = callback;
            mTargetView.addView(view);
            mCustomView = view;
            mContentView.setVisibility(View.GONE);
            mTargetView.setVisibility(View.VISIBLE);
            mTargetView.bringToFront();
			OrientationUtils orientationUtils = new OrientationUtils(WebViewActivity.this);
			orientationUtils.blockRotationInCurrentState();
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
			builder.setTitle(getString(R.string.geolocation_title));
			builder.setMessage(R.string.geolocation_message)
					.setCancelable(true)
					.setPositiveButton(R.string.geolocation_accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The third argument, retain=false, means the answer is not
							// remembered, so the prompt appears again on the next request from the
							// same origin.
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(R.string.geolocation_refuse, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							callback.invoke(origin, false, false);
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();

		}

		@Override
        public void onHideCustomView() {
            // Safe to call when no custom view is shown, for example from onBackPressed after the
            // video was already closed.
            if (mCustomView == null) {
                return;
            }
            mCustomView.setVisibility(View.GONE);
            mTargetView.removeView(mCustomView);
            mCustomView = null;
            mTargetView.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
			OrientationUtils orientationUtils = new OrientationUtils(WebViewActivity.this);
			orientationUtils.unblockRotationInCurrentState();
        }

		@Override
		public void onCompletion(MediaPlayer mp) {
			PubliLog.d(TAG, "Video completed");
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			PubliLog.d(TAG, "MediaPlayer onError: " + what + ", " + extra);
			// Returning false lets the media player apply its default error handling.
			return false;
		}
    }

	// Opens the book once the skeleton has loaded, starts annotation sync, routes PDF and special
	// links out of the WebView, and answers resource requests from assets or from the local
	// server.
	public final class EpubWebViewClient extends WebViewClient {

		/**
		 * Guards the openBook call, because onPageFinished also fires for later page loads in this
		 * WebView.
		 */
		private boolean skeletonPageLoaded = false;

		private static final String UTF_8 = "utf-8";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PubliLog.d(TAG, "onPageStarted: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			PubliLog.d(TAG, "onPageFinished: " + url);
			
			// The wait dialog shown here stays up until onPaginationChanged closes all wait
			// dialogs, which happens after the first page is laid out.
			if (!skeletonPageLoaded && url.equals(READER_SKELETON)) {
				skeletonPageLoaded = true;
				
				PubliLog.d(TAG, "openPageRequestData: " + mOpenPageRequestData);

				IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
				mReadiumJSApi.openBook(mPackage, mViewerSettings, mOpenPageRequestData);
			}

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
			SystemServiceUtils systemServiceUtils = new SystemServiceUtils(WebViewActivity.this);
        	// Sync runs only with an internet connection, on Wi-Fi or with the mobile-data
        	// preference enabled, for a positive book id, and only when sync has not already
        	// started. The script receives the device's ANDROID_ID and the book id.
        	boolean useMobile = settings.getBoolean("jallania_use_mobile_data_annotation", false);
			boolean haveWifi = systemServiceUtils.isWifiConnected();
        	boolean haveInternet = systemServiceUtils.isDeviceConnectedToInternet();
    		if (haveInternet && (haveWifi || useMobile) && jallaniaBookId > 0 && !isSynchronizing) {
    			WebViewActivity.this.mWebview.post(new Runnable() {
					@Override
					public void run() {
						String script = 
								"javascript: "
								+ "jallania.androidAnnotations.startSync('"+Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)+"', '"+jallaniaBookId+"');";
								mWebview.loadUrl(script);
								isSynchronizing = true;
					}
				});
    		}

			// Called after every finished page load, not only the skeleton.
			mWebview.loadUrl("javascript: android.action.manageScrollHeightChange()");
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			PubliLog.d(TAG, "onLoadResource: " + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			PubliLog.d(TAG, "shouldOverrideUrlLoading: " + url);

            final Uri uri = Uri.parse(url);

            // A non-file link ending in ".pdf" (case-insensitive) opens in an external viewer.
            // Links starting with the blank-url prefix open externally with that prefix removed.
            // Returning false lets the WebView load every other URL itself.
            if (!uri.getScheme().equals("file") && uri.toString()
                    .toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if(url.startsWith("http://jallania_blank_url/")) {
            	final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("http://jallania_blank_url/", "")));
                startActivity(intent);
            } else {
                return false;
            }

			return true;
		}

		/**
		 * shouldInterceptRequest runs off the UI thread, so script evaluation is posted to it.
		 * Before API 19 the script is wrapped in a function inside a javascript: URL, so a
		 * multi-statement script still runs as one call.
		 */
		private void evaluateJavascript(final String script) {
			runOnUiThread(new Runnable() {
				@Override
				@TargetApi(19)
				public void run() {
					PubliLog.d(TAG, "WebView evaluateJavascript: " + script);
					if (android.os.Build.VERSION.SDK_INT >= 19) {
						PubliLog.d(TAG, "WebView evaluateJavascript KitKat+ API");
						mWebview.evaluateJavascript(script, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
								PubliLog.d(TAG,"WebView evaluateJavascript RETURN: " + s);
							}
						});
					} else {
						PubliLog.d(TAG, "WebView loadUrl() API");
						mWebview.loadUrl("javascript:var exec = function(){\n" + script + "\n}; exec();");
					}
				}
			});
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			PubliLog.d(TAG, "shouldInterceptRequest: " + url);
			// Note icons are served from the bundled assets whatever their host. Only ".png" gets
			// a MIME type; other extensions are sent with a null type. When the asset is missing,
			// an empty body is returned instead of a network fetch.
			if (url.contains("images/annotations/note")) {
				String localUrl = url.replace("http://127.0.0.1:8080/", "");
				InputStream noteImage;
				try {
					noteImage = getAssets().open("readium-shared-js/"+localUrl);
					String mime = null;
					String ext = localUrl.substring(localUrl.lastIndexOf(".")+1);
					if(ext.equals("png")) mime = "image/png";
					return new WebResourceResponse(mime, UTF_8, noteImage);
				} catch (IOException e) {
					PubliLog.e(TAG, "" + e.getMessage(), e);
				}
				PubliLog.e(TAG, "NULL URL RESPONSE: " +url);
				return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));

			} else if (url != null && url != "undefined") {
				String LOCAL_URL_PREFIX = "http://127.0.0.1:8080";

				boolean isLocalHttp = url.startsWith(LOCAL_URL_PREFIX);

				// Remote HTTP resources are not intercepted. Only local-server URLs and non-HTTP
				// URLs go through the mapping below.
				if (url.startsWith("http") && !isLocalHttp) {
					PubliLog.d(TAG, "HTTP (NOT LOCAL): " + url);
					return super.shouldInterceptRequest(view, url);
				}

				String cleanedUrl = cleanResourceUrl(url, false);

				PubliLog.d(TAG, url + " => " + cleanedUrl);

				// Matches cleaned paths such as "3/readium_epubReadingSystem_inject.js". The
				// request itself gets an empty script, and the real work is done by running
				// INJECT_EPUB_RSO_SCRIPT_2 in the top window, which pushes the reading-system
				// object into every frame that defined the setter.
				if (cleanedUrl.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js")) {
					PubliLog.d(TAG, "navigator.epubReadingSystem inject ...");
					evaluateJavascript(INJECT_EPUB_RSO_SCRIPT_2);
					return new WebResourceResponse(
							"text/javascript",
							UTF_8,
							new ByteArrayInputStream("(function(){})()".getBytes()));// EMPTY FUNC
				}

				// The payload scripts named in the injected head tags are served from assets. If
				// an asset cannot be opened, an empty response is returned so the page does not
				// fetch the name from the network.
				if (cleanedUrl.matches("\\/?readium_MathJax.js")) {
					PubliLog.d(TAG, "MathJax.js inject ...");
					InputStream is;
					try {
						is = getAssets().open(PAYLOAD_MATHJAX_ASSET);
					} catch (IOException e) {
						PubliLog.e(TAG, "MathJax.js asset fail!");
						return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
					}
					return new WebResourceResponse("text/javascript", UTF_8, is);
				}
				if (cleanedUrl.matches("\\/?readium_Annotations.css")) {
					PubliLog.d(TAG, "annotations.css inject ...");
					InputStream is;
					try {
						is = getAssets().open(PAYLOAD_ANNOTATIONS_CSS_ASSET);
					} catch (IOException e) {
						PubliLog.e(TAG, "annotations.css asset fail!");
						return new WebResourceResponse(null, UTF_8, new ByteArrayInputStream("".getBytes()));
					}
					return new WebResourceResponse("text/css", UTF_8, is);
				}

				// The MIME type comes first from the extension through the server's table, with
				// application/octet-stream when there is no extension or no table entry. The
				// manifest entry for the path can then replace it.
				String mime = null;
				int dot = cleanedUrl.lastIndexOf('.');
				if (dot >= 0) {
					String ext = cleanedUrl.substring(dot + 1).toLowerCase(Locale.ENGLISH);
					mime = EpubServer.MIME_TYPES.get(ext);
				}
				if (mime == null) {
					mime = "application/octet-stream";
				}

				ManifestItem item = mPackage.getManifestItem(cleanedUrl);

				String mimeItem = item != null ? item.getMediaType() : null;

				if (mime != "application/xhtml+xml" && mime != "application/xml"
                            && mimeItem != null && mimeItem.length() > 0) {
					mime = mimeItem;
				}

				// file: URLs that name a manifest item are refetched from the local server, with
				// query and fragment kept, and streamed back. The server therefore serves them,
				// including the HTML pre-processing. For HTML types the Accept-Ranges header is
				// set to "none" on the request. If the fetch fails it is logged, and control falls
				// through to the default handling.
				if (url.startsWith("file:")) {
					if (item == null) {
						PubliLog.e(TAG, "NO MANIFEST ITEM ... " + url);
						return super.shouldInterceptRequest(view, url);
					}

					String cleanedUrlWithQueryFragment = cleanResourceUrl(url, true);

					String redirectUrl = "http://127.0.0.1:8080/" +cleanedUrlWithQueryFragment;

					PubliLog.e(TAG, "FILE to HTTP REDIRECT: " + redirectUrl);

					try {
						URL urlObj = new URL(redirectUrl);
						URLConnection connection = urlObj.openConnection();
						HttpURLConnection httpConnection = (HttpURLConnection)connection;
						httpConnection.setUseCaches(false);
						if (mime == "application/xhtml+xml" || mime == "text/html") {
							httpConnection.setRequestProperty ("Accept-Ranges", "none");
						}
						InputStream is = connection.getInputStream();

						return new WebResourceResponse(mime, null, is);

					} catch (Exception ex) {
						PubliLog .e(TAG, "FAIL: "
								+ redirectUrl
								+ " -- "
								+ ex.getMessage(), ex);
					}
				}
			}

			PubliLog.d(TAG, "RESOURCE FETCH ... " + url);

			// Reached for local-server URLs that are not file: URLs, for file: URLs whose fetch
			// failed, and for null or "undefined" URLs; the WebView then loads them itself.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			mTextSelectionSupport.onScaleChanged(oldScale, newScale);
		}
	}

	private String cleanResourceUrl(String url, boolean preserveQueryFragment) {

		String cleanUrl = "";

		String LOCAL_URL_PREFIX = "http://127.0.0.1:8080";

		if (url.startsWith(LOCAL_URL_PREFIX)) {
			cleanUrl = url.replaceFirst(LOCAL_URL_PREFIX, "");
		} else if (url.startsWith(ASSET_PREFIX)) {
			cleanUrl = url.replaceFirst(ASSET_PREFIX, "");
		} else {
			cleanUrl = url.replaceFirst("file://", "");
		}

		String basePath = mPackage.getBasePath();
        // Both strings get a leading slash so the base-path prefix test compares like with like;
        // the slash left at the front is removed afterwards.
        if (basePath.charAt(0) != '/') {
            basePath = '/'+basePath;
        }
        if (cleanUrl.charAt(0) != '/') {
            cleanUrl = '/'+cleanUrl;
        }
		if (cleanUrl.startsWith(basePath)) {
			cleanUrl = cleanUrl.replaceFirst(basePath, "");
		}

		if (cleanUrl.charAt(0) == '/') {
            cleanUrl = cleanUrl.substring(1);
        }

		if (!preserveQueryFragment) {
			int indexOfQ = cleanUrl.indexOf('?');
			// The query is cut before the fragment, so "a.html?q#f" becomes "a.html".
			if (indexOfQ >= 0) {
                cleanUrl = cleanUrl.substring(0, indexOfQ);
            }
			int indexOfSharp = cleanUrl.indexOf('#');
			if (indexOfSharp >= 0) {
                cleanUrl = cleanUrl.substring(0, indexOfSharp);
            }
		}


		return cleanUrl;
	}

	// Bridge registered as "LauncherUI". The reader page calls it for pagination, content and
	// media-overlay events. Its methods run off the UI thread and post view work to it.
	public class EpubInterface {
		@JavascriptInterface
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onPaginationChanged(final String currentPagesInfo) {
						
			PubliLog.d(TAG, "onPaginationChanged: " + currentPagesInfo);
			try {
				final PaginationInfo paginationInfo = PaginationInfo
						.fromJson(currentPagesInfo);
				
				mPaginationInfo = paginationInfo;

				List<Page> openPages = paginationInfo.getOpenPages();

				if (!openPages.isEmpty()) {
					final Page firstPage = openPages.get(0);
					WebViewActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoginBean loginBean = LoginBean.getSharedLoginBean(WebViewActivity.this);
							// An open-page analytics record is written only when a user is logged
							// in (id not -1) and the book id is known. The page's idref is put
							// into a small JSON value.
							if (loginBean.getId() != -1 && jallaniaBookId != -1) {
								String idRef = firstPage.getIdref();
								AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
								Record record = new Record(WebViewActivity.this, Record.ACTION_OPEN_PAGE);
								record.setActionValue("{\"page\":\""+idRef+"\"}");
								record.setBookId(jallaniaBookId);
								record.setUserId(loginBean.getId());
								analyticsManager.addRecord(record, WebViewActivity.this);
							}

							// In normal paging, an OPC entry is added only when the page's idref
							// differs from the current history entry, so turning pages inside one
							// spine item adds no entries. bookHistory is created here if the
							// bookmark path left it null.
							if (historyLoad.equals("")) {
								HistoryBean actualHistoryBean = null;
								if(bookHistory != null) {
									actualHistoryBean = bookHistory.actualHistory();
								} else {
									bookHistory = new BookHistory(bookId);
								}
								if (actualHistoryBean == null || !actualHistoryBean.getIdRef().equals(firstPage.getIdref())) {
									HistoryBean historyBean = new HistoryBean("OPC");
									historyBean.setIdRef(firstPage.getIdref());
									historyBean.setSpineItemPageIndex(firstPage.getSpineItemPageIndex());
									bookHistory.addHistory(historyBean); 
								}
							} else {
								if (historyLoad.equals("TOC")) {
									HistoryBean historyBean = new HistoryBean("TOC");
									historyBean.setHref(historyTOCHref);
									historyBean.setBaseURL(historyTOCBaseURL);
									historyBean.setIdRef(firstPage.getIdref());
									bookHistory.addHistory(historyBean);
									historyLoad = "TOC_OLD";
								} else {
									historyLoad = "";
								}
							}
							// The whole history is saved on every page event, so loadActualPage
							// can restore it on the next launch.
							BookHistory.saveBookHistory(WebViewActivity.this, bookId, bookHistory);

							SpineItem spineItem = mPackage.getSpineItem(firstPage.getIdref());
							
							if (mViewerSettings.isScrollViewDoc()) {
								// In document-scroll mode progress is a percentage of the spine
								// item. Example: page index 2 of 4 gives (3*100)/4 = 75%.
								int percent = ((firstPage
										.getSpineItemPageIndex() + 1) * 100)
										/ firstPage.getSpineItemPageCount();
								String pourcentToShow = percent + "%";
								
								mPageInfo.setText(getString(
													R.string.page_pourcent,
													pourcentToShow,
													mWebview.getTitle()));
								
								// At 100% the button toward the next spine item turns orange. In
								// ltr books that is the right button when another item follows.
								// Otherwise it is the left button, when the current item's index
								// minus one is above 0.
								if (percent == 100) {
									String mOPFPageProgressionDirection = mPaginationInfo.getPageProgressionDirection();
									List<Page> mOpenPages = mPaginationInfo.getOpenPages();
									int spineItemCount = mPaginationInfo.getSpineItemCount();
									if (mOPFPageProgressionDirection.equals("ltr")) {
										if (!mOpenPages.isEmpty()) {
											Page p = mOpenPages.get(0);
											p.getSpineItemIndex();
											if (p.getSpineItemIndex() + 1 < spineItemCount) {
												changeButtonDrawable(rightPage, R.drawable.orange_button);
											}
										}
									} else {
										if (!mOpenPages.isEmpty()) {
											Page p = mOpenPages.get(0);
											p.getSpineItemIndex();
											if (p.getSpineItemIndex() - 1 > 0) {
												changeButtonDrawable(leftPage, R.drawable.orange_button);
											}
										}
									}
								} else {
									changeButtonDrawable(rightPage, R.drawable.blue_button);
									changeButtonDrawable(leftPage, R.drawable.blue_button);
								}
							} else {
								mPageInfo.setText(getString(R.string.page_x_of_y,
										Integer.valueOf(firstPage.getSpineItemPageIndex() + 1),
										Integer.valueOf(firstPage.getSpineItemPageCount()),
										mWebview.getTitle()));
								changeButtonDrawable(rightPage, R.drawable.blue_button);
								changeButtonDrawable(leftPage, R.drawable.blue_button);
							}

							// Zoom controls are enabled only for fixed-layout spine items, and the
							// on-screen zoom buttons stay hidden.
							isFixedLayout = spineItem.isFixedLayout(mPackage);
							mWebview.getSettings().setBuiltInZoomControls(isFixedLayout);
						    mWebview.getSettings().setDisplayZoomControls(false);
							if (!searchWord.equals("")) {
								searchMenu.removeAllViews();
								if (!isFixedLayout) {
									
									// In document-scroll mode on API 16 and up, the WebView's
									// native find highlights the word, and the listener below
									// moves to the occurrence that was tapped. On API 19 and up,
									// previous, next and close buttons are added to the search
									// menu.
									if (mViewerSettings.isScrollViewDoc()
											&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										// Step through the matches until the requested occurrence is the active one
										mWebview.setFindListener(new WebView.FindListener() {
											@Override
											public void onFindResultReceived(
													int activeMatchOrdinal,
													int numberOfMatches,
													boolean isDoneCounting) {
												// Example: searchIndex 2 and a first active match of
												// 0 give diff 2 and direction forward, so
												// findNext(true) is called twice. calculateSearch is
												// then false, so later callbacks are ignored until
												// the next result tap sets it back to true.
												if (isDoneCounting && searchIndex >= 0 && calculateSearch) {
													if (activeMatchOrdinal == searchIndex) {
														searchIndex = -1;
														calculateSearch = true;
													} else {
														int diff = Math
																.abs(activeMatchOrdinal
																		- searchIndex);
														boolean direction = true;
														if (activeMatchOrdinal >= searchIndex) {
															direction = false;
														}
														for (int i = 0; i < diff; i++) {
															calculateSearch = false;
															mWebview.findNext(direction);
														}
													}
												}
											}
										});
										mWebview.findAllAsync(searchWord);
										int minSize = 70;
										int maxSize = 70;

										if (Build.VERSION.SDK_INT >= 19) {
											ImageButton findNext = new ImageButton(WebViewActivity.this);
											Bitmap nextBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_down_arrow_transparent);
											findNext.setImageBitmap(Utils.getMaxSizeBitmap(nextBitmap, minSize, maxSize));
											findNext.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mWebview.findNext(true);
												}
											});
											ImageButton findPrevious = new ImageButton(WebViewActivity.this);
											Bitmap previousBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_up_arrow_transparent);
											findPrevious.setImageBitmap(Utils.getMaxSizeBitmap(previousBitmap, minSize, maxSize));
											findPrevious.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mWebview.findNext(false);
												}
											});
											ImageButton findClose = new ImageButton(WebViewActivity.this);
											Bitmap closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_transparent);
											findClose.setImageBitmap(Utils.getMaxSizeBitmap(closeBitmap, minSize, maxSize));
											findClose.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mWebview.clearMatches();
													searchMenu.removeAllViews();
												}
											});
											searchMenu.addView(findPrevious);
											searchMenu.addView(findNext);
											searchMenu.addView(findClose);
										}
										// The word is cleared so the next page change does not
										// search again; the WebView keeps its matches until close
										// is tapped.
										searchWord = "";

									} else {
										// In paginated mode the page's own highlighter marks the
										// word. searchWord is not cleared here, so every later
										// page change highlights it again and rebuilds the close
										// button until close is tapped.
										mWebview.loadUrl("javascript: highlight.paginatedHighlight('"
												+ escapeJs(searchWord)
												+ "');");
										
										int minSize = 70;
										int maxSize = 70;

										ImageButton findClose = new ImageButton(WebViewActivity.this);
										Bitmap closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_transparent);
										findClose.setImageBitmap(Utils.getMaxSizeBitmap(closeBitmap, minSize, maxSize));
										findClose.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												searchWord = "";
												searchMenu.removeAllViews();
												mWebview.loadUrl("javascript: highlight.removePaginatedHighlight();");
											}
										});
										searchMenu.addView(findClose);
									}
								} else {
									// Fixed-layout pages are highlighted through the SVG variant
									// once, and the word is cleared.
									mWebview.loadUrl("javascript: highlight.highlightWordSVG('"
											+ escapeJs(searchWord)
											+ "');");

									searchWord = "";
								}
							}

							showAnnotations();
						}
					});
				}

			} catch (JSONException e) {
				PubliLog.e(TAG, "" + e.getMessage(), e);
			}
			IMSManager.closeAllIdAlertDialog();
		}

		@JavascriptInterface
		public void onSettingsApplied() {
			PubliLog.d(TAG, "onSettingsApplied");
		}

		@JavascriptInterface
		public void onReaderInitialized() {
			PubliLog.d(TAG, "onReaderInitialized");
		}

		@JavascriptInterface
		public void onContentLoaded() {
			WebViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Selection state in the page is reset whenever new content loads.
					WebViewActivity.this.mWebview.loadUrl("javascript: android.selection.resetVars();");
				}
			});
			PubliLog.d(TAG, "onContentLoaded");
		}

		@JavascriptInterface
		public void onPageLoaded() {
			PubliLog.d(TAG, "onPageLoaded");
		}

		@JavascriptInterface
		public void onIsMediaOverlayAvailable(String available) {
			PubliLog.d(TAG, "onIsMediaOverlayAvailable:" + available);

			// Only the exact string "true" counts as available.
			mIsMoAvailable = available.equals("true");

			WebViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}

		@JavascriptInterface
		public void onMediaOverlayStatusChanged(String statusJson) {
			PubliLog.d(TAG, "onMediaOverlayStatusChanged:" + statusJson);

			// The playing flag changes only when the status mentions isPlaying. It is true only
			// for the exact text "isPlaying":true with no spaces, so any other spelling reads as
			// not playing.
			if (statusJson.indexOf("isPlaying") > -1) {
				mIsMoPlaying = statusJson.indexOf("\"isPlaying\":true") > -1;
			}
			WebViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}
	}

	// Dispatches by view id to goLeft or goRight; other ids are ignored.
	public void onClick(final View v) {
		if (v.getId() == R.id.left_page) {
			this.goLeft();
		} else if (v.getId() == R.id.right_page) {
			this.goRight();
		}
	}
	
	private void showSettings() {
		final FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// The dialog receives the current settings and reports changes back through
		// onViewerSettingsChange.
		ViewerSettingsDialog settingsDialog = new ViewerSettingsDialog(this, mViewerSettings);
		settingsDialog.show(fm, "dialog");
		ft.commit();
	}

	@Override
	public void onViewerSettingsChange(ViewerSettings viewerSettings) {
		updateSettings(viewerSettings);
		// After new settings are applied, the page's selection state is reset and native selection
		// mode is ended, because the text layout changes.
		this.mWebview.loadUrl("javascript: android.selection.resetVars();");
		mTextSelectionSupport.endSelectionMode();
	}
	
	private void updateSettings(ViewerSettings viewerSettings) {
		
		mViewerSettings = viewerSettings;
		
		// The chosen spread and scroll modes are stored as one string under "type_view_"+bookId.
		// onCreate reads it back before any global default, so each book reopens in its own mode.
		String viewType = ViewerSettings.getStringFromPageSettings(mViewerSettings.getSyntheticSpreadMode(), mViewerSettings.getScrollMode());
		SharedPreferences settingsJallaniaReader = getSharedPreferences("JallaniaReader",0);
		SharedPreferences.Editor editor = settingsJallaniaReader.edit();
		editor.putString("type_view_" + bookId, viewType);
		editor.commit();
		
		mReadiumJSApi.updateSettings(viewerSettings);
	}

	private void showNav(final String epubType, final String id, final String name) {
		// A negative index means no navigation table matched, and nothing changes.
		int position = this.navManager.getIndexOfNavigationTable(epubType, id, name);
		if (position >= 0) {
			this.showNav(position);
		}
	}
	
	private void showNav(final int showPosition) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows only the layout at the given position and hides the rest; a position
				// outside the list hides all of them.
				for (int i = 0; i<navViews.size(); i++) {
					if (showPosition == i) {
						navViews.get(i).setVisibility(View.VISIBLE);
					} else {
						navViews.get(i).setVisibility(View.GONE);
					}
				}
			}
		});
	}

	// Fills the table-of-contents drawer. The runnable's run method is called directly, so it
	// executes at once on the calling thread rather than on a new thread. Without navManager, the
	// package's own table of contents is used. In "flexicontent" mode the tables have no selector
	// and start with only the TOC-typed table visible. Otherwise a spinner lists every table by
	// name.
	private void createTOCView() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				LinearLayout linear = (LinearLayout) findViewById(R.id.toc_list);

				if (navManager == null) {
					NavigationTable toc = getNavigationTable("toc");

					for (NavigationElement navigationElement : toc.getChildren()){
						createTocByLevel(0, navigationElement, linear);
					}

				} else {
					if (navManager.getDataChangeNav().equals("flexicontent")) {
						HashMap<NavMeta, NavigationTable> navTableListHashMap = navManager.getNavigationTables();
						navViews = new ArrayList<>();

						// HashMap key order decides the order of the tables. Tables are added to
						// navViews in that order, and that order is the index used by showNav and
						// nav actions.
						for (NavMeta navMeta : navTableListHashMap.keySet()) {
							NavigationTable navigationTable = navTableListHashMap.get(navMeta);
							if (navigationTable != null) {
								LinearLayout navLinearLayout = new LinearLayout(WebViewActivity.this);
								navLinearLayout.setVisibility(View.GONE);
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								navLinearLayout.setOrientation(LinearLayout.VERTICAL);
								navLinearLayout.setLayoutParams(layoutParams);
								if (navMeta.getEpubType() != null && navMeta.getEpubType().equals(NavMeta.EPUB_TYPE_TOC)) {
									navLinearLayout.setVisibility(View.VISIBLE);
								}

								for (NavigationElement navigationElement : navigationTable.getChildren()) {
									createTocByLevel(0, navigationElement, navLinearLayout);
								}
								navViews.add(navLinearLayout);
							}
						}
						for (LinearLayout navLinearLayout : navViews) {
							linear.addView(navLinearLayout);
						}


					} else {
						int showViewWhenStart = 0;
						HashMap<NavMeta, NavigationTable> navTableListHashMap = navManager.getNavigationTables();
						ArrayList<String> list = new ArrayList<>();
						navViews = new ArrayList<>();

						int counter = 0;
						for (NavMeta navMeta : navTableListHashMap.keySet()) {
							NavigationTable navigationTable = navTableListHashMap.get(navMeta);
							if (navigationTable != null) {
								String name = navMeta.getName();

								LinearLayout navLinearLayout = new LinearLayout(WebViewActivity.this);
								navLinearLayout.setVisibility(View.GONE);
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								navLinearLayout.setOrientation(LinearLayout.VERTICAL);
								navLinearLayout.setLayoutParams(layoutParams);

								// Unnamed tables get a localized default by type: table of
								// contents, landmarks or page list. Any other unnamed table gets
								// the "no name" label. showViewWhenStart keeps the position of the
								// last TOC-typed table met.
								if(navMeta.getEpubType() != null) {
									if (navMeta.getEpubType().equals(NavMeta.EPUB_TYPE_TOC)) {
										if (name.equals("")) {
											name = getString(R.string.nav_table_of_content);
										}
										showViewWhenStart = counter;
									}
									if (navMeta.getEpubType().equals(NavMeta.EPUB_TYPE_LANDMARKS)) {
										if (name.equals("")) {
											name = getString(R.string.nav_landmarks);
										}
									}
									if (navMeta.getEpubType().equals(NavMeta.EPUB_TYPE_PAGELIST)) {
										if (name.equals("")) {
											name = getString(R.string.nav_page_list);
										}
									}
								}

								if (name.equals("")) {
									name = getString(R.string.nav_no_name);
								}
								for (NavigationElement navigationElement : navigationTable.getChildren()) {
									createTocByLevel(0, navigationElement, navLinearLayout);
								}
								navViews.add(navLinearLayout);
								list.add(name);
								counter++;
							}
						}

						// Spinner positions line up with navViews because names and layouts are
						// appended together. Setting the initial selection triggers
						// onItemSelected, which makes that table visible.
						Spinner spinner = new Spinner(WebViewActivity.this);
						ArrayAdapter<String> adapter = new ArrayAdapter<>(
																				WebViewActivity.this,
																				android.R.layout.simple_spinner_item,
																				list);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);

						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
								showNav(position);
							}

							@Override
							public void onNothingSelected(final AdapterView<?> parentView) {
							}
						});


						linear.addView(spinner);
						for (LinearLayout navLinearLayout : navViews) {
							linear.addView(navLinearLayout);
						}
						spinner.setSelection(showViewWhenStart);

					}
				}
			}
		});
		thread.run();
	}

	// Adds one clickable title per navigation element and recurses into children. Levels 0 and 2
	// recurse only when children exist. Level 1 always recurses to level 2, level 2 goes to level
	// 3, and level 3 stops, so deeper entries are not shown.
	private void createTocByLevel(int level, final NavigationElement actualElement, LinearLayout layoutView) {
		TextView textTitle = new TextView(this);
		textTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only navigation points open content. The href is resolved against the source
				// href of the package's table of contents, whichever table the element came from.
				// historyLoad "TOC" makes the next pagination event record a TOC history entry.
				if(actualElement instanceof NavigationPoint) {
					NavigationPoint nav = (NavigationPoint) actualElement;
					IMSManager.showSimpleWaitDialogWithId(WebViewActivity.this, new onCancelPageLoad());
					String href = nav.getContent();
					String baseURL = getNavigationTable("toc").getSourceHref();
					mReadiumJSApi.openContentUrl(href, baseURL);
					historyLoad = "TOC";
					historyTOCHref = href;
					historyTOCBaseURL = baseURL;
					
					mDrawerLayout.closeDrawers();
				}
			}
		});
		textTitle.setText(actualElement.getTitle());
		textTitle.setBackgroundResource(R.drawable.selectable_background_jallania);
		LinearLayout newLayout = new LinearLayout(this);
		newLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		if (level == 0) {
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
			textTitle.setTextColor(getResources().getColor(R.color.jallania_blue_dark));
			layoutParams.leftMargin = 10;

			if (actualElement.getChildren().size()>0) {
				newLayout.setBackgroundResource(R.drawable.bitmap_toc_line);
				for (NavigationElement navigationElement : actualElement.getChildren()){
					createTocByLevel(1, navigationElement, newLayout);
				}
			}
		} else {
			if (level == 1) {
				textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toc_horizontal_line, 0, 0, 0);
				textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				textTitle.setTextColor(getResources().getColor(R.color.black));
				layoutParams.leftMargin = 30;

				for (NavigationElement navigationElement : actualElement.getChildren()){
					createTocByLevel(2, navigationElement, newLayout);
				}
			} else {
				if (level == 2) {
					textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textTitle.setTextColor(getResources().getColor(R.color.jallania_toc_2));
					layoutParams.leftMargin = 10;

					if (actualElement.getChildren().size()>0) {
						newLayout.setBackgroundResource(R.drawable.bitmap_toc_line);
						for (NavigationElement navigationElement : actualElement.getChildren()){
							createTocByLevel(3, navigationElement, newLayout);
						}
					}
				} else {
					if (level == 3) {
						textTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.toc_horizontal_line, 0, 0, 0);
						textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						textTitle.setTextColor(getResources().getColor(R.color.jallania_blue_dark));
						textTitle.setTypeface(null, Typeface.ITALIC);
					}
				}
			}
		}

		LinearLayout.LayoutParams paramsTextTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsTextTitle.bottomMargin = 10;

		layoutView.addView(textTitle,paramsTextTitle);
		layoutView.addView(newLayout,layoutParams);
	}

	// Only the "toc" type is read from the package. Any other type, or a missing table, yields an
	// empty table of that type, so callers can iterate children without a null check. A null type
	// is treated as "toc".
	private NavigationTable getNavigationTable(String type) {
		if (type == null) {
			type = "toc";
		}
		NavigationTable toc = null;
		if (mPackage != null && type.equals("toc")) {
			toc = mPackage.getTableOfContents();
		}
		if (toc == null) {
			toc = new NavigationTable(type, "", "");
		}
		return toc;
	}
	
	// Before the first pagination event this is a plain page turn. In document-scroll mode it
	// opens the previous spine item at page 0 if that item exists and is linear. In paged mode it
	// turns left unless the first page of the first spine item is shown. In each case where
	// nothing opens, the wait dialog is closed again.
	private void goLeft() {
		searchMenu.removeAllViews();
		if (mPaginationInfo == null) {
			this.mReadiumJSApi.openPageLeft();
		} else {

			int DialogId = IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
			if (mViewerSettings.isScrollViewDoc()) { 
				List<Page> mOpenPages = this.mPaginationInfo.getOpenPages();
				if (mOpenPages != null && !mOpenPages.isEmpty()) {
					Page p = mOpenPages.get(0);
					if (p.getSpineItemIndex() - 1 >= 0) {
						SpineItem spineItem = mPackage.getSpineItems().get(p.getSpineItemIndex() - 1);
						
						if (spineItem.isLinear()) {
							String currentIdref = spineItem.getIdRef();
							this.mReadiumJSApi.openSpineItemPage (currentIdref, 0);
							mTextSelectionSupport.endSelectionMode();
						} else {
							IMSManager.closeAlertDialog(DialogId);
						}
					} else {
						IMSManager.closeAlertDialog(DialogId);
					}
				}
			} else {
				
				List<Page> mOpenPages = mPaginationInfo.getOpenPages();
				if (mOpenPages != null && !mOpenPages.isEmpty()) {
					Page p = mOpenPages.get(0);
					if (p.getSpineItemIndex() - 1 < 0 && p.getSpineItemPageIndex() <= 0) {
						IMSManager.closeAlertDialog(DialogId);
					} else {
						this.mReadiumJSApi.openPageLeft();
						mTextSelectionSupport.endSelectionMode();
						
						if (showPageByPageAnimation) {
							IMSManager.closeAllIdAlertDialog();
							Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.translate_left);
							mWebview.startAnimation(animFadeIn);
						}
					}
				}
				
			}
		}
	}

	// Mirror of goLeft. Example in paged mode: 10 spine items, item index 9, page index 4 of 5
	// gives 9+1 >= 10 and 4+1 >= 5, so nothing opens and the wait dialog is closed.
	private void goRight() {
		searchMenu.removeAllViews();
		if (mPaginationInfo == null) {
			this.mReadiumJSApi.openPageRight();
		} else {
			int DialogId = IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
			if (mViewerSettings.isScrollViewDoc()) {
				int spineItemCount = mPaginationInfo.getSpineItemCount();
				List<Page> mOpenPages = mPaginationInfo.getOpenPages();
				if (mOpenPages != null && !mOpenPages.isEmpty()) {
					Page p = mOpenPages.get(0);
					p.getSpineItemIndex();
					if (p.getSpineItemIndex() + 1 < spineItemCount) {
						SpineItem spineItem = mPackage.getSpineItems().get(p.getSpineItemIndex() + 1);
						
						if (spineItem.isLinear()) {
							
							String currentIdref = spineItem.getIdRef();
							this.mReadiumJSApi.openSpineItemPage(currentIdref, 0);
							mTextSelectionSupport.endSelectionMode();
						} else {
							IMSManager.closeAlertDialog(DialogId);
						}
					} else {
						IMSManager.closeAlertDialog(DialogId);
					}
				}
			} else {
				int spineItemCount = mPaginationInfo.getSpineItemCount();
				List<Page> mOpenPages = mPaginationInfo.getOpenPages();
				if (mOpenPages != null && !mOpenPages.isEmpty()) {
					Page p = mOpenPages.get(0);
					if (p.getSpineItemIndex() + 1 >= spineItemCount && p.getSpineItemPageIndex() + 1 >= p.getSpineItemPageCount()) {
						IMSManager.closeAlertDialog(DialogId);
					} else {
						this.mReadiumJSApi.openPageRight();
						mTextSelectionSupport.endSelectionMode();
						
						if (showPageByPageAnimation) {
							IMSManager.closeAllIdAlertDialog();
							Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.translate_right);
							mWebview.startAnimation(animFadeIn);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTopToBottomSwipe() {
		return false;
	}

	@Override
	public boolean onBottomToTopSwipe() {
		return false;
	}

	@Override
	public boolean onRightToLeftSwipe() {
        // With the swipe preference on, horizontal swipes turn the page only while the WebView is
        // not scrolled, and are consumed either way. With it off they return false and are passed
        // on.
        if (useSwipeGesture) {
            if (mWebview.getScrollX() == 0 && mWebview.getScrollY() == 0) {
                goRight();
            }
            return true;
        } else {
            return false;
        }
	}

	@Override
	public boolean onLeftToRightSwipe() {
        if (useSwipeGesture) {
            if (mWebview.getScrollX() == 0 && mWebview.getScrollY() == 0) {
                goLeft();
            }
            return true;
        } else {
            return false;
        }
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void changeButtonDrawable(ImageButton buttonView, int drawable) {		
		if (!buttonView.getBackground().equals(getResources().getDrawable(drawable))) {
			if(Build.VERSION.SDK_INT >= 16) {
				buttonView.setBackground(getResources().getDrawable(drawable));
			} else {
				buttonView.setBackgroundDrawable(getResources().getDrawable(drawable));
			}
		}
	}

	// Called when the page reports a new highlight. The annotation is tied to the idref of the
	// first open page, and id 0 marks it as not yet known by the server, so showAnnotations pushes
	// it while syncing. Without pagination info the event is dropped.
	@Override
	public void addHighlight(int category, String cType, String data,String key, String text, String dateISO) {
		if (mPaginationInfo != null && mPaginationInfo.getOpenPages() != null && mPaginationInfo.getOpenPages().size() > 0) {
			Annotation annotation = new Annotation();
			annotation.setCode(Annotation.CODE_HIGHLIGHT);
			annotation.setCategory(category);
			annotation.setcType(cType);
			annotation.setData(data);
			annotation.setKey(key);
			annotation.setText(text);
			
			annotation.setCreated(dateISO);
			annotation.setModified(dateISO);
			annotation.setId(0L);
			annotation.setDateType("created");
	
			Page mOpenPage = mPaginationInfo.getOpenPages().get(0);
			String idRef = mOpenPage.getIdref();
			
			annotation.setIdRef(idRef);
			bookAnnotationsManager.addAnnotation(annotation);
			new LongRunningGetAnnotationList().execute();
		}
	}
	
	// Same as addHighlight for notes; a public note gets the public-note code, otherwise the note
	// code.
	@Override
	public void addNote(int category, String cType, String data,
			boolean isPublic, String key, String publicUserName, String text, String userText,
			String dateISO) { 
		
		if (mPaginationInfo != null && mPaginationInfo.getOpenPages() != null && mPaginationInfo.getOpenPages().size() > 0) {
			Annotation annotation = new Annotation();
			if (!isPublic) {
				annotation.setCode(Annotation.CODE_NOTE);
			} else {
				annotation.setCode(Annotation.CODE_PUBLICNOTE);
			}
			annotation.setCategory(category);
			annotation.setcType(cType);
			annotation.setData(data);
			annotation.setPublic(isPublic);
			annotation.setKey(key);
			annotation.setPublicUserName(publicUserName);
			annotation.setText(text);
			annotation.setUserText(userText);
			
			annotation.setCreated(dateISO);
			annotation.setModified(dateISO);
			annotation.setId(0L);
			annotation.setDateType("created");
	
			
			Page mOpenPage = mPaginationInfo.getOpenPages().get(0);
			String idRef = mOpenPage.getIdref();
			annotation.setIdRef(idRef);

			bookAnnotationsManager.addAnnotation(annotation);
			new LongRunningGetAnnotationList().execute();
		}
	}

	// Opens the edit dialog for a highlight found by key and id; nothing happens if no stored
	// annotation matches. The code is forced to highlight so a delete sends the highlight script.
	// Modify reads the annotation again by key and id before changing its category.
	@Override
	public void highlightClick(final String key, final long id) {
		final Annotation annotation = bookAnnotationsManager.getAnnotationWithKeyID(key, id);
		if (annotation != null) {
			annotation.setCode(Annotation.CODE_HIGHLIGHT);
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_edithighlight);
			dialog.setTitle(RessourcesManager.getStringFromName(this,"edit_highlight"));
			
			RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group_category);
			// Category 2 to 5 checks radio buttons 1 to 4; any other value checks button 0,
			// matching the category 1 used when none of 1 to 4 is chosen.
			switch (annotation.getCategory()) {
				case 2:
					radioGroup.check(R.id.radio_button_category1);
					break;
				case 3:
					radioGroup.check(R.id.radio_button_category2);
					break;
				case 4:
					radioGroup.check(R.id.radio_button_category3);
					break;
				case 5:
					radioGroup.check(R.id.radio_button_category4);
					break;
				default:
					radioGroup.check(R.id.radio_button_category0);
					break;
			}
			
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
			dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button dialogButtonDelete = (Button) dialog.findViewById(R.id.dialogButtonDelete);
			dialogButtonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					deleteAnnotation(annotation);
				}
			});
			Button dialogButtonModify = (Button) dialog.findViewById(R.id.dialogButtonModify);
			dialogButtonModify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					int category = 1;
					
					RadioButton rb = (RadioButton) dialog.findViewById(R.id.radio_button_category1);
					if (rb.isChecked()) {
						category = 2;
					} else {
						rb = (RadioButton) dialog.findViewById(R.id.radio_button_category2);
						if (rb.isChecked()) {
							category = 3;
						} else {
							rb = (RadioButton) dialog.findViewById(R.id.radio_button_category3);
							if (rb.isChecked()) {
								category = 4;
							} else {
								rb = (RadioButton) dialog.findViewById(R.id.radio_button_category4);
								if (rb.isChecked()) {
									category = 5;
								}
							}
						}
					}
					Annotation annotation2 = bookAnnotationsManager.getAnnotationWithKeyID(key, id);
					if (annotation2 != null) {
						annotation2.setCategory(category);
						modifyAnnotation(annotation2, false);
					}
				}
			});
			dialog.show();
		}
	}
	@Override
	public void noteClick(final String key, final long id) {
		final Annotation annotation = bookAnnotationsManager.getAnnotationWithKeyID(key, id);
		if (annotation != null) {
			// A stored highlight opened as a note is treated as a note from here on, so modify and
			// delete send the note scripts.
			if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
				annotation.setCode(Annotation.CODE_NOTE);
			}
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_editnote);
			dialog.setTitle(RessourcesManager.getStringFromName(this,"edit_note"));
			
			EditText noteText = (EditText) dialog.findViewById(R.id.noteUserText);
			String userText = annotation.getUserText();
			if (userText != null) {
				noteText.setText(userText);
			}
			RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group_category);
			switch (annotation.getCategory()) {
				case 2:
					radioGroup.check(R.id.radio_button_category1);
					break;
				case 3:
					radioGroup.check(R.id.radio_button_category2);
					break;
				case 4:
					radioGroup.check(R.id.radio_button_category3);
					break;
				case 5:
					radioGroup.check(R.id.radio_button_category4);
					break;
				default:
					radioGroup.check(R.id.radio_button_category0);
					break;
			}

			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
			dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			Button dialogButtonDelete = (Button) dialog.findViewById(R.id.dialogButtonDelete);
			dialogButtonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					deleteAnnotation(annotation);
				}
			});
			Button dialogButtonModify = (Button) dialog.findViewById(R.id.dialogButtonModify);
			dialogButtonModify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					int category = 1;
					
					RadioButton rb = (RadioButton) dialog.findViewById(R.id.radio_button_category1);
					if (rb.isChecked()) {
						category = 2;
					} else {
						rb = (RadioButton) dialog.findViewById(R.id.radio_button_category2);
						if (rb.isChecked()) {
							category = 3;
						} else {
							rb = (RadioButton) dialog.findViewById(R.id.radio_button_category3);
							if (rb.isChecked()) {
								category = 4;
							} else {
								rb = (RadioButton) dialog.findViewById(R.id.radio_button_category4);
								if (rb.isChecked()) {
									category = 5;
								}
							}
						}
					}
					EditText editTextUserText = (EditText) dialog.findViewById(R.id.noteUserText);
					String userText = editTextUserText.getText().toString();
					Annotation annotation2 = bookAnnotationsManager.getAnnotationWithKeyID(key, id);
					if (annotation2 != null) {
						annotation2.setCategory(category);
						annotation2.setUserText(userText);
						modifyAnnotation(annotation2, false);
					}
				}
			});
			dialog.show();
		}
	}

	
	@Override
	public void removeAnnotationSync(String key, long id) {
		// Only key and id are needed for the manager's delete. fromSync is true, so nothing is
		// sent back to the page.
		Annotation annotation = new Annotation();
		annotation.setKey(key);
		annotation.setId(id);
		deleteAnnotation(annotation, true);
	}
	
	@Override
	public void syncHightlight(final int category, final String cType, final String data, final String key, final String text, final String date, final long id) {
		// Runs on a background thread. modifyAnnotation with the date returns whether the stored
		// copy was updated, and only then is the page told. The annotation list is rebuilt in
		// either case.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Annotation newAnnotation = new Annotation();
				newAnnotation.setId(id);
				newAnnotation.setCategory(category);
				newAnnotation.setcType(cType);
				newAnnotation.setData(data);
				newAnnotation.setKey(key);
				newAnnotation.setText(text);
				newAnnotation.setModified(date);
				newAnnotation.setCode(Annotation.CODE_HIGHLIGHT);
				boolean updateSync = bookAnnotationsManager.modifyAnnotation(newAnnotation, date);
				new LongRunningGetAnnotationList().execute();
				if (updateSync) {
					updateAnnotationModificationSync(newAnnotation);
				}
			}
		};
		thread.start();


	}
	
	@Override
	public void syncNote(final int category, final String cType, final String data,final boolean isPublic, final String key, final String publicUserName, final String text, final String userText, final String date, final long id) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Unlike syncHightlight, the code is always CODE_NOTE even when the note is
				// public.
				Annotation newAnnotation = new Annotation();
				newAnnotation.setCategory(category);
				newAnnotation.setcType(cType);
				newAnnotation.setData(data);
				newAnnotation.setPublic(isPublic);
				newAnnotation.setPublicUserName(publicUserName);
				newAnnotation.setKey(key);
				newAnnotation.setText(text);
				newAnnotation.setUserText(userText);
				newAnnotation.setModified(date);
				newAnnotation.setId(id);
				newAnnotation.setCode(Annotation.CODE_NOTE);
				boolean updateSync = bookAnnotationsManager.modifyAnnotation(newAnnotation, date);
				new LongRunningGetAnnotationList().execute();
				if (updateSync) {
					updateAnnotationModificationSync(newAnnotation);
				}
			}
		};
		thread.start();

	}

	// Escapes a value so it can be placed inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@SuppressWarnings("deprecation")
	private void updateAnnotationModificationSync(final Annotation annotation) {
		mWebview.post(new Runnable() {
			@Override
			public void run() {
				// Same page calls as modifyAnnotation, but the last argument is true instead of
				// false.
				if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
					mWebview.loadUrl("javascript: jallania.androidAnnotations.modifyHighlight('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"','"+escapeJs(annotation.getData())+"', "+annotation.getId()+", true, true);");
				} else {
					mWebview.loadUrl("javascript: jallania.androidAnnotations.modifyNote('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"', '"+escapeJs(annotation.getUserText()) + "','"+escapeJs(annotation.getData())+"', "+annotation.getId()+", true, true);");
				}
			}
		});
	}
	
	// Sends every stored annotation to the page for display, pushes annotations without a server
	// id to sync once each while syncing, and then reschedules itself a minute later. Removing the
	// pending callback first keeps only one scheduled run, however often this is called.
	private void showAnnotations() {
		if (mWebview != null) {
			ArrayList<Annotation> annotations = bookAnnotationsManager.getAnnotations();
			for (Iterator<Annotation> iterator = annotations.iterator(); iterator
					.hasNext();) {
				Annotation annotation = iterator.next();
				if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
					mWebview.loadUrl("javascript: jallania.androidAnnotations.displayHighlight('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"','"+escapeJs(annotation.getData())+"', "+annotation.getId()+");");
				} else {
					mWebview.loadUrl("javascript: jallania.androidAnnotations.displayNote('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"', '"+escapeJs(annotation.getUserText()) + "','"+escapeJs(annotation.getData())+"', "+annotation.getId()+");");
				}

				// Annotations not yet known by the server are pushed once per session while synchronizing
				if (isSynchronizing && annotation.getId() == 0 && !addedAnnotationsKey.contains(annotation.getKey())) {
					if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
						mWebview.loadUrl("javascript: jallania.androidAnnotations.addHighlightToSync('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"','"+escapeJs(annotation.getData())+"', "+annotation.getId()+");");
					} else {
						mWebview.loadUrl("javascript: jallania.androidAnnotations.addNoteToSync('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"', '"+escapeJs(annotation.getUserText()) + "','"+escapeJs(annotation.getData())+"', "+annotation.getId()+");");
					}
					addedAnnotationsKey.add(annotation.getKey());
				}
			}
			int everyMinute = 60000;
			showAnnotationHandler.removeCallbacks(annotationShowLoop);
			showAnnotationHandler.postDelayed(annotationShowLoop, everyMinute);
		}
	}
	// Runs on the handler created with the activity, so showAnnotations repeats on the UI thread
	// about every minute until onDestroy removes it.
	private Runnable annotationShowLoop = new Runnable() {
	     @Override
	     public void run() 
	     {
	          showAnnotations();
	     }
	};

	private void deleteAnnotation(final Annotation annotation) {
		deleteAnnotation(annotation, false);
	}
	@SuppressWarnings("deprecation")
	private void deleteAnnotation(final Annotation annotation, final boolean fromSync) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				bookAnnotationsManager.deleteAnnotation(annotation.getId(), annotation.getData(), annotation.getKey());
				new LongRunningGetAnnotationList().execute();
			}
		};
		thread.start();
		if (!fromSync) {
			mWebview.post(new Runnable() {
				@Override
				public void run() {
					if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
						mWebview.loadUrl("javascript: jallania.androidAnnotations.deleteHighlight('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"','"+escapeJs(annotation.getData())+"', "+annotation.getId()+");");
					} else {
						mWebview.loadUrl("javascript: jallania.androidAnnotations.deleteNote('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"', '"+escapeJs(annotation.getUserText()) + "','"+escapeJs(annotation.getData())+"', "+annotation.getId()+");");
					}
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void modifyAnnotation(final Annotation annotation, final boolean fromSync) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				bookAnnotationsManager.modifyAnnotation(annotation);
				new LongRunningGetAnnotationList().execute();
			}
		};
		thread.start();
		
		if (!fromSync) {
			mWebview.post(new Runnable() {
				@Override
				public void run() {
					if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
						mWebview.loadUrl("javascript: jallania.androidAnnotations.modifyHighlight('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"','"+escapeJs(annotation.getData())+"', "+annotation.getId()+", true, false);");
					} else {
						mWebview.loadUrl("javascript: jallania.androidAnnotations.modifyNote('"+escapeJs(annotation.getKey())+"', "+annotation.getCategory()+",'"+escapeJs(annotation.getText())+"', '"+escapeJs(annotation.getUserText()) + "','"+escapeJs(annotation.getData())+"', "+annotation.getId()+", true, false);");
					}
				}
			});
		}
	}




	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showGoodRightDrawer() {
		if(isAnnotationView) {
			annotationBtnView.setBackgroundResource(R.drawable.orange_button);
			
			searchBtnView.setBackgroundResource(R.drawable.blue_button);
			flexiContentBtnView.setBackgroundResource(R.drawable.blue_button);
			
			annotationView.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			flexiContentView.setVisibility(View.GONE);
		} else if(isSearchView) {
			annotationBtnView.setBackgroundResource(R.drawable.blue_button);
			
			searchBtnView.setBackgroundResource(R.drawable.orange_button);
			flexiContentBtnView.setBackgroundResource(R.drawable.blue_button);
			
			annotationView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			flexiContentView.setVisibility(View.GONE);
		} else  {
			annotationBtnView.setBackgroundResource(R.drawable.blue_button);
			
			searchBtnView.setBackgroundResource(R.drawable.blue_button);
			flexiContentBtnView.setBackgroundResource(R.drawable.orange_button);

			annotationView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			flexiContentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean loadFromSyncBookmark() {
		return lastReadBookmark != null;
	}

	// Reads the saved history for this book. It returns true when a history was parsed, or when no
	// saved string exists but bookHistory is already set. On a first launch with nothing saved it
	// creates an empty history and returns false.
	private boolean loadActualPage() {
		boolean loadActualPage = false;
		
		SharedPreferences settingsJallaniaReader = getSharedPreferences("JallaniaReader",0);
		String bookHistoryString = settingsJallaniaReader.getString("book_actual_page_" + bookId, null);
		
		if(bookHistoryString != null) {
			bookHistory = BookHistory.fromSaveString(bookHistoryString);
		}
		if(bookHistory == null) {
			bookHistory = new BookHistory(bookId);
		} else {
			loadActualPage = true;
		}
		
		return loadActualPage;
	}
	
	private void backHistory() {
		// back and forward may return null at either end of the history, and
		// loadPageFromHistoryBean ignores null.
		if(bookHistory != null) {
			final HistoryBean historyBean = bookHistory.back();
			loadPageFromHistoryBean(historyBean);
		}
	}
	private void forwardHistory() {
		if(bookHistory != null) {
			final HistoryBean historyBean = bookHistory.forward();
			loadPageFromHistoryBean(historyBean);
		}
	}
	private void loadPageFromHistoryBean(final HistoryBean historyBean) {
		loadPageFromHistoryBean(historyBean, true);
	}
	// historyLoad "history" stops the resulting pagination event from being recorded again. With
	// reelOPCLoad false, only the open request is stored, for a reader not loaded yet; the wait
	// dialog is still shown and is closed by the first pagination event. OPC entries open a spine
	// item page, TOC entries open their href, and other tags load nothing.
	private void loadPageFromHistoryBean(final HistoryBean historyBean, final boolean reelOPCLoad) {
		if(historyBean != null) {
			IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
			historyLoad = "history";
			try {
			
			if (reelOPCLoad) {
				if(historyBean.getTag().equals("OPC")) {
					this.mReadiumJSApi.openSpineItemPage(historyBean.getIdRef(), historyBean.getSpineItemPageIndex());
				} else {
					if(historyBean.getTag().equals("TOC")) {
						this.mReadiumJSApi.openContentUrl(historyBean.getHref(), historyBean.getBaseURL());
					}

				}
			} else {
				this.mOpenPageRequestData = OpenPageRequest.fromIdrefAndIndex(historyBean.getIdRef(), 0);
			}
			} catch(Exception e) {
				PubliLog.e("jallaniaReader", e.getMessage(), e);
			}
		}
	}
	// Cancelling a wait dialog closes all of them and reloads the saved history for this book.
	class onCancelPageLoad implements android.content.DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			IMSManager.closeAllIdAlertDialog();
			loadActualPage();
		}
	}


	// Builds the annotation drawer: one section per spine item that has annotations, titled by the
	// item's title or "ID: "+idref, with entries sorted by CFI position. Returns "" when a package
	// exists and null otherwise, and the list is replaced only on "".
	private class LongRunningGetAnnotationList extends AsyncTask<Void, Void, String> {
		private ArrayList<LinearLayout> annotationsViews = new ArrayList<>();
		@Override
		protected String doInBackground(Void... params) {
			if (mPackage != null) {

				List<SpineItem> spineItems = mPackage.getSpineItems();

				for (SpineItem spineItem : spineItems) {
					String idRef = spineItem.getIdRef();
					String title = spineItem.getTitle();
					if (title == null || title.equals("")) {
						title = "ID: "+spineItem.getIdRef();
					}
					LinearLayout pageView = new LinearLayout(WebViewActivity.this);
					pageView.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
					pageView.setPadding(0, 0, 0, 4);
					pageView.setOrientation(LinearLayout.VERTICAL);
					
					TextView pageTitleTextView = new TextView(WebViewActivity.this);
					pageTitleTextView.setBackgroundColor(getResources().getColor(R.color.white));
					pageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
					pageTitleTextView.setTextColor(getResources().getColor(R.color.jallania_blue_dark));
					pageTitleTextView.setPadding(4, 4, 4, 4);
					pageTitleTextView.setText(title);

					LinearLayout.LayoutParams paramsPageTitleView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsPageTitleView.bottomMargin = 2;
					pageView.addView(pageTitleTextView,paramsPageTitleView);


					ArrayList<Annotation> annotations = bookAnnotationsManager.getAnnotationsOfPage(idRef);
					Collections.sort(annotations, new Comparator<Annotation>() {
						@Override
						public int compare(Annotation lhs, Annotation rhs) {
							return Annotation.compareCFIPlacement(lhs, rhs);
						}
					});
					if (annotations.size()>0) {

						LinearLayout.LayoutParams paramsPageView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						annotationsViews.add(pageView);

						for (final Annotation annotation : annotations) {
							if (annotation.getCode() == Annotation.CODE_HIGHLIGHT) {
								LinearLayout highlightView = new LinearLayout(WebViewActivity.this);
								highlightView.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
								highlightView.setPadding(0, 0, 0, 2);
								highlightView.setOrientation(LinearLayout.HORIZONTAL);
								highlightView.setWeightSum(3);
								highlightView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mDrawerLayout.closeDrawers();
										IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
										// The stored CFI is cut to the part after "!" with ")"
										// removed. Example: "epubcfi(/6/4[c1]!/4/2/1:0)" gives
										// "/4/2/1:0", which is opened inside the annotation's
										// spine item.
										String cfi = annotation.getData();
										cfi = cfi.substring(cfi.indexOf("!")+1).replace(")", "");
										mReadiumJSApi.openSpineItemElementCfi(annotation.getIdRef(), cfi);
									}
								});

								ImageView iconView = new ImageView(WebViewActivity.this);
								iconView.setBackgroundColor(Annotation.getColorReference(annotation.getCategory(), WebViewActivity.this));
								iconView.setPadding(2, 2, 2, 2);
								LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
								highlightView.addView(iconView,imageViewLayoutParams);

								TextView textView = new TextView(WebViewActivity.this);
								textView.setPadding(2, 2, 2, 2);
								String text = annotation.getText().trim();
								// Long texts are cut to 150 characters, trimmed, and end with "
								// ..." so list rows stay short.
								if (text.length()>150) {
									text = text.substring(0,150).trim();
									text = text+" ...";
								}
								textView.setText(text);
								textView.setBackgroundColor(getResources().getColor(R.color.white));
								LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
								highlightView.addView(textView, textViewLayoutParams);
								pageView.addView(highlightView,paramsPageView);
							} else {
								LinearLayout noteView = new LinearLayout(WebViewActivity.this);
								noteView.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
								noteView.setPadding(0, 0, 0, 2);
								noteView.setOrientation(LinearLayout.HORIZONTAL);
								noteView.setWeightSum(3);

								noteView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mDrawerLayout.closeDrawers();

										IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
										String cfi = annotation.getData();
										cfi = cfi.substring(cfi.indexOf("!")+1).replace(")", "");
										mReadiumJSApi.openSpineItemElementCfi(annotation.getIdRef(), cfi);
									}
								});

								ImageView iconView = new ImageView(WebViewActivity.this);
								iconView.setImageDrawable(getResources().getDrawable(R.drawable.note_icon));
								iconView.setBackgroundColor(Annotation.getColorReference(annotation.getCategory(), WebViewActivity.this));
								iconView.setPadding(10, 10, 10, 10);
								LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
								noteView.addView(iconView, imageViewLayoutParams);

								LinearLayout textLayout = new LinearLayout(WebViewActivity.this);
								textLayout.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
								textLayout.setPadding(0, 0, 0, 0);
								textLayout.setOrientation(LinearLayout.VERTICAL);
								LinearLayout.LayoutParams paramsTextLayoutView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
								noteView.addView(textLayout, paramsTextLayoutView);

								TextView textView = new TextView(WebViewActivity.this);
								textView.setPadding(2, 2, 2, 2);
								String text = annotation.getText().trim();
								if (text.length()>150) {
									text = text.substring(0,150).trim();
									text = text + " ...";
								}
								textView.setText(text);
								textView.setBackgroundColor(getResources().getColor(R.color.white));
								LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								textLayout.addView(textView, paramsTextView);


								TextView userTextView = new TextView(WebViewActivity.this);
								userTextView.setPadding(2, 2, 2, 2);

								// Line breaks in the note text become spaces before the same
								// 150-character cut.
								String userText = annotation.getUserText().replace("\n", " ").trim();
								if (userText.length()>150) {
									userText = userText.substring(0,150).trim();
									userText = userText + " ...";
								}
								userTextView.setText(userText);

								userTextView.setBackgroundColor(getResources().getColor(R.color.white));
								LinearLayout.LayoutParams paramsUserTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
								paramsUserTextView.topMargin = 2;
								textLayout.addView(userTextView, paramsUserTextView);

								pageView.addView(noteView,paramsPageView);
							}
						}
					}
				}
				return "";
			}
			return null;
		}
		@Override
		protected void onPostExecute(String response) {
			if (response != null && response.equals("")) {
				LinearLayout layout = (LinearLayout) findViewById(R.id.annotation_list);
				layout.removeAllViews();

				for (LinearLayout view : annotationsViews) {
					LinearLayout.LayoutParams paramsAnnotationView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layout.addView(view, paramsAnnotationView);
				}
			}
		}

	}

	private class LongRunningGetDefinitions extends AsyncTask<String, Void, String> {
		/**
		 * Returns one of three things: an internal-message key for missing connectivity or network
		 * failure, null when there is no word or no entry, or the wiki page URL to show. Example:
		 * "Ice cream" with language "fr-FR" is looked up as "ice_cream" on the "fr" site.
		 */
		@Override
		protected String doInBackground(String... params) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
            SystemServiceUtils systemServiceUtils = new SystemServiceUtils(WebViewActivity.this);

			boolean useMobileForDefiniton =  settings.getBoolean("jallania_use_mobile_data_definition", false);
            boolean haveWifi = systemServiceUtils.isWifiConnected();
            // Mobile data is used only when the definition preference allows it; without Wi-Fi or
            // that preference a warning key is returned.
            if (!systemServiceUtils.isDeviceConnectedToInternet()) {
                return "internal_message_system:warning:ims.warning.internet_required";
            } else if(!haveWifi && !useMobileForDefiniton) {
                return "internal_message_system:warning:ims.warning.no_mobile_data";
            }


			String language = params[0];
			String firstWord = params[1];

			if (language == null || language.equals("")) {
				language = "en";
			}
			// Only the first two letters of the package language pick the dictionary site, and an
			// empty language means "en".
			language = language.substring(0, 2);

			if (firstWord == null || firstWord.equals("")) {
				return null;
			}

			String firstWordToRequest =  firstWord.trim().replace(" ", "_");


			Locale locale = new Locale(language);
			firstWordToRequest = firstWordToRequest.toLowerCase(locale);


			try {
				firstWordToRequest = URLEncoder.encode(firstWordToRequest, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				PubliLog.e("jallaniaReader", "" + e.getMessage(), e);
				return null;
			}

			// The system property "jallania.dictionary.url" can replace the default per-language
			// base. The query asks the site's API for the page title as XML.
			String serviceUrl = System.getProperty("jallania.dictionary.url", "http://" + language +".m.wiktionary.org") + "/w/api.php?action=query&format=xml&titles="+firstWordToRequest;
			HttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();

			String response;

			try {
				HttpGet httpget = new HttpGet(serviceUrl);
				response = Utils.getASCIIContentFromEntity(httpclient.execute(httpget, localContext).getEntity());
			} catch(Exception e) {
				PubliLog.e("jallaniaReader", e.getMessage(), e);
				return "internal_message_system:error:ims.error.connection";
			}
			// The API response marks a page that does not exist with missing="", which is reported
			// as "no definition". Otherwise the readable page URL is built on the same base.
			if (response.contains("missing=\"\"")) {
				return null;
			} else {
				response = System.getProperty("jallania.dictionary.url", "http://" + language + ".m.wiktionary.org") + "/wiki/" + firstWordToRequest;
				return response;
			}

		}
		@Override
		@SuppressLint("SetJavaScriptEnabled")
		protected void onPostExecute(String response) {
			// null, error and warning results go to the message helpers. Only a URL opens the
			// fullscreen definition dialog, and a dialog already showing that URL is left open.
			if (response == null) {
				IMSManager.showInformationMessage(WebViewActivity.this, "internal_message_system:information:ims.information.no_definition");
			} else if(IMSManager.isError(response)) {
				IMSManager.showErrorMessage(WebViewActivity.this, response);
			} else if(IMSManager.isWarning(response)) {
				IMSManager.showWarningMessage(WebViewActivity.this, response);
			} else {
				if (webViewDialog != null && webViewDialog.isShowing()) {
					if (response.equals(actualDefinition)) {
						return;
					}
					webViewDialog.dismiss();
				}
				webViewDialog = new Dialog(WebViewActivity.this);
				
				webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				webViewDialog.setContentView(R.layout.dialog_webview_definition);
				webViewDialog.setCancelable(true);
				
				Button closeButton = (Button) webViewDialog.findViewById(R.id.bt_close);
				closeButton.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						webViewDialog.dismiss();
					}
				});

				WebView webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);
				webView.setScrollbarFadingEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);

				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setUserAgentString("AndroidWebView");
				// Links inside the definition page load in the same dialog WebView instead of
				// leaving the app.
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
						return true;
					}
				});
				webView.clearCache(true);
				webView.loadUrl(response);
				actualDefinition = response;


				webViewDialog.show();

				// The window attributes are changed after show so the dialog fills the screen.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(webViewDialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				webViewDialog.getWindow().setAttributes(lp);
			}
		}

	}

	// Runs the book search for the query and builds one block per result with a row for each
	// occurrence. Returns "" with results, "no_result" for an empty list, and "no_index" when the
	// search returned null.
	private class LongRunningGetSearchResult extends AsyncTask<String, Void, String> {
		private ArrayList<LinearLayout> searchViews = new ArrayList<>();
		@Override
		protected String doInBackground(String... params) {
			Search search = new Search(WebViewActivity.this, new Locale(mContainer.getDefaultPackage().getLanguage()));
			List<SearchResult> searchResults = search.generateSearchResultsForBook(bookId, params[0]);
			
			if (searchResults != null && searchResults.size() > 0) {
				for (final SearchResult searchResult : searchResults) {
					
					LinearLayout searchView = new LinearLayout(WebViewActivity.this);
					searchView.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
					searchView.setPadding(0, 0, 0, 4);
					searchView.setOrientation(LinearLayout.VERTICAL);

					LinearLayout titleLayout = new LinearLayout(WebViewActivity.this);
					titleLayout.setBackgroundColor(getResources().getColor(R.color.jallania_blue_dark));
					titleLayout.setPadding(0, 0, 0, 2);
					titleLayout.setOrientation(LinearLayout.HORIZONTAL);
					
					TextView titleView = new TextView(WebViewActivity.this);
					titleView.setBackgroundColor(getResources().getColor(R.color.white));
					titleView.setTextColor(getResources().getColor(R.color.jallania_blue_dark));
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
					titleView.setText(searchResult.getTitle());
					
					LinearLayout.LayoutParams paramsTitleView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					titleLayout.addView(titleView,paramsTitleView);
					
					LinearLayout.LayoutParams paramsTitleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					searchView.addView(titleLayout, paramsTitleLayout);
					

					
					for (final SearchSubResult searchSubResult : searchResult.getSearchSubResults()) {

						LinearLayout subSearchLayout = new LinearLayout(WebViewActivity.this);
						
						// Tapping an occurrence stores the word and its index in the page, clears
						// any old find listener, and opens the result's page; onPaginationChanged
						// then highlights the word and moves to that occurrence.
						subSearchLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							@SuppressLint("NewApi")
							public void onClick(View v) {
								mDrawerLayout.closeDrawers();
                                searchWord = searchResult.getWord();
								searchIndex = searchSubResult.getIndexInPage();

								IMSManager.showSimpleWaitDialogWithId(mWebview.getContext(), new onCancelPageLoad());
								
								calculateSearch = true;
								if (android.os.Build.VERSION.SDK_INT >= 16) {
									mWebview.setFindListener(null);
								}
								mReadiumJSApi.openContentUrl(searchResult.getUrlPage(), "");
							}
						});
						subSearchLayout.setBackgroundColor(getResources().getColor(R.color.black));
						subSearchLayout.setOrientation(LinearLayout.HORIZONTAL);
						subSearchLayout.setPadding(0, 0, 0, 1);
						subSearchLayout.setWeightSum(6);
						
						TextView subSearchNumTextView = new TextView(WebViewActivity.this);
						subSearchNumTextView.setBackgroundColor(getResources().getColor(R.color.jallania_orange_light));
						subSearchNumTextView.setTextColor(getResources().getColor(R.color.white));
						subSearchNumTextView.setGravity(Gravity.CENTER);
						subSearchNumTextView.setPadding(0, 0, 1, 0);
						subSearchNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
						// Occurrences are shown numbered from 1 while the stored index starts at
						// 0.
						subSearchNumTextView.setText(""+(searchSubResult.getIndexInPage()+1));


						LinearLayout.LayoutParams paramsSubNumSearchTextView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
						subSearchLayout.addView(subSearchNumTextView, paramsSubNumSearchTextView);
						
						TextView subSearchTextView = new TextView(WebViewActivity.this);
						subSearchTextView.setBackgroundColor(getResources().getColor(R.color.white));
						subSearchTextView.setTextColor(getResources().getColor(R.color.black));
						subSearchTextView.setPadding(1, 1, 1, 1);
						subSearchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						subSearchTextView.setText(Html.fromHtml(""+searchSubResult.getTextSmall()));

						LinearLayout.LayoutParams paramsSubSearchTextView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5);
						subSearchLayout.addView(subSearchTextView, paramsSubSearchTextView);
						
						LinearLayout.LayoutParams paramssubSearchLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						searchView.addView(subSearchLayout,paramssubSearchLayout);
					}
                    searchViews.add(searchView);
				}
				return "";
			} else if (searchResults != null && searchResults.size() == 0) {
				return "no_result";
			}

			return "no_index";
		}
		@Override
		protected void onPostExecute(String response) {
			// Every outcome clears inSearch and enables the field and button again, so a failed
			// search never leaves the input locked.
			if (response != null && response.equals("")) {
				int DialogId = IMSManager.showWaitDialogWithId(WebViewActivity.this);
				LinearLayout inputLayout = (LinearLayout)findViewById(R.id.right_drawer_list);
				inputLayout.removeAllViews();
                for (LinearLayout searchView : searchViews) {
                    LinearLayout.LayoutParams paramsSearchView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    inputLayout.addView(searchView, paramsSearchView);
                }
				IMSManager.closeAlertDialog(DialogId);
			} else if(response.equals("no_result")) {
				LinearLayout inputLayout = (LinearLayout)findViewById(R.id.right_drawer_list);
				inputLayout.removeAllViews();
				TextView valueTV = new TextView(WebViewActivity.this);
				valueTV.setText(R.string.search_no_result);
				inputLayout.addView(valueTV);
			} else {
				LinearLayout inputLayout = (LinearLayout)findViewById(R.id.right_drawer_list);
				inputLayout.removeAllViews();
				TextView valueTV = new TextView(WebViewActivity.this);
				valueTV.setText(R.string.no_index_file);
				inputLayout.addView(valueTV);
			}
			inSearch = false;
			searchButton.setEnabled(true);
			searchEdit.setEnabled(true);
		}

	}

    // Parses the flexi-content XML from the page in the background and fills the drawer panel. If
    // parsing returns null, the panel is cleared with no placeholder message.
    private class LongRunningShowFlexiContent extends AsyncTask<String, Void, ArrayList<Module>> {
		@Override
		protected ArrayList<Module> doInBackground(String... params) {
			ArrayList<Module> modules = null;
			if (params != null && params.length>0 && params[0] instanceof String) {
				FlexiContentXMLParser parser = new FlexiContentXMLParser(WebViewActivity.this);
				modules = parser.parseFlexiContentXML(params[0]);
			}
			return modules;
		}
		@Override
		@SuppressLint("UseSparseArrays")
		protected void onPostExecute(ArrayList<Module> response) {
			WebViewActivity.this.flexiContentView.removeAllViews();
			if (response != null) {
				// Views are ordered by module id through a TreeMap. Two modules with the same id
				// keep only the later view. Each view is tagged with its id string, which
				// addModule and removeModule use to find it.
				HashMap<Integer,View> orderView = new HashMap<Integer, View>();
				for (Module module : response) {
					View view = module.getView();
					// Module type 1 is a button; it gets a click listener that runs its action.
					if(module.getModuleType() == 1) {
						ModuleButton moduleButton = (ModuleButton) module;
						setClickListenerModuleButton(moduleButton, view);
					}
					orderView.put(module.getId(), view);
				}
				Map<Integer, View> orderedViews = new TreeMap<Integer, View>(orderView);
				Set<Integer> set = orderedViews.keySet();
				for (Integer key : set) {
					View view = orderedViews.get(key);
					view.setTag(""+key);
					WebViewActivity.this.flexiContentView.addView(view);
				}
			} else {
				WebViewActivity.this.createBasicViewFlexiContent(false);
			}
		}
	}

	@Override
	public void updateMenu(final String infos) {
		// A whole new menu from the page replaces the panel's contents.
		new LongRunningShowFlexiContent().execute(infos);
	}
	
	@Override
	public void addModule(final String xmlInfos) {
		FlexiContentXMLParser parser = new FlexiContentXMLParser(this);
		// A module with the same id is removed first, so adding one again replaces it.
		final Module module = parser.getModuleFromXml(xmlInfos);
		if (module != null) {
			removeModule(module.getId());
			final View viewModule = module.getView();
			viewModule.setTag(""+module.getId());

			// Modules are kept ordered by id
			int index = 0;
			// The new view goes right after the last child whose numeric tag is below its id.
			// Example: tags "1", "4" and "7" with a new id 5 give index 2, between 4 and 7.
			for (int i = 0; i < this.flexiContentView.getChildCount(); i++) {
				View view = this.flexiContentView.getChildAt(i);
				String tag = String.valueOf(view.getTag());
				try {
					int idTag = Integer.valueOf(tag);
					if (idTag < module.getId()) {
						index = i+1;
					}
				} catch(NumberFormatException e) {
					// non-numeric tags are ignored
				}
			}
			final int indexFinal = index;
			if(module.getModuleType() == 1) {
				setClickListenerModuleButton((ModuleButton)module, viewModule);
			}
			WebViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebViewActivity.this.flexiContentView.addView(viewModule, indexFinal);
				}
			});
		}
	}

	@Override
	public void removeModule(int id) {
		// Matches children by their tag string; each match is removed on the UI thread.
		for (int i = 0; i < this.flexiContentView.getChildCount(); i++) {
			final View view = this.flexiContentView.getChildAt(i);
			String tag = String.valueOf(view.getTag());
			if (tag != null && tag.equals(""+id)) {
				WebViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebViewActivity.this.flexiContentView.removeView(view);
					}
				});
			}
		}
	}
	@Override
	public void launchAction(String actionType, String actionValue) {
		doModuleAction(actionType, actionValue);
	}
	private void setClickListenerModuleButton(final ModuleButton moduleButton,View view) {
		final Action action = moduleButton.getAction();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doModuleAction(action.getActionType(), action.getActionValue());
			}
		});
	}

	// Runs a module action. "url" opens the value in a fullscreen in-app browser, and "code"
	// passes the escaped value to the page's receiver. "idref" opens that spine item at page 0.
	// "nav" expects "attribute;value" and shows the matching navigation table; any other action
	// type does nothing.
	private void doModuleAction(String actionType, final String actionValue) {
		if(actionType.equals("url")) {
			WebViewActivity.this.runOnUiThread(new Runnable() {
				@Override
				@SuppressLint("SetJavaScriptEnabled")
				public void run() {
					webViewDialog = new Dialog(WebViewActivity.this);
					
					webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					webViewDialog.setContentView(R.layout.dialog_webview);
					webViewDialog.setCancelable(true);
					
					final WebView webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);

					final TextView textViewTitle = (TextView) webViewDialog.findViewById(R.id.page_title);

					Button closeButton = (Button) webViewDialog.findViewById(R.id.bt_close);
					closeButton.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							webViewDialog.dismiss();
						}
					});

					ImageButton backButton = (ImageButton) webViewDialog.findViewById(R.id.back);
					backButton.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (webView.canGoBack()) {
								webView.goBack();
							}
						}
					});

					ImageButton forwardButton = (ImageButton) webViewDialog.findViewById(R.id.forward);
					forwardButton.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (webView.canGoForward()) {
								webView.goForward();
							}
						}
					});

					webView.setScrollbarFadingEnabled(false);
					webView.getSettings().setJavaScriptEnabled(true);
					// The WebViewClient is set after loadUrl is called; links then keep loading
					// inside the dialog, and each finished page's title fills the title bar.
					webView.loadUrl(actionValue);
					
					
					webView.setWebViewClient(new WebViewClient() {

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
						@Override
						public void onPageFinished(WebView view, String url) {
							textViewTitle.setText(view.getTitle());
				        }
						
					});
					webViewDialog.show();
					
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(webViewDialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					webViewDialog.getWindow().setAttributes(lp);
				}
			});
		} else if(actionType .equals("code")) {
			mWebview.loadUrl("javascript:publiscript.flexiContentCodeReceiver('" + escapeJs(actionValue) + "')");
		} else if(actionType .equals("idref")) {
			mReadiumJSApi.openSpineItemPage(actionValue, 0);
		} else if(actionType .equals("nav") && actionValue.contains(";")) {
			// Example: "epub:type;landmarks" selects by type "landmarks". Only the first ";"
			// splits, so "id;a;b" looks up id "a;b". An unknown attribute leaves all three keys
			// null.
			String navAttribute = actionValue.split(";")[0];
			String navValue = actionValue.substring(navAttribute.length()+1);
			String epubType = null;
			String id = null;
			String name = null;
			if (navAttribute.equals("epub:type")) {
				epubType = navValue;
			} else if (navAttribute.equals("id")) {
				id = navValue;
			} else if (navAttribute.equals("name")) {
				name = navValue;
			}
			showNav(epubType, id, name);
		}
	}


	// Clears the flexi-content panel and, when asked, adds a single button explaining there is no
	// menu; it opens an external web page in the browser.
	private void createBasicViewFlexiContent(boolean showMessage) {
		flexiContentView.removeAllViews();
		if (showMessage) {
			Button message = new Button(this);
			message.setText(RessourcesManager.getStringFromName(this,"flexicontent_message_no_menu"));

			message.setPadding(6, 6, 6, 6);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 7, 7, 5);
			message.setLayoutParams(layoutParams);

			message.setBackgroundResource(R.drawable.grey_button);

			message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.reader-vendor.example/index.php?id=54"));
					WebViewActivity.this.startActivity(intent);
				}
			});
			flexiContentView.addView(message);
		}

	}

}
