/*
 * Shows a list of bundled audio clips. Each row can preview its clip on a single shared
 * MediaPlayer, and a settings dialog can apply the clip as the phone ringtone, the notification
 * sound, the alarm sound or one contact's ringtone. onCreate opens every raw resource once to read
 * its duration, and it builds the rings list that ListAdapter draws from. The settings click
 * stores the chosen clip in ring_name and ring_id. setRingtone copies that clip to external
 * storage and hands it to setUserCustomVoice, which writes MediaStore or contact rows and sets the
 * default. If a permission is missing, the work resumes through onRequestPermissionsResult or
 * onActivityResult, and both are keyed by the same type codes.
 */
package daltavik.guideforjiosavan.musicsavan.Activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import daltavik.guideforjiosavan.musicsavan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class RingtoneListActivity extends AppCompatActivity {

    /**
     * The order of this array fixes the order of the list. onCreate pairs index i with
     * ringNames[i] and imageNames[i], so both of those arrays need at least as many entries as
     * this one has (23).
     */
    int[] ringResIds = new int[]
            {
                    R.raw.best_ever_ringtone,
                    R.raw.cradles_medium,
                    R.raw.duji_vaar_pyar,
                    R.raw.dunia_standing_by_u,
                    R.raw.humnava_mere_flute,
                    R.raw.krishna_flute,

                    R.raw.let_me_love_you,
                    R.raw.love_me_like_you_do,
                    R.raw.love_yourself,
                    R.raw.luka_chhupi,
                    R.raw.maa_o_meri_maa,
                    R.raw.mile_ho_tum_humko,

                    R.raw.most_romantic,
                    R.raw.ringtone,
                    R.raw.rockstar,
                    R.raw.tainu_samajh_betha_si,
                    R.raw.tere_mere_hoton_pe_flute,
                    R.raw.tom_and_jerry,

                    R.raw.touch_wood,
                    R.raw.tu_hi_toh_jannat,
                    R.raw.turkish_tone,
                    R.raw.uu_na_na_na,
                    R.raw.alarm_tones

            };
    /**
     * This is the only player. onCreate probing, play clicks, row clicks, onPause and onDestroy
     * all use it, and each of them releases it before replacing it or setting it to null, so at
     * most one clip is open at a time.
     */
    MediaPlayer mediaPlayer;
    ImageView backButton;
    ListView ringtone_list;
    String[] ringNames;
    ListAdapter listAdapter;
    /**
     * getView overwrites this on every row it draws. Each click handler therefore reloads it from
     * rings.get(position) before use, and later permission and result callbacks read whatever the
     * last settings click or redraw left here.
     */
    MyRing currentRing;
    /**
     * Static, so the value outlives one instance of the activity; the first play click moves it
     * from 0 to 1.
     */
    public static int clickState = 0;
    /**
     * Holds only the resources that MediaPlayer.create could open. If one fails, the indices here
     * fall behind those of ringResIds.
     */
    ArrayList<MyRing> rings = new ArrayList<>();
    Intent infoIntent;
    public static String  flag = "MyRing";
    /**
     * Set by the settings click to the chosen ring's file name. setRingtone uses it as the name of
     * the copied file, and toasts use it with the last four characters removed.
     */
    private String ring_name;
    /**
     * The raw resource id stored as a decimal string; setRingtone parses it back with
     * Integer.parseInt to open the resource.
     */
    private String ring_id;
    public static int pos;
    Context context;
    OnFACallLisner listener;
    SimpleDateFormat timeFormat;
    /**
     * Index-aligned with ringResIds; only the first ringResIds.length entries are ever read.
     */
    String[] imageNames = {"RingTone 1", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",};


    /**
     * Builds the whole list before the adapter is attached, so the adapter never sees a partly
     * filled rings list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ringtone_list);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new BackClickListener(this));
        // Display names must follow the same order as ringResIds, because index i of each array
        // describes the same clip.
        ringNames = getResources().getStringArray(R.array.ring_names);
        listener = (OnFACallLisner) context;
        // Durations are milliseconds formatted as minutes and seconds in UTC, so no time zone
        // offset is added. 28,500 ms gives "00:28", and 75,000 ms gives "01:15".
        timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each resource is opened only to read its duration. The previous player is released
        // first, so only one is ever open. After the loop, the player for the last readable entry
        // is still held in mediaPlayer.
        for (int i = 0; i < ringResIds.length; i++) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = MediaPlayer.create(getApplicationContext(), ringResIds[i]);
            // create returns null when a resource cannot be opened; that entry is skipped rather
            // than added with no duration.
            if (mediaPlayer != null) {
                // The ".mp3" suffix added here is what getView and setUserCustomVoice later remove
                // by dropping the last four characters.
                currentRing = new MyRing(ringNames[i] + ".mp3", ringResIds[i], timeFormat.format(mediaPlayer.getDuration()), imageNames[i]);
                rings.add(currentRing);
            }
        }

        ringtone_list = (ListView) findViewById(R.id.myring_list);
        listAdapter = new ListAdapter(this);
        ringtone_list.setAdapter(listAdapter);
        // A tap on the row body goes here, while the play and settings icons get their own
        // listeners in getView.
        ringtone_list.setOnItemClickListener(new PlaybackItemClickListener(this));

    }
    /**
     * A tap on a row stops any preview, clears every playing flag and selects the row as
     * currentRing without starting playback.
     */
    class PlaybackItemClickListener implements AdapterView.OnItemClickListener {

        final RingtoneListActivity activity;

        /**
         * Constructor.
         *
         * @param activity The parent activity
         */
        PlaybackItemClickListener(RingtoneListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // stop and release come before the null assignment, so the native player is freed
            // rather than left unreachable.
            if (activity.mediaPlayer != null) {
                activity.mediaPlayer.stop();
                activity.mediaPlayer.release();
                activity.mediaPlayer = null;
            }
            // All flags are cleared, so the redraw below shows the play icon on every row.
            for (int i = 0; i < activity.rings.size(); i++) {
                activity.rings.get(i).setPlaying(false);
            }
            activity.currentRing = activity.rings.get(position);
            activity.listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player if it is still held when the activity is destroyed, whether or not it
        // is playing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public void onStop() {
        super.onStop();

    }
    /**
     * Caches the row's child views on the row view's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        final RingtoneListActivity activity;
        TextView nameView;
        TextView timeView;
        ImageView playView;
        ImageView settingView;
        public ImageView discView;
        public ImageView iv_l1;

        ViewHolder(RingtoneListActivity activity) {
            this.activity = activity;
        }
    }
    /**
     * Draws one row per entry of rings. getView also attaches the play and settings click handlers
     * that drive playback and the ringtone dialog.
     */
    class ListAdapter extends BaseAdapter {
        final RingtoneListActivity activity;

        ListAdapter(RingtoneListActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.rings.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than the MyRing; callers that need the ring use
            // rings.get(position).
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Sets the shared currentRing so the binding code below can read the ring for this
            // position.
            activity.currentRing = activity.rings.get(position);
            ViewHolder viewHolder;
            View view;
            // A new row is inflated and its holder is stored as its tag; a recycled row gets its
            // holder back from that tag.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder(activity);
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ring_tab1_list_item, null);
                holder.discView = (ImageView) view.findViewById(R.id.iv_l);
                holder.nameView = (TextView) view.findViewById(R.id.myring_list_name);
                holder.timeView = (TextView) view.findViewById(R.id.myring_list_time);
                holder.playView = (ImageView) view.findViewById(R.id.myring_list_play);
                holder.settingView = (ImageView) view.findViewById(R.id.myring_list_setting);
                view.setTag(holder);
                viewHolder = holder;
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            // Drops the four-character ".mp3" suffix added in onCreate, so a stored name of
            // "abc.mp3" shows as "abc".
            viewHolder.nameView.setText(currentRing.getName().substring(0, currentRing.getName().length() - 4));
            viewHolder.nameView.setLinkTextColor(Color.WHITE);
            // getTime holds minutes and seconds, so the label is "mm:ss".
            viewHolder.timeView.setText(currentRing.getTime());
            // The playing flag chooses the pause icon and a spinning disc; otherwise the animation
            // is cleared and the still disc image is restored.
            if (currentRing.isPlaying()) {
                viewHolder.playView.setImageResource(R.drawable.gopause);

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clock);
                animation.setRepeatMode(Animation.INFINITE);
                viewHolder.discView.startAnimation(animation);
            } else {
                viewHolder.playView.setImageResource(R.drawable.goplay);
                viewHolder.discView.clearAnimation();
                viewHolder.discView.setImageResource(R.drawable.cc);

            }
            // A listener is attached on every bind and captures the final position, so a recycled
            // row acts on the ring it is currently showing.
            viewHolder.playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RingtoneListActivity.this.currentRing = RingtoneListActivity.this.rings.get(position);
                    if (RingtoneListActivity.this.currentRing != null)
                    {
                        // Toggle: if the ring is already playing, its player is stopped; otherwise
                        // any other preview is released and this clip starts looping.
                        if (RingtoneListActivity.this.currentRing.isPlaying())
                        {
                            RingtoneListActivity.this.mediaPlayer.stop();
                            RingtoneListActivity.this.mediaPlayer.release();
                            RingtoneListActivity.this.mediaPlayer = null;
                            RingtoneListActivity.this.rings.get(position).setPlaying(false);
                            System.out.println("1" + RingtoneListActivity.this.currentRing.isPlaying());
                        }
                        else
                        {
                            if (RingtoneListActivity.this.mediaPlayer != null)
                            {
                                RingtoneListActivity.this.mediaPlayer.stop();
                                RingtoneListActivity.this.mediaPlayer.release();
                                RingtoneListActivity.this.mediaPlayer = null;
                            }
                            // The MyRing id is the raw resource id, so the clip is opened straight
                            // from the app's resources.
                            RingtoneListActivity.this.mediaPlayer = MediaPlayer.create(RingtoneListActivity.this.getApplicationContext(), RingtoneListActivity.this.currentRing.getId());
                            RingtoneListActivity.this.mediaPlayer.setLooping(true);
                            RingtoneListActivity.this.mediaPlayer.start();
                            RingtoneListActivity.this.rings.get(position).setPlaying(true);
                        }
                    }
                    // After the toggle every flag is reset, and only this position is marked as
                    // playing, and only if the player really is playing. At most one row shows the
                    // pause state.
                    for (int j = 0; j < RingtoneListActivity.this.rings.size(); j++) {
                        RingtoneListActivity.this.rings.get(j).setPlaying(false);
                    }
                    if ((RingtoneListActivity.this.mediaPlayer != null) && (RingtoneListActivity.this.mediaPlayer.isPlaying())) {
                        RingtoneListActivity.this.rings.get(position).setPlaying(true);
                    }
                    RingtoneListActivity.this.listAdapter.notifyDataSetChanged();
                    // Records that a play icon has been clicked at least once; nothing here sets
                    // it back to 0.
                    if (RingtoneListActivity.clickState == 0) {
                        RingtoneListActivity.clickState = 1;
                    }
                }
            });
            // Stores the ring chosen for setRingtone in ring_name and ring_id, clears the playing
            // flags and opens a full-screen dialog of target choices.
            viewHolder.settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RingtoneListActivity.this.currentRing = RingtoneListActivity.this.rings.get(position);
                    RingtoneListActivity.this.ring_name = RingtoneListActivity.this.currentRing.getName();
                    RingtoneListActivity.this.ring_id = String.valueOf(RingtoneListActivity.this.currentRing.getId());
                    for (int j = 0; j < RingtoneListActivity.this.rings.size(); j++) {
                        RingtoneListActivity.this.rings.get(j).setPlaying(false);
                    }
                    // The translucent theme plus the black_trans background dims the list behind
                    // the choices.
                    final Dialog dialog = new Dialog(RingtoneListActivity.this, android.R.style.Theme_Translucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    int height = metrics.heightPixels;
                    int width = metrics.widthPixels;
                    dialog.getWindow().setBackgroundDrawableResource(
                            R.color.black_trans);
                    // The factor 1.0 keeps the full screen size, so a 1080 by 1920 pixel display
                    // gives a 1080 by 1920 dialog.
                    dialog.getWindow().setLayout((int) (width * 1.0),
                            (int) (height * 1.0));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation1;
                    dialog.setContentView(R.layout.set_ringtone_layout);
                    // Four rows pick the target. The phone, notification and alarm rows call
                    // setRingtone with types 1, 2 and 4, and the contact row goes through the
                    // contact picker.
                    LinearLayout phoneLayout = (LinearLayout)dialog.findViewById(R.id.ring_info_phone);
                    LinearLayout notifiLayout = (LinearLayout)dialog.findViewById(R.id.ring_info_notifill);
                    LinearLayout alarmLayout = (LinearLayout)dialog.findViewById(R.id.ring_info_alerm);
                    LinearLayout contactLayout = (LinearLayout) dialog.findViewById(R.id.ring_info_contactr);
                    LinearLayout showContactLayer = (LinearLayout)dialog.findViewById(R.id.ring_info_contactr1);
                    phoneLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request code 1 is the phone ringtone type, resumed by
                            // onRequestPermissionsResult; the screen stays open for the answer.
                            if (ContextCompat.checkSelfPermission(RingtoneListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                RingtoneListActivity.this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                                dialog.dismiss();
                                return;
                            }
                            // Type 1 asks for the phone ringtone; the activity closes once the
                            // call returns.
                            RingtoneListActivity.this.setRingtone(RingtoneListActivity.this.currentRing.getName(), 1, null, null);
                            dialog.dismiss();
                            RingtoneListActivity.this.finish();
                        }
                    });
                    notifiLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Below Android M, permissions are granted at install time, so the
                            // runtime check is skipped.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                RingtoneListActivity.this.setRingtone(RingtoneListActivity.this.currentRing.getName(), 2, null, null);
                            } else if (ContextCompat.checkSelfPermission(RingtoneListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // The request code equals the notification type 2, so
                                // onRequestPermissionsResult can resume with the same type; the screen
                                // stays open for the answer.
                                RingtoneListActivity.this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
                                dialog.dismiss();
                                return;
                            } else {
                                RingtoneListActivity.this.setRingtone(RingtoneListActivity.this.currentRing.getName(), 2,null, null);
                            }
                            dialog.dismiss();
                            RingtoneListActivity.this.finish();
                        }
                    });
                    alarmLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                RingtoneListActivity.this.setRingtone(RingtoneListActivity.this.currentRing.getName(), 4, null, null);
                            } else if (ContextCompat.checkSelfPermission(RingtoneListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Request code 4 is the alarm type, resumed by the default branch of
                                // onRequestPermissionsResult; the screen stays open for the answer.
                                RingtoneListActivity.this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
                                dialog.dismiss();
                                return;
                            } else {
                                RingtoneListActivity.this.setRingtone(RingtoneListActivity.this.currentRing.getName(), 4, null, null);
                            }
                            dialog.dismiss();
                            RingtoneListActivity.this.finish();
                        }
                    });
                    // Request code 100 is used both for the READ_CONTACTS request and for the
                    // picker's result, and both of them end at the contact branch.
                    contactLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = null;
                            // Below Android M the picker opens at once; otherwise it needs
                            // READ_CONTACTS first.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            } else if (ContextCompat.checkSelfPermission(RingtoneListActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                RingtoneListActivity.this.requestPermission(Manifest.permission.READ_CONTACTS, 100);
                                dialog.dismiss();
                            } else {
                                intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            }
                            // The picker is opened from onRequestPermissionsResult once access is granted
                            if (intent != null) {
                                RingtoneListActivity.this.startActivityForResult(intent, 100);
                            }
                            dialog.dismiss();
                        }
                    });
                    // A click on this layer is taken in with no action, so it does not fall
                    // through to the dialog behind it.
                    showContactLayer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    dialog.show();
                }

            });
            return view;
        }
    }


    /**
     * Routes the back icon to onBackPressed, so it behaves like the system back key.
     */
    class BackClickListener implements View.OnClickListener {

        final RingtoneListActivity activity;

        /**
         * Constructor.
         *
         * @param activity The parent activity
         */
        BackClickListener(RingtoneListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    /**
     * Leaving the screen clears every playing flag and redraws the rows, so the pause icon is not
     * left showing when the user returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (int i = 0; i < rings.size(); i++) {
            rings.get(i).setPlaying(false);
        }
        // The player is released only if it is playing at this moment; a held player that is not
        // playing is left for onDestroy.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        listAdapter.notifyDataSetChanged();

    }


    /**
     * Picker results come in under request code 100 and set a contact ringtone. Codes 1 and 2, and
     * any other code (handled as 4), retry or finish setting the matching default sound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // Without returned data there is no contact to update, and nothing is set.
            if (data != null) {
                contactUri = data.getData();
                // Column 0 is the display name and column 1 the row id, which is why the call
                // below passes getString(1) as the id and getString(0) as the name.
                String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone._ID};
                Cursor cursor = null;
                if (contactUri != null && this.getContentResolver() != null) {
                    try {
                        // A failed query is swallowed and leaves cursor null, so no ringtone is
                        // set.
                        cursor = RingtoneListActivity.this.getContentResolver().query(contactUri, projection, null, null, null);
                    } catch (Exception e) {
                    }
                    // Only the first matching row is used.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        setRingtone(currentRing.getName(), 100, cursor.getString(1), cursor.getString(0));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            } else {
                setRingtone(currentRing.getName(), 1, null, null);
            }
        } else if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
            } else {
                setRingtone(currentRing.getName(), 2, null, null);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
            } else {
                setRingtone(currentRing.getName(), 4, null, null);
            }
        }
    }

    /**
     * Either branch requests the same single permission. The user's answer comes back to
     * onRequestPermissionsResult under the same requestCode.
     */
    public void requestPermission(String permission, int requestCode) {
        String[] permissions = null;
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        if (showRationale) {
            permissions = new String[]{permission};
        } else {
            permissions = new String[]{permission};
        }
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int type;
            // Codes 1 and 2 keep their value as the type, code 100 reopens the contact picker, and
            // any other code becomes the alarm type 4.
            switch (requestCode) {
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 2;
                    break;
                case 100:
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 100);
                    return;
                default:
                    type = 4;
                    break;
            }
            // Runs with the currentRing, ring_name and ring_id left by the last settings click.
            setRingtone(currentRing.getName(), type, null, null);

        } else {
            // A denial or a cancelled request only shows a toast; nothing is retried.
            Toast.makeText(this, "Authorization failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the clip named by ring_name from raw resource ring_id into external storage, then
     * registers it for type through setUserCustomVoice. The settings click must have set those two
     * fields first.
     */
    public void setRingtone(String ringName, int type, final String id, final String name) {
        String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/";
        File scard = new File(sdcard_path);
        if (!scard.exists()) {
            scard.mkdirs();
        }
        final String parent_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/";
        // parent_path already ends in "/", so this yields a doubled separator, which File
        // normalizes to the path "<external storage>/system/picx".
        scard = new File(parent_path + "/picx");
        if (!scard.exists()) {
            scard.mkdirs();
        }
        File myRingFile = new File(parent_path + "/picx", ring_name);
        InputStream fis = null;
        FileOutputStream outputStream = null;
        // A file already at this path is kept as is and the copy is skipped.
        if (!myRingFile.exists()) {
            try {
                fis = getResources().openRawResource(Integer.parseInt(ring_id));
                outputStream = new FileOutputStream(myRingFile);
                byte[] buffer = new byte[1024];
                int countSize = 0;
                // Copies in 1024-byte chunks, and read returns -1 at the end. A 2,500-byte clip is
                // written as 1024, 1024 and 452 bytes.
                while ((countSize = fis.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, countSize);
                }
                outputStream.flush();
                outputStream.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy is not registered: the streams are closed and the partial file
                // removed, so the next try copies again.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ignored) {
                }
                myRingFile.delete();
                return;
            }
        }
        // This path names the same file that was just checked or copied.
        setUserCustomVoice(Environment.getExternalStorageDirectory().getAbsolutePath() +"/system/" +"picx/" +ring_name, type, ring_id, name);
    }

    /**
     * Set from the picker result in onActivityResult; the contact branch of setUserCustomVoice
     * queries and updates this URI.
     */
    private Uri contactUri;

    /**
     * Marks the copied file as a ringtone, notification or alarm in MediaStore and makes it the
     * default, or attaches it to the picked contact. Types 1, 2 and 4 equal
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void setUserCustomVoice(String path, int type, String myId, String contactName) {
        File sdfile = new File(path);
        ContentValues values = new ContentValues();
        // Base values that every MediaStore branch writes: the file path and a generic audio MIME
        // type.
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        String message = null;
        switch (type) {
            case 1:
                // The phone ringtone gets its own values with fixed size and duration numbers, and
                // all four sound flags set to true.
                ContentValues values2 = new ContentValues();
                values2.put(MediaStore.MediaColumns.DATA,
                        sdfile.getAbsolutePath());
                values2.put(MediaStore.MediaColumns.SIZE, 215454);
                values2.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values2.put(MediaStore.Audio.Media.DURATION, 230);
                values2.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values2.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values2.put(MediaStore.Audio.Media.IS_ALARM, true);
                values2.put(MediaStore.Audio.Media.IS_MUSIC, true);
                Uri u = MediaStore.Audio.Media
                        .getContentUriForPath(sdfile.getAbsolutePath());
                // Deletes any row with the same file path before inserting, so setting the same
                // clip again does not stack up duplicate rows.
                getContentResolver().delete(u,
                        MediaStore.MediaColumns.DATA + "=\""
                                + sdfile.getAbsolutePath() + "\"", null);
                Uri newUri = getContentResolver()
                        .insert(u, values2);
                System.out.println("uri==" + u);
                // After this break, the shared section below runs as well. It finds the row just
                // inserted, updates it and sets the default ringtone again with a URI built from
                // that row's id.
                RingtoneManager.setActualDefaultRingtoneUri(
                        RingtoneListActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
                // The toast text drops ".mp3", so "abc.mp3" reads "abc" followed by the string
                // resource.
                message = ring_name.substring(0, ring_name.length() - 4) + " "
                        + getText(R.string.ringi_info_setringtoast);
                break;
            case 2:
                // Adds the notification flag to the base values, which the shared section then
                // writes to the file's MediaStore row.
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                message = ring_name.substring(0, ring_name.length() - 4) + " "
                        + getText(R.string.ringi_info_setnotifitoast);
                break;
            case 4:
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                message = ring_name.substring(0, ring_name.length() - 4) + " "
                        + getText(R.string.ringi_info_setalarmtoast);
                break;
            // For a contact, the file path is written as that contact's CUSTOM_RINGTONE. The row
            // id comes from querying contactUri, and the method returns before the shared
            // MediaStore section.
            case 100:
                ContentValues values1 = new ContentValues();
                values1.put(ContactsContract.Contacts.CUSTOM_RINGTONE, sdfile.getPath());
                Cursor cursor = this.getContentResolver().query(contactUri, null, null, null, null);
                String _id = null;
                if (cursor.moveToFirst()) {
                    _id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                }
                cursor.close();
                this.getContentResolver().update(contactUri, values1, ContactsContract.Contacts._ID + " = " + _id, null);
                Toast.makeText(getApplicationContext(), ring_name.substring(0, ring_name.length() - 4) + getText(R.string.ringi_info_setcontact_1), Toast.LENGTH_SHORT).show();
                return;
            default:
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
        }
        // The confirmation toast is shown before the MediaStore update and default change below
        // are made.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        Uri newUri = null;
        // getContentUriForPath picks the external or the internal audio table from the path's
        // prefix.
        Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        if (this.getContentResolver() != null) {
            // Looks for an existing row with this exact file path, so the path decides whether to
            // update or insert.
            Cursor cursor = this.getContentResolver().query(ringUri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{sdfile.getAbsolutePath()}, null);
            String _id = null;

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The first column of the first row is used as the row id for the content URI.
                    _id = cursor.getString(0);
                    try {
                        // Adds this type's flag to the existing row; a failure is logged and the
                        // default is still set.
                        this.getContentResolver().update(ringUri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{sdfile.getAbsolutePath()});
                    } catch (Exception ex) {
                        Log.e("exception", ex.getMessage());
                    }
                    try {
                        // Appends the row id, so id 57 on the audio table URI gives that URI
                        // ending in "/57". An id that is not numeric returns with no default set.
                        newUri = ContentUris.withAppendedId(ringUri, Long.valueOf(_id));
                    } catch (Exception ex) {
                        return;
                    }
                } else {
                    // With no existing row, the insert's returned URI becomes the default.
                    newUri = this.getContentResolver().insert(ringUri, values);
                }
                cursor.close();
            }
            if (newUri != null) {
                switch (type) {
                    case 100:
                        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                        try {
                            this.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = " + myId, null);
                        } catch (Exception e) {
                        }
                        Toast.makeText(getApplicationContext(), "successful assinged ringtone " +
                                currentRing.getName().substring(0, currentRing.getName().length() - 4) +
                                " to " + contactName, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        // Since the type codes equal RingtoneManager's constants, the type is
                        // passed straight through as the default to replace.
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
                        break;
                }
            }
        }
    }

    /**
     * Starts infoIntent through the context field; both must be assigned before this is called.
     */
    public void goInfo() {
        context.startActivity(infoIntent);
    }


    /**
     * A callback with one int code.
     */
    public interface OnFACallLisner {
        void mesg(int type);
    }

}
