/*
 * Drives RingtoneListActivity under Robolectric the way the launcher starts it, and checks both
 * what the user sees and what ends up stored. Each test begins from a fresh, resumed activity with
 * the host PhoneAudioDecoder and PhoneProvider installed. It then works through helpers that read
 * a laid-out row, tap a row's play or settings icon, pick a choice in the "set as" dialog, and
 * answer permission requests or the contact picker by hand. Results are read back from the shadow
 * MediaPlayer, the copied file under external storage, Settings.System and the providers.
 */
package daltavik.guideforjiosavan.musicsavan.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import daltavik.guideforjiosavan.musicsavan.R;

import host.PhoneAudioDecoder;
import host.PhoneProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListActivityTest {

    /**
     * One grant result per requested permission; every request checked here asks for exactly one,
     * so a one-element array answers it.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private ActivityController<RingtoneListActivity> controller;
    private RingtoneListActivity activity;
    private ListView list;
    private ContentResolver resolver;

    /**
     * Both host classes go in before setup(), because onCreate already builds media players to
     * read each ring's length; setup() runs create, start and resume, so every test starts on a
     * resumed, laid-out screen.
     */
    @Before
    public void startAsTheLauncherDoes() {
        PhoneAudioDecoder.install();
        PhoneProvider.install();
        controller = Robolectric.buildActivity(RingtoneListActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.myring_list);
        resolver = activity.getContentResolver();
    }

    /**
     * Runs pending main-thread work first so the list has laid out its children. getChildAt counts
     * from the first visible row, so position 4 with row 0 at the top is child 4; a position
     * scrolled out of view gives null.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Gives the drawable resource an ImageView was last set from, so a row's icon state can be
     * compared with R.drawable ids such as goplay and gopause.
     */
    private int icon(View row, int viewId) {
        return shadowOf(((ImageView) row.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private void play(int position) {
        row(position).findViewById(R.id.myring_list_play).performClick();
    }

    private DataSource ring(int rawId) {
        return DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + rawId);
    }

    /** Taps the row's settings icon, then a choice of the "set as" dialog. */
    private void setAs(int position, int choice) {
        row(position).findViewById(R.id.myring_list_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /**
     * Where a chosen ring is copied: external storage, folder system/picx, display name plus .mp3,
     * so "Cradles Medium" becomes system/picx/Cradles Medium.mp3.
     */
    private File copyOf(String ring) {
        return new File(Environment.getExternalStorageDirectory(), "system/picx/" + ring + ".mp3");
    }

    /** The ring is copied byte for byte, registered once with the flag, and the setting points at that row. */
    private void assertSetAs(String setting, String flag, String ring, int rawId) throws IOException {
        File copy = copyOf(ring);
        // The copy must hold exactly the bundled raw bytes.
        try (InputStream bundled = activity.getResources().openRawResource(rawId)) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The setting holds a content URI as text; querying it must find the row whose data column
        // is the copy's absolute path.
        try (Cursor row = resolver.query(Uri.parse(Settings.System.getString(resolver, setting)),
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(copy.getAbsolutePath(), row.getString(0));
            // The flag column for the chosen use, such as is_ringtone, must be 1.
            assertEquals(1, row.getInt(1));
        }
        // Counting rows by path catches a duplicate registration: setting the same ring twice must
        // still leave one row.
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()),
                null, MediaStore.MediaColumns.DATA + "=?", new String[]{copy.getAbsolutePath()}, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    /**
     * Checks that the last permission request used the given code and asked for that single
     * permission. The tests expect code 1 for phone, 2 for notification and 4 for alarm, each
     * asking for storage, and 100 for contacts, which asks READ_CONTACTS.
     */
    private ShadowActivity.PermissionsRequest asked(int requestCode, String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        return asked;
    }

    /**
     * Drains the queue of activities started for a result and returns the first ACTION_PICK, which
     * must target the contacts URI with request code 100. Entries before it are discarded, and
     * null means no picker was started, as happens before contacts permission is granted.
     */
    private Intent contactPicker() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) {
                assertEquals(ContactsContract.Contacts.CONTENT_URI, started.intent.getData());
                assertEquals(100, started.requestCode);
                return started.intent;
            }
        }
        return null;
    }

    /**
     * Inserts a contact row with only a display name and returns its row URI, whose numeric last
     * segment lets later queries select just that row.
     */
    private Uri contact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Reads the contact's CUSTOM_RINGTONE; null means it was never set.
     */
    private String customRingtone(Uri contact) {
        try (Cursor row = resolver.query(contact, new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    @Test
    public void listShowsEveryBundledRingFullScreenWithoutTitle() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        String[] names = activity.getResources().getStringArray(R.array.ring_names);
        // 23 bundled rings, one row each, named in ring_names order.
        assertEquals(23, list.getAdapter().getCount());
        for (int i = 0; i < 23; i++) {
            // getView with no recycled view builds each row fresh, so rows below the visible area
            // are checked without scrolling.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.myring_list_name)).getText().toString());
            // The bundled rings last 2 to 24 seconds, in ringResIds order.
            assertEquals(String.format("00:%02d", 2 + i), ((TextView) row.findViewById(R.id.myring_list_time)).getText().toString());
        }
        // Icons are read from the row actually laid out in the list, the one that taps go to.
        View first = row(0);
        assertEquals(R.drawable.cc, icon(first, R.id.iv_l));
        assertEquals(R.drawable.goplay, icon(first, R.id.myring_list_play));
        assertEquals(R.drawable.setting, icon(first, R.id.myring_list_setting));
    }

    @Test
    public void playIconLoopsItsRingStopsItAgainAndSwitchesToAnotherRow() {
        // The first tap starts a looping preview of that row's raw file, swaps its icon to gopause
        // and animates the row's iv_l image.
        play(0);
        MediaPlayer first = activity.mediaPlayer;
        assertTrue(first.isPlaying());
        assertTrue(first.isLooping());
        assertEquals(ring(R.raw.best_ever_ringtone), shadowOf(first).getDataSource());
        assertEquals(R.drawable.gopause, icon(row(0), R.id.myring_list_play));
        assertNotNull(row(0).findViewById(R.id.iv_l).getAnimation());

        // Tapping another row releases the first player (END state) before a new one plays the
        // second ring; the first row returns to goplay with no animation.
        play(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ring(R.raw.cradles_medium), shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.goplay, icon(row(0), R.id.myring_list_play));
        assertNull(row(0).findViewById(R.id.iv_l).getAnimation());
        assertEquals(R.drawable.gopause, icon(row(1), R.id.myring_list_play));

        MediaPlayer second = activity.mediaPlayer;
        // Tapping the playing row again releases its player and leaves mediaPlayer null rather
        // than reusing it.
        play(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(activity.mediaPlayer);
        assertEquals(R.drawable.goplay, icon(row(1), R.id.myring_list_play));
    }

    @Test
    public void tappingARowStopsThePreview() {
        play(2);
        MediaPlayer preview = activity.mediaPlayer;
        // An item click on any row, here 4 while row 2 plays, ends the preview, and every visible
        // row shows goplay again.
        list.performItemClick(row(4), 4, 4);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertNull(activity.mediaPlayer);
        for (int i = 0; i < 5; i++) {
            assertEquals(R.drawable.goplay, icon(row(i), R.id.myring_list_play));
        }
    }

    @Test
    public void leavingTheScreenStopsThePreviewAndRedrawsTheRowsPaused() {
        play(2);
        MediaPlayer preview = activity.mediaPlayer;
        // onPause releases a playing preview, and the list is redrawn with row 2 paused and not
        // animated.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertEquals(R.drawable.goplay, icon(row(2), R.id.myring_list_play));
        assertNull(row(2).findViewById(R.id.iv_l).getAnimation());
    }

    @Test
    public void aPlayerNotPlayingOutlivesPauseAndIsReleasedOnDestroy() {
        MediaPlayer leftover = activity.mediaPlayer; // from the duration loop in onCreate
        controller.pause();
        // pause() keeps a player that is not playing; only destroy releases it and clears the
        // field.
        assertSame(leftover, activity.mediaPlayer);
        controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(leftover).getState());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void backIconClosesTheScreen() {
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsIconOpensTheFullScreenDialogAndTouchOutsideClosesItUnapplied() {
        row(0).findViewById(R.id.myring_list_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ring_info_contactr1));
        // The dialog window is sized to the full display width and height in pixels.
        WindowManager.LayoutParams size = dialog.getWindow().getAttributes();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, size.width);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, size.height);

        // A touch outside the dialog dismisses it, and idle lets the dismissal run. Closing this
        // way copies nothing, sets nothing and leaves the screen open.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(copyOf("Best Ever Ringtone").exists());
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }

    @Test
    public void phoneRingtoneAsksForStorageThenIsCopiedRegisteredAndMadeTheDefault() throws IOException {
        setAs(3, R.id.ring_info_phone);
        // Without storage permission, the phone choice only requests it with code 1; nothing is
        // set and the screen stays open until the result arrives.
        ShadowActivity.PermissionsRequest asked = asked(1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.isFinishing());
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));

        // Granting on the application as well means the next choice finds the permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);
        // The callback then copies row 3's ring, registers it as a ringtone, makes it the default
        // and shows a toast.
        assertSetAs(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Dunia Standing By U", R.raw.dunia_standing_by_u);
        assertEquals("Dunia Standing By U is set as phone ringtone", ShadowToast.getTextOfLatestToast());

        // Granted now, the choice sets it at once and the screen closes.
        setAs(3, R.id.ring_info_phone);
        // The second copy still leaves a single media row for that path.
        assertSetAs(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Dunia Standing By U", R.raw.dunia_standing_by_u);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationSoundIsSetWhenStorageIsGranted() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is already held, so the choice sets the sound at once with no request at
        // all.
        setAs(1, R.id.ring_info_notifill);
        assertSetAs(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION, "Cradles Medium", R.raw.cradles_medium);
        assertEquals("Cradles Medium is set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void alarmSoundIsSetOnceTheAskedPermissionIsGranted() throws IOException {
        setAs(2, R.id.ring_info_alerm);
        // The alarm choice asks with code 4.
        ShadowActivity.PermissionsRequest asked = asked(4, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(activity.isFinishing());
        assertNull(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        controller.pause(); // the permission dialog covers the screen, which redraws its rows
        shadowOf(Looper.getMainLooper()).idle();

        // Here only the result array says granted, since the application itself is never granted,
        // and the callback still copies and sets the alarm after the pause.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);
        assertSetAs(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, "Duji Vaar Pyar", R.raw.duji_vaar_pyar);
        assertEquals("Duji Vaar Pyar is set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPermissionSetsNothing() {
        setAs(1, R.id.ring_info_notifill);
        ShadowActivity.PermissionsRequest asked = asked(2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A denied result only shows a toast; no copy is made and the setting stays empty.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Authorization failed", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertFalse(copyOf("Cradles Medium").exists());
    }

    @Test
    public void aFailedCopyRegistersNothing() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picx = copyOf("Cradles Medium").getParentFile();
        // A plain file where the picx folder should be makes the copy fail; the parent folders are
        // made first so that createNewFile succeeds.
        assertTrue(picx.getParentFile().mkdirs() && picx.createNewFile()); // a file where the folder goes
        setAs(1, R.id.ring_info_notifill);
        // A failed copy leaves the setting unset and shows no toast.
        assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedContactGetsTheCopiedRingAsItsRingtone() {
        Uri asha = contact("Asha");
        // With READ_CONTACTS held, the contact choice opens the picker straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        setAs(4, R.id.ring_info_contactr);
        // Answers the picker with the contact's row URI as result data.
        shadowOf(activity).receiveResult(contactPicker(), Activity.RESULT_OK, new Intent().setData(asha));
        File copy = copyOf("Humnava Mere Flute");
        // The contact's custom ringtone holds the copy's file path, not a content URI as the
        // system settings do.
        assertEquals(copy.getAbsolutePath(), customRingtone(asha));
        assertTrue(copy.exists());
        assertEquals("Humnava Mere Flute is set as the contact's ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactPickerOpensOnceContactsAreGrantedAndACancelledPickChangesNothing() {
        Uri asha = contact("Asha");
        setAs(4, R.id.ring_info_contactr);
        // Without contacts permission, the choice asks with code 100 and starts no picker yet.
        ShadowActivity.PermissionsRequest asked = asked(100, Manifest.permission.READ_CONTACTS);
        assertNull(contactPicker());

        // A granted result opens the picker; a cancelled pick copies nothing, sets nothing and
        // shows no toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, GRANTED);
        shadowOf(activity).receiveResult(contactPicker(), Activity.RESULT_CANCELED, null);
        assertNull(customRingtone(asha));
        assertFalse(copyOf("Humnava Mere Flute").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
