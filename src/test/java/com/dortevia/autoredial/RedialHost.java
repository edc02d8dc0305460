package com.dortevia.autoredial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as the tests use it, and the parts of Android that Robolectric leaves out: the
 * bind creates the real CallService, and the phone's call states come from the telephony shadow.
 */
abstract class RedialHost {
    static final String[] PHONE_PERMISSIONS = {"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE",
            "android.permission.READ_CONTACTS", "android.permission.ANSWER_PHONE_CALLS"};

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<CallActivity> controller;
    CallActivity activity;
    CallService service;

    /** Launches CallActivity with the launcher intent, as Android does. */
    CallActivity launch() {
        service = Robolectric.buildService(CallService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallService.class), service.onBind(new Intent(app, CallService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(CallActivity.class, launcher).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** A launch after the first run, which granted 50 calls, with the phone permissions granted. */
    CallActivity launchLater() {
        Prefs.setServiceCount(app, 50);
        Prefs.setFirstRunDone(app);
        shadowOf(app).grantPermissions(PHONE_PERMISSIONS);
        return launch();
    }

    /** Sets the three bars and presses start with the number in the field. */
    void startRun(String number, int repeat, int minimum, int interval) {
        ((EditText) view(R.id.et_number)).setText(number);
        ((SeekBar) view(R.id.sb_repeat)).setProgress(repeat);
        ((SeekBar) view(R.id.sb_minimum)).setProgress(minimum);
        ((SeekBar) view(R.id.sb_interval)).setProgress(interval);
        click(R.id.ibtn_start);
    }

    /** The screen goes away and comes back, as when the user returns to the app. */
    void returnToScreen() {
        controller.pause().stop().restart().resume();
        idle();
    }

    void callState(int state) {
        shadowOf(service.getSystemService(TelephonyManager.class)).setCallState(state);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    View row(int position) {
        ListView list = view(R.id.left_drawer);
        return list.getAdapter().getView(position, null, list);
    }

    void clickRow(int position) {
        ListView list = view(R.id.left_drawer);
        list.performItemClick(row(position), position, position);
        idle();
    }

    /** Every activity started since the last call, oldest first. */
    List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            intents.add(i);
        }
        return intents;
    }

    int callsPlaced() {
        int calls = 0;
        for (Intent i : started()) {
            calls += Intent.ACTION_CALL.equals(i.getAction()) ? 1 : 0;
        }
        return calls;
    }

    /** Presses a button of the showing dialog: -1 OK, -2 cancel. */
    static void pressDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** The title of the showing RedialDialogFragment dialog, or null. */
    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.custom_title) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.custom_title)).getText().toString();
    }

    /** The contacts provider of the phone, which Robolectric leaves out: contact 1 has one number, 2 has two. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"data1", "data2"});
            if ("1".equals(args[0])) {
                cursor.addRow(new Object[]{"2125551234", 2});
            } else if ("2".equals(args[0])) {
                cursor.addRow(new Object[]{"3105550000", 1});
                cursor.addRow(new Object[]{"4155550111", 3});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The contact button, then the picker's answer. */
    void pickContact(int resultCode, String contactId) {
        click(R.id.ibtn_contact);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI),
                resultCode, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + contactId)));
        idle();
    }
}
