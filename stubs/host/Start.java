package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import daltavik.guideforjiosavan.musicsavan.Activity.RingtoneListActivity;
import daltavik.guideforjiosavan.musicsavan.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start: does the phone's part and no more. It puts the host stand-ins in place, starts
 * RingtoneListActivity as the launcher does, prints each row as the screen shows it and saves a
 * screenshot of the window to target/screen.png. With -Dchoice=phone|notification|alarm|contact
 * (on row -Drow=N, the first by default) it then taps that row's settings icon and that choice,
 * answers a permission dialog with "allow" and the contact picker with a contact of the phone,
 * and prints the toast and what was set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PhoneAudioDecoder.install();
        PhoneProvider.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        RingtoneListActivity activity = Robolectric.buildActivity(RingtoneListActivity.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.myring_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.myring_list_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.myring_list_time)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        String choice = System.getProperty("choice", "");
        if (!choice.isEmpty()) {
            choose(activity, list, Integer.getInteger("row", 0), choice);
        }
    }

    private static void choose(Activity activity, ListView list, int row, String choice) {
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.myring_list_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int option = choice.equals("phone") ? R.id.ring_info_phone
                : choice.equals("notification") ? R.id.ring_info_notifill
                : choice.equals("alarm") ? R.id.ring_info_alerm : R.id.ring_info_contactr;
        dialog.findViewById(option).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null) {
            // Every request is allowed here, whereas on a phone the user may deny it.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        ContentResolver resolver = activity.getContentResolver();
        ShadowActivity.IntentForResult picker;
        Uri contact = null;
        while ((picker = shadow.getNextStartedActivityForResult()) != null) {
            if (!Intent.ACTION_PICK.equals(picker.intent.getAction())) {
                continue; // the permission dialog, answered above
            }
            // The picker is answered with a contact created just now, not one the user chooses
            // from the phone's list.
            ContentValues person = new ContentValues();
            person.put(ContactsContract.Contacts.DISPLAY_NAME, "Asha");
            contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, person);
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            String uri = Settings.System.getString(resolver, key);
            System.out.println(key + ": " + (uri == null ? "not set" : uri + " = " + data(resolver, Uri.parse(uri), "_data")));
        }
        if (contact != null) {
            System.out.println("Asha's ringtone: " + data(resolver, contact, ContactsContract.Contacts.CUSTOM_RINGTONE));
        }
    }

    private static String data(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
