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

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	@After
	public void tearDown() {
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	private MainActivity start() {
		return start(null);
	}

	private MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String row(MainActivity activity, int position, int id) {
		ListView list = activity.findViewById(R.id.listNumbers);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheServicesWithStoredCountsAndRaisesRunCounts() {
		app.getSharedPreferences("tt_call_log", Context.MODE_PRIVATE).edit()
				.putInt("calls", 4).putInt("Euro Taxi", 4).commit();
		MainActivity activity = start();

		assertEquals("Tuzla Taxi", activity.getTitle().toString());
		assertEquals("broj taxi službi: 10",
				((TextView) activity.findViewById(R.id.lblServiceCount)).getText().toString());
		assertEquals(10, ((ListView) activity.findViewById(R.id.listNumbers)).getCount());
		assertEquals("Gradski Taxi", row(activity, 0, R.id.taxi_service_name));
		assertEquals("telefon: 061135794", row(activity, 9, R.id.taxi_service_number));
		assertEquals("broj poziva: 4", row(activity, 1, R.id.taxi_call_count));
		assertEquals("broj poziva: 0", row(activity, 2, R.id.taxi_call_count));
		assertTrue(activity.getSupportActionBar().isShowing());

		start();
		SharedPreferences settings = app.getSharedPreferences("tt_settings", Context.MODE_PRIVATE);
		assertEquals(2, settings.getInt("AppRun", 0));
		assertEquals(2, settings.getInt("VersionRun1.0", 0));
		assertEquals(Manifest.permission.CALL_PHONE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
}
