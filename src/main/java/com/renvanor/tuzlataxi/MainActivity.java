/*
 * Shows a fixed list of ten taxi services built from parallel arrays and dials a service when its
 * row is tapped, counting calls per service and in total. Call counts, run counters with the
 * action-bar and new-service flags, and the night-mode value each live in their own
 * SharedPreferences file, read and written by the load/save methods. onCreate loads counts and
 * settings, bumps the run counters and saves them, builds the list adapter, binds touch and click
 * listeners, asks for the call permission and finally applies the stored night mode. The options
 * menu drives theme switching, sharing, feedback, statistics and action-bar visibility.
 */
package com.renvanor.tuzlataxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import ui.DialogHelper;
import util.AppRater;
import util.VersionInfo;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {

	private String appTitle = "Tuzla Taxi";

	/**
	 * actionBarHidden is persisted as "HideActionBar" and applied by syncActionBarMenu; while
	 * frameUnsupported is true both visibility toggles return early.
	 */
	private boolean frameToggled = false, actionBarHidden = false,
			frameUnsupported = false;
	private String infoMessage = "[ Pritisnite na taxi službu kako bi pozvali ]";

	private TextView infoText, serviceCountText, helpfulNoteText;
	private ListView lv;

	private ActionBar actionBar;

	/**
	 * appRunCount and versionRunCount come from preferences and are incremented once per onCreate;
	 * nightMode stays -1 until a stored or detected value is assigned.
	 */
	private int totalCallCount = 0, appRunCount, versionRunCount, nightMode = -1,
			ratePromptCount = 0;

	private MenuItem chkFrame, chkNightMode;
	private boolean airplaneModeOn, hasTelephony;

	/**
	 * callCount, isNew, serviceName, serviceCost and telephoneNumber are parallel arrays indexed
	 * by list position, so all five must keep the same length and order.
	 */
	private int[] callCount = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// Taxi Services
	private final String[] serviceName = { "Gradski Taxi", "Euro Taxi", "Nafaka",
			"Čaršijski Taxi", "Taxi Non Stop", "BMW Taxi", "Beta Taxi",
			"Berta Taxi", "Taxi Nedim", "Bingo Taxi" };
	/**
	 * Shown as-is in the list row's "Cost" field, so embedded newlines produce multi-line rows.
	 */
	private final String[] serviceCost = {
			"vožnja: 3KM/5km poziv: 0,070/min",
			"vožnja: 3KM/4km poziv: 0,019/min",
			"vožnja: 3KM/4km poziv: 0,019/min",
			"vožnja: 3KM/5km poziv: 0,033/min",
			"vožnja: 3KM/4km poziv: 0,033/min",
			"vožnja: 3KM/4km \npoziv: Prepaid 0,24/min Postpaid 0,20/min",
			"vožnja: 3KM/5km poziv: 0,033/min",
			"vožnja: 4KM/4km poziv: 0,033/min",
			"vožnja: 3KM/4km \npoziv: Prepaid 0,24/min Postpaid 0,20/min",
			"vožnja: 3KM/4km" };
	/**
	 * Replaced in loadSettings by the flags stored under each service name in the settings file.
	 */
	private boolean[] isNew = { false, false, false, false, false, false, false, false,
			false, false };

	/**
	 * Each entry is dialed by prefixing telPfx, giving a URI such as "tel:1525" for the first
	 * service.
	 */
	private final String[] telephoneNumber = { "1525", "1519", "1518", "1530", "1501",
			"061660026", "1524", "062579579", "062544559", "061135794" };
	private final String telPfx = "tel:";

	// Sender fields
	private String subject = "TuzlaTaxi na Androidu", shortMsg = "Ja koristim TuzlaTaxi app na Androidu, probaj i ti",
			appURL = "https://play.google.com/store/apps/details?id=APP_ID";

	/**
	 * Builds an HTML report by first finding the highest per-service count, then splitting
	 * services into the top group and the rest.
	 */
	private void showStatistics() {

		int maxCalled = 0;
		String calledMost = "", summary = "";
		for (int i = 0; i < callCount.length; i++)
			if (maxCalled < callCount[i])
				maxCalled = callCount[i];

		// A maximum of zero means no service was ever called, so the empty-statistics message is
		// shown instead.
		if (maxCalled != 0) {
			int bests = 0;
			for (int i = 0; i < callCount.length; i++)
				if (maxCalled == callCount[i]) {
					// Ties all go into the top group; for counts {3, 1, 3, 0, ...} both services
					// with 3 are listed with a check mark and bests becomes 2.
					calledMost += "<b>" + serviceName[i] + "</b>&#09; ("
							+ "<b>" + callCount[i] + "</b>)&check;<br>";
					bests++;
				} else {
					summary += "<b>" + serviceName[i] + "</b>&#09; ("
							+ "<b>" + callCount[i] + "</b>)<br>";
				}
			// With more than one top service the heading becomes the plural "Servisi".
			String srv = "Servis";
				if (bests>1) srv += "i";
			dialogHelper.showMessage("Statistika", "<p>Ukupno poziva: <b>"
					+ totalCallCount + "</b></p>"
					+ "<p>" + srv + " sa najviše poziva:<br>"
					+ calledMost + "</p><p>Ostali servisi:<br>"
					+ summary + "</p>", "Zatvori");
		} else
			dialogHelper.showMessage("Statistika", "<p>&cross; <b>Trenutno nema registrovanih poziva prema taxi službama.</b></p>"
					+ "<p>Napravite poziv prema taxi službi kako bi aktivirali statistiku.</p>", "Zatvori");
	}

	private DialogHelper dialogHelper;
	private VersionInfo vData;
	private AppRater aRate;

	private void openPrivacyPolicy() {
		String policyURL = getString(R.string.policy_url);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policyURL)));
	}

	private SimpleAdapter workingAdapter;
	/**
	 * Shared by every adapter this activity creates, so rebuilding its maps and notifying the
	 * current adapter updates the visible list.
	 */
	private final ArrayList listArray = new ArrayList();

	/**
	 * Fills listArray with one map per service, keyed to the five text views of the row layout,
	 * and creates the first adapter; it does not clear the list first, so it is meant to run once
	 * from onCreate.
	 */
	private void initServiceAdapter() {
		for (int i = 0; i < serviceName.length; i++) {
			HashMap m = new HashMap();
			m.put("Name", serviceName[i]);
			m.put("Cost", serviceCost[i]);
			m.put("Number", "telefon: " + telephoneNumber[i]);
			m.put("CallCount", "broj poziva: " + callCount[i]);
			// versionRunCount is already incremented when this runs, so the "Novo" badge shows on
			// runs 1 to 3 of the current version and disappears on the fourth.
			if (isNew[i] && versionRunCount < 4)
				m.put("New", "Novo");

			listArray.add(m);
		}

		workingAdapter = new SimpleAdapter(this, listArray,
				R.layout.list_item, new String[] { "Name", "Cost", "Number",
						"CallCount", "New" }, new int[] { R.id.taxi_service_name,
						R.id.taxi_service_cost, R.id.taxi_service_number,
						R.id.taxi_call_count, R.id.new_service })
				{

					// Forces a transparent background on each row, including recycled views that
					// may still carry the highlight set in the click listener.
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						View view = super.getView(position, convertView, parent);
						view.setBackgroundColor(Color.TRANSPARENT);
						return view;

					}

				};
	}

	/**
	 * Replaces the adapter with one whose row layout matches the theme about to be applied; the
	 * rows reuse the same listArray maps.
	 */
	private void updateListAdapter() {

		Log.d("MainActivity",
				"Current night mode settings: " + nightMode);

		// The stored mode is the one that was active before switching,
		// so the dark layout goes with the day mode value.
		int list_template = R.layout.list_item;
		if (nightMode == Configuration.UI_MODE_NIGHT_NO)
			list_template = R.layout.dark_list_item;
		else
			list_template = R.layout.list_item;

		workingAdapter = new SimpleAdapter(this, listArray,
				list_template, new String[] { "Name", "Cost", "Number",
						"CallCount", "New" },
				new int[] { R.id.taxi_service_name,
						R.id.taxi_service_cost, R.id.taxi_service_number,
						R.id.taxi_call_count, R.id.new_service }) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						View view = super.getView(position, convertView, parent);
						view.setBackgroundColor(Color.TRANSPARENT);
						return view;

					}

				};

		lv.setAdapter(workingAdapter);
	}

	/**
	 * Switches the app to the theme opposite to the stored nightMode, recolors the action bar and
	 * root layout, and keeps the menu check box in step when the menu already exists.
	 */
	private void applyNightModeTheme() {

		// Night Mode Application
		RelativeLayout relativeLayout = findViewById(R.id.main_activity_rl);

		updateListAdapter();

		// Switches to the theme opposite to the stored mode
		if (nightMode == Configuration.UI_MODE_NIGHT_NO) {

			// Stored day mode leads to dark mode, e.g. nightMode UI_MODE_NIGHT_NO gives
			// MODE_NIGHT_YES, the black action bar and dark_list_item rows.
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.black_text)));
			relativeLayout.setBackgroundColor(getColor(R.color.grey_overlay));
			if (chkNightMode != null)
				chkNightMode.setChecked(true);

		} else if (nightMode == Configuration.UI_MODE_NIGHT_YES) {

			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			actionBar.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(R.color.gold)));
			relativeLayout.setBackgroundColor(getColor(R.color.white));
			if (chkNightMode != null)
				chkNightMode.setChecked(false);

		}

		// Saves the value that selected this branch, not the new mode, so a restart reading it
		// back makes the same choice again; with -1 neither branch runs and -1 is stored.
		saveNightMode();
	}

	/**
	 * Rebuilds every row map from the current arrays so changed call counts show up, then notifies
	 * whichever adapter is attached.
	 */
	private void refreshServiceList() {
		listArray.clear();

		for (int i = 0; i < serviceName.length; i++) {

			HashMap m = new HashMap();
			m.put("Name", serviceName[i]);
			m.put("Cost", serviceCost[i]);
			m.put("Number", "telefon: " + telephoneNumber[i]);
			m.put("CallCount", "broj poziva: " + callCount[i]);

			if (isNew[i] && versionRunCount < 4)
				m.put("New", "Novo");

			listArray.add(m);
		}

		workingAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps only the night bits of the current configuration, yielding UI_MODE_NIGHT_NO,
	 * UI_MODE_NIGHT_YES or UI_MODE_NIGHT_UNDEFINED.
	 */
	private void detectNightMode() {
		nightMode = getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;
	}

	/**
	 * Saving here also writes the per-service counts, which the click listener raised just before
	 * callService ran.
	 */
	public void incrementCallCount() {
		totalCallCount++;
		saveCallLog();
	}

	/**
	 * id is the adapter row id, which for SimpleAdapter equals the position, so it indexes the
	 * parallel arrays directly.
	 */
	public void callService(long id) {

		// Both checks refresh their flags and show a dialog when calling is impossible; the call
		// is attempted only when both pass.
		checkAirplaneMode(this);
		checkGsmAvailable(this);

		if (hasTelephony && !airplaneModeOn) {

			// Without permission this requests it and returns, so nothing is dialed or counted;
			// the user has to tap again after granting.
			if (!checkCallPermission())
				return;

			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri
					.parse(telPfx + telephoneNumber[(int) id]));
			startActivity(intent);

			Toast.makeText(
					MainActivity.this,
					"Poziv " + serviceName[(int) id]
							+ " u toku ", Toast.LENGTH_LONG)
					.show();

			// Only reached after the call intent has been started, so failed attempts leave the
			// totals unchanged.
			incrementCallCount();
		}
	}

	private String helpText = "<h3>Kratke upute</h3>"
			+ "<p>Pritiskom na taxi službu aktivirate poziv i stupate u kontakt sa odabranom taxi službom.</p>"
			+ "- izaberite između nekoliko glavnih taxi službi<br>"
			+ "- pozovite taxi službu bez dodatnih troškova<br>"
			+ "- cijene taxi usluge i cijene poziva se nalaze na popisu taxi službi"
			+ "<p><b>Napomena: Aplikacija je namjenjana isključivo za pozive prema Taxi službama grada Tuzla.</b></p>";

	/**
	 * Order matters: settings must be loaded before the run counters are incremented and saved,
	 * and before initServiceAdapter reads versionRunCount and isNew.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(appTitle);

		// Set default action bar template
		actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.gold)));

		// App specific classes
		dialogHelper = new DialogHelper(this); // Dialog box for user notifications
		vData = new VersionInfo(this);
		aRate = new AppRater(this);

		// Text control manipulation
		infoText = findViewById(R.id.lblInfo);
		infoText.setText(infoMessage);
		infoText.setTextSize(15);
		infoText.setTextColor(Color.rgb(127, 127, 127));

		serviceCountText = findViewById(R.id.lblServiceCount);
		serviceCountText.setText("broj taxi službi: "
				+ serviceName.length);
		serviceCountText.setTextSize(12);
		serviceCountText.setTextColor(Color.rgb(127, 127, 127));

		helpfulNoteText = findViewById(R.id.lblHelpfulNote);
		helpfulNoteText.setText("[ Pritisnite tipku "
				+ Html.fromHtml("&crarr;") + " ]");
		helpfulNoteText.setTextColor(Color.rgb(127, 127, 127));

		lv = findViewById(R.id.listNumbers);
		lv.setCacheColorHint(Color.WHITE);

		loadCallLog();
		// Runs before loadSettings, so it sees the array initializer values of isNew and writes
		// them only if one of them is true.
		saveNewServiceFlags();

		// Loading settings
		loadSettings(); // Always run so we can update the settings variable.
		// Both counters are saved right away, so each launch counts once even if the app is closed
		// early.
		appRunCount++;
		versionRunCount++;
		Log.d("MainActivity", "Times run: " + appRunCount);
		saveSettings(); // After value change.

		noOp();

		initServiceAdapter();
		lv.setAdapter(workingAdapter);

		checkGsmAvailable(this);
		checkAirplaneMode(this);

		// Bind listener to listView items
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Highlights the tapped row; the adapter's getView clears it when the row is next
				// drawn.
				view.setBackgroundColor(Color.rgb(255, 255, 204));

				// Repeats callService's preconditions so the per-service count rises only when the
				// call will actually be placed.
				if (hasTelephony && !airplaneModeOn && ContextCompat.checkSelfPermission(MainActivity.this,
						Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

					callCount[position]++;
					refreshServiceList();
				}

				// Every row tap advances the rate-prompt cycle, whether or not a call follows.
				handleRatePrompt(false);
				callService(id);
			}
		});

		// Bind touch listener to listView items
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Clears the list background on finger lift; returning false lets the list go on
				// to handle the touch and fire the item click.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					v.setBackgroundColor(Color.TRANSPARENT);
					v.performClick();
				}

				return false;
			}
		});

		// Bind touch listener to textViews
		serviceCountText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touching either text toggles the title bar; returning false leaves the event to
				// the view.
				toggleTitleVisibility();
				v.performClick();
				return false;
			}
		});

		infoText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				toggleTitleVisibility();
				v.performClick();
				return false;
			}
		});

		checkCallPermission();
		// Runs last so the action bar and list view it recolors already exist; for a fresh
		// instance nightMode is -1, so the stored value is read.
		loadNightMode();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Detect frame
		chkFrame = menu.findItem(R.id.action_frame);
		syncActionBarMenu();

		// Detect night mode
		chkNightMode = menu.findItem(R.id.action_darkmode);

		// Night mode is checked when the stored value is day mode, because applyNightModeTheme
		// switched that case to dark.
		if (nightMode != -1)
			if (nightMode == Configuration.UI_MODE_NIGHT_NO)
				chkNightMode.setChecked(true);

		return true;
	}

	public void sendFeedback() {

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@samplestudio.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, "Kontakt [pitanje]");
		i.putExtra(Intent.EXTRA_TEXT,
				"Napišite vašu upit (kritiku, zahtjev, pohvalu, pitanje):");

		startActivity(Intent.createChooser(i, "Pošaljite vaš upit"));
	}

	/**
	 * Counts every call; with action false the rating dialog appears on the third call, and the
	 * counter wraps after the sixth, so prompts come on calls 3, 9, 15 and so on.
	 */
	public void handleRatePrompt(boolean action) {

		ratePromptCount++;

		if (action)
			aRate.rateApp();
		else {
			if (ratePromptCount == 3)
				dialogHelper.showChoice(
						"Ocjenite aplikaciju",
						"Ako uživate u korištenju, molimo vas ocjenite aplikaciju na Play Google.",
						"Ocjeni", "Ne sada", "rate");

		}
		// Menu-driven ratings also advance the counter, so they shift when the next prompt
		// appears.
		if (ratePromptCount == 6)
			ratePromptCount = 0;
	}

	public void shareApp() {

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shortMsg + " "
				+ appURL);
		sharingIntent.setType("text/plain");

		try {
			startActivity(Intent.createChooser(sharingIntent, "Podijeli"));
		} catch (Exception e) {
			dialogHelper.showMessage(
					"Greška",
					"Došlo je do greške prilikom pronalaska liste aplikacija za slanje podataka. Molimo vas da prijavite ovu grešku.",
					"Zatvori");
			Log.e("MainActivity",
					"Error: Cannot retrieve list of senders (API 8-14)!",
					e.getCause());
		}
	}

	/**
	 * True when at least one isNew flag is set; it gates whether saveNewServiceFlags writes
	 * anything.
	 */
	public boolean hasNewService() {

		for (int i = 0; i < isNew.length; i++)
			if (isNew[i])
				return true;

		return false;
	}

	public void requestNewService() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@samplestudio.example" });
		i.putExtra(Intent.EXTRA_SUBJECT, "Nova taxi služba");
		i.putExtra(
				Intent.EXTRA_TEXT,
				"Ispunite slijedeći obrazac sa vašim podacima:<br>"
						+ "Naziv vaše taxi službe: <b>broj telefona sa cijenom poziva za postpaid ili ULTRA</b>, <b>cijena vožnje</b> (prema kilometraži), <b>lokacija</b> i <b>email adresa</b>.");

		startActivity(Intent.createChooser(i,
				"Pošalji zahtjev za vlastitu taxi službu"));
	}

	/**
	 * Requests CALL_PHONE with request code 1, which onRequestPermissionsResult handles; returns
	 * false whenever a request had to be made.
	 */
	public Boolean checkCallPermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.CALL_PHONE },
					1);
			return false;
		}

		return true;
	}

	private final String callLogPref = "tt_call_log";

	/**
	 * Per-service counts are keyed by display name, so renaming a service in serviceName starts
	 * its count at zero.
	 */
	public void saveCallLog() {
		SharedPreferences prefs = getSharedPreferences(callLogPref, MODE_PRIVATE);

		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("calls", totalCallCount);

		for (int i = 0; i < callCount.length; i++)
			prefEditor.putInt(serviceName[i], callCount[i]);

		prefEditor.commit();
		Log.d("MainActivity", "Saving call preferences...");
	}

	private final String nightModePref = "tt_night_mode";

	public void saveNightMode() {

		SharedPreferences nightModeSettings = getSharedPreferences(
				nightModePref, MODE_PRIVATE);

		SharedPreferences.Editor nightModePrefEditor = nightModeSettings
				.edit();
		nightModePrefEditor.putInt("night_mode", nightMode);

		nightModePrefEditor.commit();
		Log.d("MainActivity",
				"Saving night mode state preferences...");
	}

	private final String settingsPref = "tt_settings";

	/**
	 * The run-count key includes the version name, so each new version starts its own counter at
	 * zero and shows its "Novo" badges again.
	 */
	public void saveSettings() {
		SharedPreferences settings = getSharedPreferences(settingsPref, MODE_PRIVATE);

		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putInt("AppRun", appRunCount);
		prefEditor.putBoolean("HideActionBar", actionBarHidden);
		prefEditor.putInt("VersionRun" + vData.getVersionName(),
				versionRunCount);

		prefEditor.commit();
		Log.d("MainActivity", "Saving settings preferences...");
	}

	public void checkAirplaneMode(Context context) {

		// A nonzero value, or a missing one read as 0 meaning off, decides airplaneModeOn; when
		// on, a dialog explains that calls cannot be made.
		airplaneModeOn = android.provider.Settings.System.getInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

		if (airplaneModeOn) {
			dialogHelper.showMessage(
					"Airplane mode upaljen",
					"Poziv ne može biti ostvaren dok je <b>airplane mode aktivan</b>, deaktivirajte airplane mode kako bi pozvali službu.",
					"Uredu");
			Log.i("MainActivity", "AIRPLANE MODE ACTIVE!");
		}
	}

	public void checkGsmAvailable(Context context) {

		// Devices without the telephony feature can still browse the list; callService and the
		// click listener skip dialing when this is false.
		hasTelephony = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TELEPHONY);

		if (!hasTelephony) {
			dialogHelper.showMessage(
					"GSM nije dostupan",
					"&cross; <b>GSM nije detektovan!</b> Možete koristiti aplikaciju za pregleda, ali <b>nećete moći pozvati</b> taxi službu.",
					"Uredu");
			Log.i("MainActivity", "NO GSM DETECTED!");
		}
	}

	public void noOp() {}

	/**
	 * Flips the action bar and stores the new state; both branches leave the info texts visible
	 * and hide the helpful note.
	 */
	public void toggleActionBarVisibility() {

		// Set ActionBar visible or hidden depending on the user choice
		// (even override settings)
		if (frameUnsupported)
			return;

		// The null check covers only the hide branch; the show branch calls actionBar directly.
		if (actionBar != null && actionBar.isShowing()) {
			actionBar.hide();
			infoText.setVisibility(View.VISIBLE);
			serviceCountText.setVisibility(View.VISIBLE);
			helpfulNoteText.setVisibility(View.INVISIBLE);
			actionBarHidden = true;
		} else {
			actionBar.show();
			infoText.setVisibility(View.VISIBLE);
			serviceCountText.setVisibility(View.VISIBLE);
			helpfulNoteText.setVisibility(View.INVISIBLE);
			actionBarHidden = false;
		}

		saveSettings();
	}

	/**
	 * Like toggleActionBarVisibility but also changes the info prompt and the menu check box, so
	 * it needs onCreateOptionsMenu to have set chkFrame.
	 */
	public void toggleTitleVisibility() {

		// Set ActionBar visible or hidden depending on the user choice
		// (even override settings)
		if (frameUnsupported) {
			frameToggled = !frameToggled;
			return;
		}

		if (actionBar != null && actionBar.isShowing()) {
			Log.e("MainActivity", "We are here, which means we made it!");
			actionBar.hide();
			actionBarHidden = true;
			infoText.setText("[ Dodirnite ovdje kako bi prikazali naslov ]");
			chkFrame.setChecked(false);
		} else {
			infoText.setVisibility(View.VISIBLE);
			serviceCountText.setVisibility(View.VISIBLE);
			infoText.setText("[ Dodirnite ovdje kako bi sakrili naslov ]");
			helpfulNoteText.setVisibility(View.INVISIBLE);
			actionBar.show();
			actionBarHidden = false;
			chkFrame.setChecked(true);
		}

		saveSettings();
	}

	/**
	 * Missing keys read as 0, so a first run starts with empty statistics.
	 */
	public void loadCallLog() {
		SharedPreferences prefs = getSharedPreferences(callLogPref, MODE_PRIVATE);

		totalCallCount = prefs.getInt("calls", 0);

		for (int i = 0; i < callCount.length; i++) {
			callCount[i] = prefs.getInt(serviceName[i], 0);
		}

		Log.d("MainActivity", "Loading call preferences...");
	}

	public void loadNightMode() {

		// Any value of 0 or more means a mode was already assigned in this instance, so the stored
		// one is not reapplied.
		if (nightMode > -1)
			return;

		SharedPreferences nightModeSettings = getSharedPreferences(
				nightModePref, MODE_PRIVATE);

		nightMode = nightModeSettings.getInt("night_mode", -1);

		Log.d("MainActivity", "Loading night mode state preferences..."
				+ "\nCurrent NM:" + nightMode);

		applyNightModeTheme();
	}

	/**
	 * syncActionBarMenu at its end applies the stored action-bar state at once; the menu check box
	 * is set later from onCreateOptionsMenu.
	 */
	public void loadSettings() {

		SharedPreferences settings = getSharedPreferences(settingsPref, MODE_PRIVATE);

		appRunCount = settings.getInt("AppRun", 0);
		actionBarHidden = settings.getBoolean("HideActionBar", false);
		versionRunCount = settings.getInt("VersionRun" + vData.getVersionName(), 0);

		for (int i = 0; i < isNew.length; i++) {
			isNew[i] = settings.getBoolean(serviceName[i], false);
		}

		Log.d("MainActivity", "Loading settings preferences...");

		// Update the menu with the settings.
		syncActionBarMenu();
	}

	/**
	 * Commits even when nothing was put, leaving the stored flags unchanged in that case.
	 */
	public void saveNewServiceFlags() {
		SharedPreferences settings = getSharedPreferences(settingsPref, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();

		if (hasNewService()) {
			for (int i = 0; i < isNew.length; i++) {
				prefEditor.putBoolean(serviceName[i], isNew[i]);
			}
			Log.i("MainActivity", "new taxi services found");
		}

		prefEditor.commit();

		Log.d("MainActivity", "Saving new taxi services into settings...");
	}

	// Determine frame check box checked or unchecked
	public void syncActionBarMenu() {

		// Detect frame. If it is inexistent, just skip it
		if (frameUnsupported)
			return;

		// Called from loadSettings before the menu exists, chkFrame is null there, so the bar is
		// updated and the final log line runs.
		if (actionBarHidden) {
			actionBar.hide();
			if (chkFrame != null) {
				chkFrame.setChecked(false);
				Log.d("MainActivity",
						"unchecked / no action bar");
				return;
			}
		} else {
			actionBar.show();
			if (chkFrame != null) {
				chkFrame.setChecked(true);
				Log.d("MainActivity",
						"checked / action bar shown");
				return;
			}
		}

		Log.d("MainActivity", "not detected / cannot find chkFrame");
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_darkmode:
			// Records the current configuration, switches to the opposite theme, then restarts the
			// activity so the new instance reads the saved value through loadNightMode.
			detectNightMode();
			applyNightModeTheme();
			startActivity(new Intent(MainActivity.this, MainActivity.class));
			finish();

			return true;
		case R.id.action_feedback:
			sendFeedback();
			return true;
		case R.id.action_rate:
			handleRatePrompt(true);
			return true;
		case R.id.action_add_taxiservice:
			requestNewService();
			return true;

		case R.id.menu_share:
			shareApp();
			return true;

		case R.id.action_help:
			dialogHelper.showMessage("Pomoć", helpText,
					"Uredu");
			return true;

		case R.id.action_frame:

			if (frameUnsupported) {
				dialogHelper.showMessage(
						"Opcija nije podržana",
						"Opcija nije podržana u ovoj verziji Android operativnog sistema.",
						"Uredu");
				return true;
			}

			// The state is read before toggling so the check box ends up flipped relative to what
			// the user saw.
			boolean isChecked = item.isChecked();
			toggleActionBarVisibility();

			if (isChecked)
				item.setChecked(false);
			else
				item.setChecked(true);

			return true;

		case R.id.action_privacy:
			openPrivacyPolicy();
			return true;

		case R.id.action_statistics:
			showStatistics();
			return true;

		case R.id.action_about:

			dialogHelper.showMessage(
					"O aplikaciji",
					"<b>"
							+ appTitle
							+ "</b> ["
							+ vData.getVersionName()
							+ "]"
							+ "<br>by <a href=\"http://samplestudio.example\">SampleStudio.example</a>"
							+ "<br><a href=\"mailto:contact@samplestudio.example\">contact@samplestudio.example</a>"
							+ "<br><p style=\"color:grey;\">TuzlaTaxi is owned and developed by Sample Studio</p>",
					"Uredu");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		return super.onMenuOpened(featureId, menu);
	}

	// Handle system events
	@Override
	public void onBackPressed() {

		Toast.makeText(getApplicationContext(),
				Html.fromHtml("<b>Hvala na korištenju.</b>"), Toast.LENGTH_SHORT)
				.show();
		// Sends the task to the background instead of finishing, so the activity and its state
		// stay alive.
		moveTaskToBack(true);
		return;
	}

	// Handle key long press
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// A long back press toggles the title bar; returning true consumes the event.
		case KeyEvent.KEYCODE_BACK:
			toggleTitleVisibility();
			return true;

		case KeyEvent.KEYCODE_MENU:
			return false;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 matches checkCallPermission's request; granting only shows a thank-you toast and
		// does not place the pending call.
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				Toast.makeText(this, "Zahvaljujemo na povjerenju",
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		}
	}
}
