/*
 * Drives MainActivity under Robolectric and checks what the user sees and what is stored: list
 * rows, stored counters, call intents, dialogs, menu states, night mode and the action bar. Every
 * activity goes through start(), which records its controller so that tearDown can destroy it.
 * Side effects are read back through shadows: queued started intents, the latest toast, every
 * dialog shown and the last permission request. The default night mode is static state, so it is
 * reset around each test.
 */
package com.renvanor.tuzlataxi;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ActionBarContainer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	/**
	 * Filled by start() and emptied by destroyAll(), so each test ends with no activity still
	 * alive.
	 */
	private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Resetting the process-wide default here and again in tearDown stops one test's
		// night-mode switch from leaking into the next test.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	@After
	public void tearDown() {
		// Destroying first means the mode reset below finds no live activity to recreate.
		destroyAll();
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	private MainActivity start() {
		return start(null);
	}

	private MainActivity start(Intent intent) {
		// setup() carries the activity through create, start, resume and visible in one call.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		controllers.add(controller);
		// Flushes main-thread work that the activity posts during startup, so callers see the
		// finished screen.
		idle();
		return controller.get();
	}

	// AppCompat recreates every live activity when the default night mode changes.
	private void destroyAll() {
		for (ActivityController<MainActivity> controller : controllers)
			controller.destroy();
		controllers.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void allowCalls() {
		// A call needs both the permission and the telephony feature; the GSM test grants only the
		// permission so that it triggers the warning.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	private void tap(MainActivity activity, int position) {
		// Goes through the list's item-click listener as a user tap would; positions are
		// zero-based adapter indexes.
		shadowOf((ListView) activity.findViewById(R.id.listNumbers)).performItemClick(position);
		idle();
	}

	private List<Intent> started() {
		List<Intent> intents = new ArrayList<>();
		// Each call drains the shadow's queue of started intents. Calling it before an action
		// therefore discards earlier intents, so that get(0) afterwards is the intent the action
		// started.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			intents.add(i);
		return intents;
	}

	private Intent calls(List<Intent> intents) {
		for (Intent i : intents)
			if (Intent.ACTION_CALL.equals(i.getAction()))
				return i;
		// Null means none of the drained intents was an ACTION_CALL.
		return null;
	}

	private static String row(MainActivity activity, int position, int id) {
		ListView list = activity.findViewById(R.id.listNumbers);
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so data
		// at any position can be checked.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String title(Dialog d) {
		// Looks the title up by AppCompat's own id, so this works only for AppCompat alert
		// dialogs.
		return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}

	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Title and message are joined by a newline, which is why the tests match prefixes of the
		// form title, newline, message.
		return title(d) + "\n" + ((TextView) d.findViewById(android.R.id.message)).getText();
	}

	private static int shown(String title) {
		int n = 0;
		// Counts every dialog shown so far in this test with that title, whether or not it is
		// still open, so repeated warnings or prompts add up.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (title.equals(title(d)))
				n++;
		return n;
	}

	private static Intent chosen(Intent chooser) {
		// Checks that the menu action wrapped its intent in a chooser, then unwraps the intent
		// inside it.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void startShowsTheServicesWithStoredCountsAndRaisesRunCounts() {
		// commit() writes synchronously, so the activity reads these seeded counts when it is
		// created.
		app.getSharedPreferences("tt_call_log", Context.MODE_PRIVATE).edit()
				.putInt("calls", 4).putInt("Euro Taxi", 4).commit();
		MainActivity activity = start();

		assertEquals("Tuzla Taxi", activity.getTitle().toString());
		assertEquals("broj taxi službi: 10",
				((TextView) activity.findViewById(R.id.lblServiceCount)).getText().toString());
		assertEquals(10, ((ListView) activity.findViewById(R.id.listNumbers)).getCount());
		assertEquals("Gradski Taxi", row(activity, 0, R.id.taxi_service_name));
		assertEquals("telefon: 061135794", row(activity, 9, R.id.taxi_service_number));
		// Row 1 shows the seeded count of 4, while row 2, with no stored key, falls back to 0.
		assertEquals("broj poziva: 4", row(activity, 1, R.id.taxi_call_count));
		assertEquals("broj poziva: 0", row(activity, 2, R.id.taxi_call_count));
		assertTrue(activity.getSupportActionBar().isShowing());

		// A second start raises both run counters to 2; the 1.0 in the key matches the version
		// that the about dialog shows.
		start();
		SharedPreferences settings = app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE);
		assertEquals(2, settings.getInt("AppRun", 0));
		assertEquals(2, settings.getInt("VersionRun1.0", 0));
		// No permission was granted here, so startup itself asks for CALL_PHONE.
		assertEquals(Manifest.permission.CALL_PHONE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void tapCallsTheServiceAndStoresItsCount() {
		allowCalls();
		MainActivity activity = start();
		tap(activity, 1);

		Intent call = calls(started());
		assertEquals("tel:1519", call.getData().toString());
		assertEquals("Poziv Euro Taxi u toku", ShadowToast.getTextOfLatestToast().trim());
		// The row updates at once, and the fresh activity below shows that the count was also
		// persisted.
		assertEquals("broj poziva: 1", row(activity, 1, R.id.taxi_call_count));

		MainActivity again = start();
		assertEquals("broj poziva: 1", row(again, 1, R.id.taxi_call_count));
		assertEquals(1, app.getSharedPreferences("tt_call_log", Context.MODE_PRIVATE).getInt("calls", 0));
	}

	@Test
	public void tapWithoutPermissionAsksForItAndMakesNoCall() {
		allowCalls();
		MainActivity activity = start();
		// With the permission already held at start, no request is made; it is then revoked before
		// the tap.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		tap(activity, 0);

		assertNull(calls(started()));
		assertEquals(Manifest.permission.CALL_PHONE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// A tap that is denied stores nothing in the call counter.
		assertEquals(0, app.getSharedPreferences("tt_call_log", Context.MODE_PRIVATE).getInt("calls", 0));
	}

	@Test
	public void withoutTelephonyOrInAirplaneModeStartAndTapWarnAndCountNothing() {
		// The permission is held but the telephony feature is not. The warning appears once at
		// start and once on the tap, hence 2.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		MainActivity activity = start();
		tap(activity, 0);
		assertEquals(2, shown("GSM nije dostupan"));
		assertNull(calls(started()));
		assertEquals("broj poziva: 0", row(activity, 0, R.id.taxi_call_count));

		allowCalls();
		// With telephony available but the airplane flag set, start and tap each show the airplane
		// warning instead.
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		activity = start();
		tap(activity, 0);
		assertEquals(2, shown("Airplane mode upaljen"));
		assertNull(calls(started()));
		assertEquals("broj poziva: 0", row(activity, 0, R.id.taxi_call_count));
	}

	@Test
	public void ratePromptOnThirdTapOfEverySixAndRateOpensStore() {
		allowCalls();
		MainActivity activity = start();
		for (int i = 1; i <= 9; i++) {
			tap(activity, 0);
			// The prompt fires on the 3rd tap and again on the 9th, six later. So the count is 0
			// after taps 1 and 2, 1 for taps 3 to 8, and 2 after tap 9.
			assertEquals(i < 3 ? 0 : i < 9 ? 1 : 2, shown("Ocjenite aplikaciju"));
		}
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ne sada", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Drains the nine call intents so that get(0) below is the store intent.
		started();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// No ActivityNotFoundException occurs here, so the first market URI built from the package
		// name is the one recorded.
		assertEquals("market://details?id=com.renvanor.tuzlataxi", started().get(0).getData().toString());

		shadowOf(activity).clickMenuItem(R.id.action_rate);
		// The rate menu item leads to the same store intent as the prompt's positive button.
		assertEquals("market://details?id=com.renvanor.tuzlataxi", started().get(0).getData().toString());
	}

	@Test
	public void statisticsShowTotalMostCalledAndOthers() {
		allowCalls();
		MainActivity activity = start();
		tap(activity, 0);
		tap(activity, 0);
		tap(activity, 1);
		shadowOf(activity).clickMenuItem(R.id.action_statistics);
		String text = dialog();
		// Two taps on row 0 and one on row 1 give a total of 3. Gradski Taxi is the single leader,
		// with the check mark, and Euro Taxi falls under the others section.
		assertTrue(text, text.startsWith("Statistika\nUkupno poziva: 3"));
		assertTrue(text, text.contains("Servis sa najviše poziva:\nGradski Taxi (2)✓"));
		assertTrue(text, text.contains("Ostali servisi:\nEuro Taxi (1)\n"));

		tap(activity, 1);
		shadowOf(activity).clickMenuItem(R.id.action_statistics);
		// A fourth tap ties both services at 2, so the heading turns plural and both are listed
		// with marks.
		assertTrue(dialog().contains("Servisi sa najviše poziva:\nGradski Taxi (2)✓\nEuro Taxi (2)✓"));
	}

	@Test
	public void statisticsWithoutCallsShowTheEmptyMessage() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_statistics);
		// With no stored calls, the dialog shows the empty-state text instead of the totals.
		assertTrue(dialog().contains("Trenutno nema registrovanih poziva"));
	}

	@Test
	public void newServiceBadgeShowsOnTheFirstThreeStartsOfAVersion() {
		// Seeds the flag that enables the badge on row 2; row 1 never carries one.
		app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE).edit().putBoolean("Nafaka", true).commit();
		for (int run = 1; run <= 3; run++) {
			MainActivity activity = start();
			assertEquals("Novo", row(activity, 2, R.id.new_service));
			assertEquals("", row(activity, 1, R.id.new_service));
		}
		// The badge shows on runs 1 to 3 of a version, and the fourth start shows it blank.
		assertEquals("", row(start(), 2, R.id.new_service));
	}

	private static Menu menu(MainActivity activity) {
		// A PopupMenu supplies a real Menu instance to inflate the options menu into, so checked
		// states can be read without an action bar.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	// The bar's own drawable, which ActionBarContainer wraps.
	private static int barColor(MainActivity activity) throws Exception {
		// Reads AppCompat's private field by name through reflection; if the field is absent,
		// getDeclaredField throws NoSuchFieldException.
		Field background = ActionBarContainer.class.getDeclaredField("mBackground");
		background.setAccessible(true);
		return ((ColorDrawable) background.get(activity.findViewById(androidx.appcompat.R.id.action_bar_container))).getColor();
	}

	private MainActivity switchNightMode(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_darkmode);
		idle();
		// Toggling the mode finishes the activity and queues a restart intent, which the test
		// starts itself after destroying the old instances.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		destroyAll();
		return start(restart);
	}

	@Test
	public void nightModeSwitchesAndHoldsOverStarts() throws Exception {
		MainActivity night = switchNightMode(start());
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		// In night mode the bar turns black_text, the root layout grey_overlay and the row names
		// white.
		assertEquals(app.getColor(R.color.black_text), barColor(night));
		assertEquals(app.getColor(R.color.grey_overlay),
				((ColorDrawable) night.findViewById(R.id.main_activity_rl).getBackground()).getColor());
		ListView list = night.findViewById(R.id.listNumbers);
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.taxi_service_name);
		assertEquals(app.getColor(R.color.white), name.getCurrentTextColor());
		assertTrue(menu(night).findItem(R.id.action_darkmode).isChecked());

		MainActivity day = switchNightMode(night);
		assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
		// Switching back restores the gold bar and clears the menu check.
		assertEquals(app.getColor(R.color.gold), barColor(day));
		assertFalse(menu(day).findItem(R.id.action_darkmode).isChecked());
	}

	@Test
	public void titleBarMenuItemHidesAndShowsTheBarAndHoldsOverStarts() {
		MainActivity activity = start();
		Menu menu = menu(activity);
		// The frame item starts checked while the bar is visible, and each toggle flips both the
		// bar and the check. The new start() after each toggle shows that the choice is persisted.
		assertTrue(menu.findItem(R.id.action_frame).isChecked());
		activity.onOptionsItemSelected(menu.findItem(R.id.action_frame));
		idle();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertFalse(menu.findItem(R.id.action_frame).isChecked());
		assertFalse(start().getSupportActionBar().isShowing());

		activity.onOptionsItemSelected(menu.findItem(R.id.action_frame));
		idle();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertTrue(menu.findItem(R.id.action_frame).isChecked());
		assertTrue(start().getSupportActionBar().isShowing());
	}

	@Test
	public void touchOnTheInfoLineAndLongPressOnBackToggleTheBar() {
		MainActivity activity = start();
		TextView info = activity.findViewById(R.id.lblInfo);
		// A down touch on the info line hides the bar and switches the hint text; a touch on the
		// count label brings the bar back.
		info.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals("[ Dodirnite ovdje kako bi prikazali naslov ]", info.getText().toString());
		activity.findViewById(R.id.lblServiceCount)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("[ Dodirnite ovdje kako bi sakrili naslov ]", info.getText().toString());

		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		// A repeated back key-down flagged as a long press hides the bar.
		activity.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(down, 500, 1),
				KeyEvent.FLAG_LONG_PRESS));
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void feedbackNewServiceAndShareStartChoosers() {
		MainActivity activity = start();
		started();
		shadowOf(activity).clickMenuItem(R.id.action_feedback);
		// The feedback and add-service items each send a chooser-wrapped email; only the subject
		// differs.
		Intent mail = chosen(started().get(0));
		assertEquals("contact@samplestudio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Kontakt [pitanje]", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(R.id.action_add_taxiservice);
		mail = chosen(started().get(0));
		assertEquals("contact@samplestudio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Nova taxi služba", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent share = chosen(started().get(0));
		assertEquals("TuzlaTaxi na Androidu", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share text ends with the store link, whose id is the literal text APP_ID.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=APP_ID"));
	}

	@Test
	public void shareWithoutAnyTakerShowsTheErrorDialog() {
		MainActivity activity = start();
		// With activity checking on, starting an intent that no activity resolves throws, which
		// sends share down its error-dialog path.
		shadowOf(app).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertTrue(dialog().startsWith("Greška\nDošlo je do greške"));
	}

	@Test
	public void helpAboutAndPrivacyPolicy() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_help);
		assertTrue(dialog().startsWith("Pomoć\nKratke upute"));

		shadowOf(activity).clickMenuItem(R.id.action_about);
		// The about dialog title carries the version name in brackets.
		assertTrue(dialog().startsWith("O aplikaciji\nTuzla Taxi [1.0]"));

		started();
		shadowOf(activity).clickMenuItem(R.id.action_privacy);
		Intent view = started().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The privacy item opens the policy_url resource directly with ACTION_VIEW, not through a
		// chooser.
		assertEquals(activity.getString(R.string.policy_url), view.getData().toString());
	}

	@Test
	public void backThanksAndKeepsTheActivity() {
		MainActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full back press shows the thanks toast, yet the activity is not finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Hvala na korištenju.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void grantedCallPermissionThanks() {
		MainActivity activity = start();
		// The permission callback is called directly with request code 1 and a granted result to
		// reach the thanks toast.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CALL_PHONE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Zahvaljujemo na povjerenju", ShadowToast.getTextOfLatestToast());
	}
}
