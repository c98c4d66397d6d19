/*
 * Drives the activity's row context menu under Robolectric and checks the ringtone, notification
 * and alarm actions end to end. Each test starts with both storage and settings rights granted and
 * storage mounted, and changes what it needs before launch. launch registers a receiver that
 * gathers every RINGTONE_SET and ERROR broadcast into results, and select picks a menu group and
 * row. assertSet then compares the copied file with the bundled asset and reads back the system
 * default. The tests cover a direct set, the settings-permission detour and each refusal path.
 */
package com.elrerex.mileycyrustopsongs;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A row's context menu sets its track as the ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every RINGTONE_SET and ERROR broadcast seen since launch, in arrival order; tests index it
	 * to tell which action produced which result.
	 */
	private final List<Intent> results = new ArrayList<>();
	private Host host;
	private Audio555505 a;

	@Before
	public void grantBothRightsAndMountStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Writing system settings is an app op rather than a plain permission, so it is granted
		// separately.
		setCanWrite(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void setCanWrite(boolean allowed) {
		// Sets the write-settings app op for this app's uid and package; false maps to
		// MODE_ERRORED, which the second test shows the activity treats as having no right to
		// change defaults.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Tests write the playlist file before calling this, as the activity is created here.
	 */
	private void launch() {
		host = new Host();
		a = host.launch(null).get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// IntentFilter.match accepts an intent only if every category it carries is in the filter,
		// so DEFAULT is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The shown LocalBroadcastManager posts matching broadcasts to the main thread, so results
		// fills only once the main looper runs.
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	private void select(int group, int position) {
		// The item id is the row position and the group id picks the action: 1 ringtone, 2
		// notification sound, 3 alarm, as the tests below use them.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		a.onContextItemSelected(item);
		host.settle();
	}

	private static File folder(String type) {
		return Environment.getExternalStoragePublicDirectory(type);
	}

	private static int files(String type) {
		String[] names = folder(type).list();
		// list() returns null when the folder does not exist yet, which counts as no files.
		return names == null ? 0 : names.length;
	}

	/** The copy is the bundled file, and the default of its type. */
	private void assertSet(String asset, String type, int ringtoneType) throws Exception {
		File copy = new File(folder(type), asset);
		try (InputStream in = app.getAssets().open(asset)) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		// The system default must equal the file URI of the copy itself.
		assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType));
	}

	@Test
	public void ringtoneAndAlarmSoundAreCopiedAndMadeTheDefault() throws Exception {
		launch();
		// Row 1 is the second playlist item, track2.wav.
		select(1, 1);
		assertSet("track2.wav", Environment.DIRECTORY_RINGTONES, TYPE_RINGTONE);
		select(3, 2);
		assertSet("track3.wav", Environment.DIRECTORY_ALARMS, TYPE_ALARM);
		// Index 1 is the alarm's broadcast; index 0 came from the ringtone set above.
		assertEquals(SetRingtoneService.RINGTONE_SET, results.get(1).getAction());
		assertEquals(TYPE_ALARM, results.get(1).getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
	}

	@Test
	public void withoutTheSettingsRightTheConfirmDialogLeadsToTheSettingsScreenFirst() throws Exception {
		setCanWrite(false);
		launch();
		select(3, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
		// Nothing is copied while the dialog is only asking for the right.
		assertEquals(0, files(Environment.DIRECTORY_ALARMS));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
		// The settings screen is started for result with request code 50, which receiveResult
		// below answers.
		assertEquals(50, settings.requestCode);
		// Granted before the result is delivered, so the alarm set of row 0 chosen earlier can go
		// ahead.
		setCanWrite(true);
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.settle();
		// The row picked before the detour, row 0, is the one set: track1.wav.
		assertSet("track1.wav", Environment.DIRECTORY_ALARMS, TYPE_ALARM);
	}

	@Test
	public void streamsPhonesWithoutTelephonyAndMissingFilesAreRefused() throws Exception {
		// Loaded at launch as a two-item playlist: row 0 a live stream, row 1 a file absent from
		// the assets.
		try (FileOutputStream out = app.openFileOutput("Audio555505_playlist.json", Context.MODE_PRIVATE)) {
			out.write(("{\"id\":\"Audio555505/playlist_0\",\"timestamp\":" + System.currentTimeMillis() + ",\"items\":["
					+ "{\"uri\":\"http://127.0.0.1:9/live\",\"title\":\"Live\",\"type\":\"LIVE_STREAM\"},"
					+ "{\"uri\":\"missing.wav\",\"title\":\"Missing\"}]}").getBytes("UTF-8"));
		}
		launch();
		// A live stream is refused with a toast naming the ringtone type.
		select(1, 0);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// The service reports a file it can't copy and leaves nothing behind.
		select(2, 1);
		assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
		String reason = results.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE);
		// Only the prefix is checked; the text after it is not fixed by this test.
		assertTrue(reason, reason.startsWith("Unable to copy Missing ("));
		assertEquals(0, files(Environment.DIRECTORY_NOTIFICATIONS));
		// With no phone type the ringtone choice fails with the Wi-Fi message before any copy is
		// tried.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 1);
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// Removed storage refuses the notification sound up front, where the same choice above
		// reached the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 1);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertEquals(0, files(Environment.DIRECTORY_RINGTONES));
		// Only the copy failure produced a broadcast; every other refusal was a toast alone.
		assertEquals(1, results.size());
		// No failed attempt changed the notification default.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
	}
}
