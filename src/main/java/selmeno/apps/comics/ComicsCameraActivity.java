/*
 * Runs a full-screen landscape camera activity that stacks a camera preview, a renderer view and a
 * text-editing overlay. Its settings, caption texts and balloon layout live in static and instance
 * fields that are loaded from and saved to a database. onCreate hashes the Android ID and package
 * name into mdIDE, loads saved settings and registration state, builds the lists the renderers
 * read, then layers the views. The view renderer picks up changes through static flags on
 * ViewRenderer that this class sets, such as initHeader or initStill. Images come either from the
 * gallery, rescaled in onActivityResult into the renderer's 512 by 512 RGB buffer, or from camera
 * JPEG bytes that TakePicture writes into a dated folder.
 */
package selmeno.apps.comics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import selmeno.apps.comics.util.Base64;
import selmeno.apps.comics.util.Base64DecoderException;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ComicsCameraActivity extends Activity implements MediaScannerConnection.MediaScannerConnectionClient{
	/**
	 * The single path handed to the media scanner and later opened in a viewer; it is separate
	 * from FileFolder, where TakePicture writes.
	 */
	public String SCAN_PATH = "/sdcard/ComicsCamera" ;
	private static final String FILE_TYPE = "image/*";
	private MediaScannerConnection conn;

	boolean isSending = false;
	public CamLayer mPreview;
	public View textsView;
	public View clearView;
	public ScrollView textsSV;
	public Typeface tf = null;
	public Typeface tf2 = null;
	public ArrayList<String> MailFiles;

	AlertDialog.Builder dialog;

	public static final int FMAX = 56;

	public FloatBuffer mTextureBuffer;

	static {
        // Runs once when the class loads, before any instance exists, so the native dofx method is
        // bound before it can be called.
        System.loadLibrary("comicscamera");
	}

	public static String pack = "";


	public ArrayList<Bitmap> GameBitmaps;
	public ArrayList<String> GameBitmapNames;
	public ArrayList<String> CheckNames;
	public ArrayList<String> TrackNames;
	public ArrayList<Boolean> CheckOn;
	public ArrayList<Boolean> CheckChange;
	public ArrayList<Integer> TrackNum;
	public ArrayList<Date> Chart;

	public PowerManager.WakeLock wl;

	public static boolean useLog = false;
	public static boolean isRendered = false;
	public static boolean initAd = false;
	public static int CurrentLayout = 0;
	public static int CameraWidth= 320;
	public static int CameraHeight= 240;
	public static int MaxWidth= 320;
	public static int MaxHeight= 240;
	public static int GLength = 200;
	/**
	 * Static, so it counts every onCreate in this process, not per instance; onDestroy only tears
	 * down the thread and process once it reaches 2.
	 */
	static int counter = 0 ;
	public static boolean reloadingBitmaps = false;
	/**
	 * Static handle to the live instance; LoadTexts, SaveTexts, ShowTexts and getUsername reach
	 * the activity through it, so it must be set before they run.
	 */
	public static ComicsCameraActivity main = null ;
	public static boolean isClosing = false;
	public static String FileFolder = "";
	public static int GlobalSensitivity = 5;
	public static int Falloff = 1;

	public static final String VIEW_LOG_TAG = "log";
	public static boolean AreaEnabled =false;
	public static boolean AreaSquare =false;
	public static  int Mode = 0;
	public static  boolean startPreview = false;
	public static int useEdge = 1;
	public static int usePoster = 0;
	public static int useHalf = 1;
	public static boolean useMax = true;
	public static String sendMailuser = "";
	public static String sendMailpass = "";
	public static String sendMailsendTo = "";

	public static int resolution = 1;
	public static int maxresolutions = 5;
	public static int Width = 960;
	public static int Height = 554;
	public static int OWidth = 960;
	public static int OHeight = 554;
	// текущее масштабирование
	public static float Scalex = 1.0f;
	public static float Scaley = 1.0f;
	public static float Scalez = 0.04f;
	public static float Scale = 1.0f;
	public static float z = -100.0f;
	public static String app_ver = "";
	public static Boolean isok = false;
	public static boolean isStarted = false;
	public static boolean isText  = false;

	public static final int LAYOUT_MAIN = 0;
	public static final int LAYOUT_SETTINGS = 1;
	public static final int LAYOUT_AFTER_START = 2;
	public static final int LAYOUT_CAMERA = 3;
	public static final int LAYOUT_PHOTO = 4;
	public static final int LAYOUT_MOTION = 5;
	public static final int LAYOUT_ABOUT = 6;

	public static String CustomerID = "";
	public static String mPack = "";
	public static String mdIDE;
	public static String mString = "";

	/**
	 * Each digest byte goes through Integer.toHexString without padding, so a byte 0x0a adds "a"
	 * rather than "0a"; the result can be shorter than 32 characters and differs from md5with0 for
	 * the same input. The registration key mdIDE is built with this variant, so changing it
	 * changes the key LoadDBSets looks up. Returns "" if MD5 is unavailable.
	 */
	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRendered = false;

		// requestWindowFeature must come before any setContentView call, which happens further
		// down.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		counter++;


		main = null;
		isText=false;
		myLog.w("starting", "starting before");
		myLog.w("starting", "starting ok");

		main = this;


		CustomerID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		mPack = getPackageName();

		// This local shadows the static mString field, which stays "". The hash of "real" +
		// Android ID + package name becomes the key checked in LoadDBSets.
		String mString = "real" + CustomerID + mPack;
		mdIDE = md5(mString);

		try {
			// Any exception, including from the memory query, falls back to 128.
			Square.memTotal = SystemUtils.getMemoryTotal() / 1024;
		} catch (Exception ex) {

			Square.memTotal = 128;
		}


		pack = getPackageName();
		try {
			app_ver = this.getPackageManager().getPackageInfo(pack, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			app_ver = "1";
		}


		mTextureBuffer = Square.getTextureBuffer();

		CurrentLayout = LAYOUT_MAIN;


		tf = Typeface.createFromAsset(getAssets(), "fonts/muffer.ttf");
		tf2 = Typeface.createFromAsset(getAssets(), "fonts/boom.ttf");

		GameBitmaps = new ArrayList<Bitmap>();
		GameBitmapNames = new ArrayList<String>(); // имена текстур
		CheckNames = new ArrayList<String>(); // имена чеков
		TrackNames = new ArrayList<String>(); // имена трекбаров
		MailFiles = new ArrayList<String>();
		CheckOn = new ArrayList<Boolean>(); // включенность генерируемых
											// объектов
		CheckChange = new ArrayList<Boolean>();
		TrackNum = new ArrayList<Integer>();

		// Six slots each, addressed as id minus 1 by InitCheckBox and InitTrackBar, so valid ids
		// are 1 to 6.
		for (int i = 0; i < 6; i++) {
			CheckNames.add("");
			TrackNames.add("");
			CheckOn.add(false);
			CheckChange.add(false);
			TrackNum.add(0);
		}

		// Pre-filled with 500 nulls so positions can be set by index without growing the list.
		Chart = new ArrayList<Date>();
		for (int i = 0; i < 500; i++)
			Chart.add(null);


		isAfterStart = true;

		// Settings are loaded before the renderers are constructed, so the static fields already
		// hold saved values when the renderers are built.
		LoadDBSettings();

		if (mainRenderer == null)
			mainRenderer = new MainRenderer(this);

		viewRenderer = new ViewRenderer(this);
		// Needs mdIDE, computed above, so it must stay after the hash step.
		LoadDBSets();

		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		textsView = inflater.inflate(R.layout.labels, null);
		clearView = inflater.inflate(R.layout.clear, null);

		mPreview = new CamLayer(this, viewRenderer);
		// Stacking order is the preview first, then the renderer, then the text overlay on top;
		// each addContentView adds above the previous view.
		setContentView(mPreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// устраиваем просмотровое окно

		addContentView(viewRenderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		adView = null;

		if (!isok || pack.equalsIgnoreCase("selmeno.apps.comics")) {

		}

		addContentView(textsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		textsSV = (ScrollView) findViewById(R.id.ScrollView01);
		// The text editor starts hidden and the overlay transparent, so only the preview and
		// renderer show until ShowTexts.
		textsSV.setVisibility(View.INVISIBLE);
		textsView.setBackgroundColor(0x00000000);

		// Places the renderer's surface in the media overlay layer so it draws above ordinary
		// surface views beneath it.
		viewRenderer.setZOrderMediaOverlay(true);

		mainRenderer.init();

		isStarted = false;
		isClosing = false;
	}

	boolean showBalloon[] = new boolean[7];
	boolean showStar = true;
	Bitmap saveBitmap = null;
	/**
	 * Nine caption slots, matching the nine edit fields handled in LoadTexts and SaveTexts; the
	 * int arrays hold seven balloon slots.
	 */
	String[] texts = new String[9];
	int[]  itemsize = new int[7];
	int[] itemx = new int[7];
	int[] itemy = new int[7];
	int[] textures = null;

	public boolean pausePlay = false;
	public boolean isPaused = false;

	@Override
	protected void onPause() {
		// isPaused is raised before the renderer pauses; onResume clears it only after the
		// renderer has resumed.
		isPaused = true;

		viewRenderer.onPause();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		viewRenderer.onResume();
		isPaused = false;

	}

	/**
	 * Always stops the preview. When counter is 2 or more, it also interrupts the refresh thread
	 * and clears main, and it ends the whole process if a frame was rendered.
	 */
	public void onDestroy() {
		isClosing = true;
		super.onDestroy();

		if (mPreview != null)
			mPreview.StopPreview();

		if (counter >= 2) {
			if (viewRenderer != null) {
				if (viewRenderer.myRefreshThread != null) {
					viewRenderer.myRefreshThread.interrupt();
				}
			}
			main = null;
			if (isRendered) {
				System.exit(0);
			}

		}
	}

	@SuppressWarnings("deprecation")
	public void InitPM() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired with no timeout, so the screen stays dimmed-on until the lock is released.
		wl =pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		wl.acquire();
	}

	public MainRenderer mainRenderer = null;
	public ViewRenderer viewRenderer = null;
	public boolean isAfterStart = true;
	/**
	 * Holds 400 flags of 0 or 1, filled from the stored "area" string in LoadDBSettings.
	 */
	byte[] AreaList = new byte[400];
	public String slabel = "";


	public Handler mTransactionHandler = null;

	/**
	 * Pads each byte to two hex digits, so the result is always 32 characters; bytes 0x0a, 0xff
	 * give "0aff".
	 */
	public String md5with0(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String myHex = Integer.toHexString(0xFF & messageDigest[i]);
				if (myHex.length() == 1)
					myHex = "0" + myHex;
				hexString.append(myHex);
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}


	public void LoadDBSets() {
		DBAdapter mydb = new DBAdapter(this);
		// If the database cannot open, isok keeps its previous value.
		if (mydb.open() == null)
			return;
		isok = Boolean.valueOf(mydb.isReg(mdIDE));
		mydb.close();
	}

	public void UpdateDBSets() {
		DBAdapter mydb = new DBAdapter(this);
		if (mydb.open() == null)
			return;
		// Re-reads after inserting, so isok reflects what the database actually stores.
		mydb.insertReg(mdIDE);
		isok = Boolean.valueOf(mydb.isReg(mdIDE));
		mydb.close();
	}

	public static long getTime() {
		// Milliseconds since boot, including deep sleep, and unaffected by wall-clock changes.
		return SystemClock.elapsedRealtime();
	}

	public void InitCheckBox(int cid, String cname, boolean checked) {
		// cid is 1-based; ids outside 1 to 6 throw IndexOutOfBoundsException. CheckChange marks
		// the slot and initCheck tells the renderer to apply it.
		CheckNames.set(cid - 1, cname);
		CheckOn.set(cid - 1, checked);
		CheckChange.set(cid - 1, true);
		ViewRenderer.initCheck = true;
	}

	public void InitTrackBar(int tid, String tname, int tnum) {

		// Same 1-based indexing as InitCheckBox; initTrack signals the renderer.
		TrackNames.set(tid - 1, tname);
		TrackNum.set(tid - 1, tnum);
		ViewRenderer.initTrack = true;
	}

	public void LoadDBSettings() {
		DBAdapter mydb = new DBAdapter(this);
		if (mydb.open() == null)
			return;
		// Each typed read passes the current field as its default, so a missing key keeps the
		// compiled-in value; getValue reads have no default.
		GlobalSensitivity = mydb.getIntValue("sensitivity",GlobalSensitivity);
		Falloff = mydb.getIntValue("falloff",Falloff);
		FileFolder = mydb.getValue("filefolder");
		Mode = mydb.getIntValue("mode",Mode);
		useMax = mydb.getBoolValue("usemax",useMax);
		startPreview = mydb.getBoolValue("startpreview",startPreview);
		AreaEnabled = mydb.getBoolValue("areaenabled",AreaEnabled);
		sendMailuser = mydb.getValue("sendmailuser");
		sendMailsendTo = mydb.getValue("sendmailto");

		sendMailpass = mydb.getValue("sendmailpass");
		String dc3 = "";
		// Undoes the three Base64 encodes from SaveDBSettings in reverse order. If any decode
		// fails, dc3 stays "" and the password becomes empty.
		if (sendMailpass != "") {
			try {
				String dc1 = new String(Base64
						.decode(sendMailpass));
				String dc2 = new String(Base64.decode(dc1));
				dc3 = new String(Base64.decode(dc2));
			} catch (Base64DecoderException e) {

				e.printStackTrace();
			}
		}

		for (int i=0;i<9;i++) {
			texts[i] = mydb.getValue("texts"+Integer.toString(i+1));
		}

        for (int i=0;i<7;i++) {
			// Missing balloon entries default to size 100 at position 0,0.
			itemsize[i] = mydb.getIntValue("itemsize"+Integer.toString(i+1),100);
			itemx[i] = mydb.getIntValue("itemx"+Integer.toString(i+1),0);
			itemy[i] = mydb.getIntValue("itemy"+Integer.toString(i+1),0);
		}

		for (int i=0;i<7;i++) {
			showBalloon[i] =  mydb.getBoolValue("showballoon"+Integer.toString(i+1),false);
        }

		// Assigned only after all reads, replacing the encoded string with the decoded one.
		sendMailpass = dc3;

		String mystr = mydb.getValue("area");
		// Only a string of exactly 400 characters is applied, otherwise AreaList keeps its
		// contents. Each "1" character sets 1 and anything else sets 0, so "10..." gives
		// AreaList[0]=1 and AreaList[1]=0.
		if (mystr.length() == AreaList.length) {
			for (int i=0;i<AreaList.length;i++) {
				if (mystr.substring(i,i+1).contains("1")) {
					AreaList[i] = 1;
				}
				else
				{
					AreaList[i] = 0;
				}
			}
		}
		mydb.close();
	}

	public void SaveDBSettings() {
		DBAdapter mydb = new DBAdapter(this);
		if (mydb.open() == null)
			return;
		// Integers are stored as decimal strings, which the getIntValue calls in LoadDBSettings
		// read back.
		mydb.setValue("sensitivity", Integer.toString(GlobalSensitivity));
		mydb.setValue("falloff", Integer.toString(Falloff));
		mydb.setValue("filefolder", FileFolder);
		mydb.setBoolValue("areaenabled", AreaEnabled);
		mydb.setValue("mode", Integer.toString(Mode));
		mydb.setBoolValue("usemax", useMax);
		mydb.setBoolValue("startpreview", startPreview);
		mydb.setValue("sendmailto", sendMailsendTo);
		mydb.setValue("sendmailuser", sendMailuser);



		// Encodes three times, and LoadDBSettings decodes three times, so the counts must stay
		// equal or the loaded password will not match.
		String mp = sendMailpass;
		String mp1 = Base64.encode(mp);
		String mp2 = Base64.encode(mp1);
		String mp3 = Base64.encode(mp2);

		mydb.setValue("sendmailpass", mp3);

        for (int i=0;i<9;i++) {
			mydb.setValue("texts"+Integer.toString(i+1), texts[i]);
		}

		for (int i=0;i<7;i++) {
			mydb.setValue("itemsize"+Integer.toString(i+1), Integer.toString(itemsize[i]));
			mydb.setValue("itemx"+Integer.toString(i+1),Integer.toString(itemx[i]));
			mydb.setValue("itemy"+Integer.toString(i+1),Integer.toString(itemy[i]));


		}

		for (int i=0;i<7;i++) {
			mydb.setBoolValue("showballoon"+Integer.toString(i+1),showBalloon[i]);


		}

		mydb.close();
	}

	/**
	 * Implemented in the native library loaded by the static block; JNI throws
	 * UnsatisfiedLinkError if no matching native symbol exists.
	 */
	public native int dofx(byte[] inBuffer, int Width, int Height, int size,
						   byte[] raw, byte[] work, byte[] out, byte[] halfc,
						   byte[] halfm, byte[] halfy, byte[] halfk, int strength, int edge,
						   int poster, int half);


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true, so Back is consumed whenever neither branch below hands it to super.
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In text mode, Back saves the edits, restores the overlay and flags balloons for
			// redraw instead of leaving.
			if (isText) {
				SaveTexts();
				ShowAll();
				isText = false;
					ViewRenderer.initBalloons = true;
			} else {
				// Only on the main layout does Back stop the preview and go to the default
				// handling; on other layouts the key is swallowed.
				if (CurrentLayout==LAYOUT_MAIN) {
					isClosing =true;
					if (mPreview!=null)
						mPreview.StopPreview();

					res = super.onKeyDown(keyCode, event);
				}
			}
		} else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	/**
	 * Copies texts[0..8] into the nine edit fields in a fixed order that SaveTexts must mirror
	 * exactly.
	 */
	public void LoadTexts() {
		EditText  myedit;

		myedit = (EditText)findViewById(R.id.editLHeader);
		myedit.setText(ComicsCameraActivity.main.texts[0]);

		myedit = (EditText)findViewById(R.id.editLFooter);
		myedit.setText(ComicsCameraActivity.main.texts[1]);

		myedit = (EditText)findViewById(R.id.editLBalloon1);
		myedit.setText(ComicsCameraActivity.main.texts[2]);

		myedit = (EditText)findViewById(R.id.editLBalloon2);
		myedit.setText(ComicsCameraActivity.main.texts[3]);

		myedit = (EditText)findViewById(R.id.editlBalloon3);
		myedit.setText(ComicsCameraActivity.main.texts[4]);

		myedit = (EditText)findViewById(R.id.editrBalloon1);
		myedit.setText(ComicsCameraActivity.main.texts[5]);

		myedit = (EditText)findViewById(R.id.editrBalloon2);
		myedit.setText(ComicsCameraActivity.main.texts[6]);

		myedit = (EditText)findViewById(R.id.editrBalloon3);
		myedit.setText(ComicsCameraActivity.main.texts[7]);

		myedit = (EditText)findViewById(R.id.editBig);
		myedit.setText(ComicsCameraActivity.main.texts[8]);
	}

	public void SaveTexts() {
		EditText  myedit;

		myedit = (EditText)findViewById(R.id.editLHeader);
		ComicsCameraActivity.main.texts[0] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editLFooter);
		ComicsCameraActivity.main.texts[1] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editLBalloon1);
		ComicsCameraActivity.main.texts[2] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editLBalloon2);
		ComicsCameraActivity.main.texts[3] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editlBalloon3);
		ComicsCameraActivity.main.texts[4] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editrBalloon1);
		ComicsCameraActivity.main.texts[5] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editrBalloon2);
		ComicsCameraActivity.main.texts[6] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editrBalloon3);
		ComicsCameraActivity.main.texts[7] = myedit.getText().toString();

		myedit = (EditText)findViewById(R.id.editBig);
		ComicsCameraActivity.main.texts[8] = myedit.getText().toString();

		// These flags tell the renderer to save the texts to the database and redraw the header,
		// footer and bang.
		ViewRenderer.initDBSave = true;
		ViewRenderer.initHeader = true;
		ViewRenderer.initFooter = true;
		ViewRenderer.initBang = true;

	}


	public void ShowTexts() {
		textsSV.setVisibility(View.VISIBLE);
		// An opaque black background hides the preview and renderer behind the editor; isText then
		// makes Back save the edits.
		textsView.setBackgroundColor(0xff000000);

		if (ComicsCameraActivity.main.adView!=null) {
			ComicsCameraActivity.main.adView.setVisibility(View.INVISIBLE);
		}

		isText = true;
	}

	public void ShowAll() {
		textsSV.setVisibility(View.INVISIBLE);
		// Restores the transparent background so the views beneath show again.
		textsView.setBackgroundColor(0x00000000);

		if (ComicsCameraActivity.main.adView!=null) {
			adView.setVisibility(View.VISIBLE);
		}

		isText = false;
	}

	public void makeAd() {
		// Only makes the renderer visible and requests a redraw.
		viewRenderer.setVisibility(View.VISIBLE);
		viewRenderer.invalidate();
	}



	private Thread myLThread = null;

	private boolean iLC = false;
	private boolean isClose = false;
	private long lTime = 0;

	private Handler mHandler = null;
	private boolean wasInit = false;
	private Intent bService = null;

	protected AdView adView = null;






	public void LoadGallery() {
		Intent intent;

		intent = new Intent();
		intent.setType(FILE_TYPE);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 200 routes the picked image to the matching branch in onActivityResult.
		startActivityForResult(intent, 200);
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Returns the file path from the DATA column of the first row, or null if the cursor is
		// null, the column is absent or there are no rows.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				return cursor.getString(column_index);
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 takes FileDialog.fileName as the new save folder and persists it right away.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {

				myLog.w("AR", "OK: " + FileDialog.fileName);

				FileFolder = FileDialog.fileName;
                SaveDBSettings();
			}
		}
		if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();

				String selectedImagePath = getPath(selectedImageUri);

				// decodeFile returns null for a null path or an undecodable file; then nothing
				// loads, but ShowAll still runs.
				Bitmap sbitmap = BitmapFactory.decodeFile(selectedImagePath);
				if (sbitmap != null) {
					viewRenderer.fromFile = true;

					byte[] inData = viewRenderer.in512.array();


					Bitmap mbitmap = Bitmap
							.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

					final Canvas canvas1 = new Canvas(mbitmap);

					final Rect src = new Rect();
					final Rect dst = new Rect();
					int l = 0;
					int t = 0;


					src.left = 0;
					src.top = 0;
					src.right = sbitmap.getWidth();
					src.bottom = sbitmap.getHeight();
					dst.left = l;
					dst.top = t;
					// The whole source is stretched to 512 by 512 regardless of aspect ratio, so a
					// 1024x768 image is halved in x and scaled by 2/3 in y.
					dst.right = 512;
					dst.bottom = 512;
					canvas1.drawBitmap(sbitmap, src, dst, null);

					sbitmap.recycle();

					int mpixel;
					byte mr, mg, mb, ma;
					// copy the scaled image as packed RGB bytes into the still buffer
					for (int i = 0; i < 512; i++) {
						for (int j = 0; j < 512; j++) {
							mpixel = mbitmap.getPixel(j, i);
							ma = (byte) Color.alpha(mpixel);
							mr = (byte) Color.red(mpixel);
							mg = (byte) Color.green(mpixel);
							mb = (byte) Color.blue(mpixel);
							// Row-major at 3 bytes per pixel with alpha dropped, so pixel x=10,
							// y=1 lands at (1*512+10)*3 = 1566. in512 must hold at least 786432
							// bytes.
							int ipos = i * 512 + j;

							inData[ipos * 3] = mr;
							inData[ipos * 3 + 1] = mg;
							inData[ipos * 3 + 2] = mb;


						}
					}

					mbitmap.recycle();

					// Set last, after the buffer is full, so the renderer sees a complete still
					// image once flagged.
					viewRenderer.initStill = 2;
				}
			}
			ShowAll();
		}
	}

	public void TakePicture(byte[] data, Camera camera) {
		final File photodir = new File(FileFolder);
		SimpleDateFormat sdf = new SimpleDateFormat("yy_MM_dd-HH_mm_ss_SSS");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yy_MM_dd");
		// Photos go into a subfolder named by the yy_MM_dd pattern, with file names timestamped to
		// the millisecond.
		String DPath = "/"+sdf2.format(new Date());

		String Filename = sdf.format(new Date()) + ".jpg";
		// The non-short-circuit & evaluates all three checks. If the folder is missing, not a
		// directory or not writable, the bytes are dropped without a message.
		if (photodir.exists() & photodir.isDirectory() & photodir.canWrite()) {
			File datedir = new File(FileFolder + DPath);
			if (!datedir.exists())
				datedir.mkdirs();
			final File photo = new File(FileFolder + DPath, Filename);
			// A file with the same name is deleted first, so a repeat name overwrites.
			if (photo.exists()) {
				photo.delete();
			}

			try {

				FileOutputStream fos = new FileOutputStream(photo.getPath());
				try {
					fos.write(data, 0, data.length);
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				// A write or close failure is only logged; the caller is not told.
				myLog.e("PictureDemo", "Exception in photoCallback");
			}
		}
	}

	public static String getUsername() {
		// Uses the static main as context, so it needs a live instance.
		AccountManager manager = AccountManager.get(main);
		Account[] accounts = manager.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) {
			possibleEmails.add(account.name);
		}

		// Returns the first Google account's name, or null when there are none.
		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			String email = possibleEmails.get(0);
			String[] parts = email.split("@");
			if (parts.length > 0 && parts[0] != null)
				return email;
			else
				return null;
		} else
			return null;

	}

	public void startScan() {
		myLog.w("Connected", "success" + conn);
		// Drops any earlier connection first; the scan itself starts in onMediaScannerConnected
		// once this connection is up.
		if (conn != null)
			conn.disconnect();


		conn = new MediaScannerConnection(this, this);
		conn.connect();
	}

	private String fileExt(String url) {
		// Cuts any query after "?", then keeps the text from the last "." with the dot included,
		// cut at "%" or "/" and lowercased. For example "a/b.JPG?x=1" gives ".jpg", and
		// "dir.v2/file" gives ".v2".
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();

		}
	}

	@Override
	public void onMediaScannerConnected() {
		myLog.w("onMediaScannerConnected", "success" + conn);
		conn.scanFile(SCAN_PATH, FILE_TYPE);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Ignores the scanned path and URI and opens SCAN_PATH itself as a file URI, then closes
		// the connection.
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setDataAndType(Uri.parse("file://" + SCAN_PATH), FILE_TYPE);
		startActivity(myIntent);
		conn.disconnect();
	}

}
