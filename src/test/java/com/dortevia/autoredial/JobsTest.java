/*
 * Drives each user-facing job of the redial app end to end under Robolectric. Every test begins
 * with launch() or launchLater() from RedialHost, which build CallActivity and bind the real
 * CallService. Each test then acts through views, drawer rows, dialogs and pickers. It checks what
 * the screen shows, what Prefs holds, and which intents and services were started or stopped.
 * State shared across steps lives in the host's fields (app, controller, activity, service) and in
 * Prefs, which a test may set before launching to choose its starting point. started() drains the
 * recorded activity starts, so a test calls it to clear older starts before checking the next one.
 */
package com.dortevia.autoredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test a job of ../shared/JOBS.md, each driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends RedialHost {

    @Test
    public void firstLaunchGrantsCallsAndOpensGuideOverMainScreen() {
        // A bare launch with empty Prefs is the first run. The app is expected to grant 50 calls
        // and open GuideActivity as the first started activity, while the main screen behind it
        // shows default settings.
        launch();
        assertEquals(50, Prefs.getServiceCount(app));
        assertEquals(GuideActivity.class.getName(), started().get(0).getComponent().getClassName());
        // These texts match the Prefs defaults checked in RulesTest: repeat 10, hang up after 20
        // and redial after 20, with both units at 0, which shows as seconds.
        assertEquals("Repeat 10 times", text(R.id.tv_repeat));
        assertEquals("Hang up after 20 sec", text(R.id.tv_minimum));
        assertEquals("Redial after 20 sec", text(R.id.tv_interval));
        // With no run active, start shows and stop is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ibtn_stop).getVisibility());
        assertNotNull(view(R.id.t9_key_5));
        // The other tests reach the nine drawer rows by position. Rows 0 to 2 carry switches, row
        // 3 is the rewarded ad, rows 4 to 6 open the market and mail, row 7 opens the guide and
        // row 8 opens about.
        assertEquals(9, ((ListView) view(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.fl_adframe_main).getVisibility());
    }

    @Test
    public void guidePagesMoveOnAndCloseMarkingFirstRunDone() {
        launch();
        // Builds the guide from the exact intent CallActivity started, so it sees the same extras,
        // here without onMenu.
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, started().get(0)).setup();
        GuideActivity g = guide.get();
        // Expected title and image for page indexes 0 to 3, in order.
        String[] titles = {"Permissions", "Settings", "Start", "Stop"};
        int[] images = {R.drawable.guide_permission, R.drawable.guide_setting, R.drawable.guide_start, R.drawable.guide_end};
        for (int page = 0; page < 4; page++) {
            // pageTitled searches every pager child for the title, so the check does not depend on
            // which children the pager holds or in what order.
            View shown = pageTitled(g.findViewById(R.id.help_pager_layout), titles[page]);
            ImageView image = shown.findViewById(R.id.guide_image);
            assertEquals(images[page], shadowOf(image.getDrawable()).getCreatedFromResId());
            // The body text must be the string GuidePage.forStep gives for the same step, which
            // ties the pager content to that mapping.
            assertEquals(g.getString(GuidePage.forStep(g, page).contentRes),
                    ((TextView) shown.findViewById(R.id.guide_content)).getText().toString());
            LinearLayout dots = g.findViewById(R.id.ll_guide_indicator);
            // The indicator dot at the current page index must use the step_on drawable.
            assertEquals(R.drawable.view_pager_step_on, shadowOf(dots.getChildAt(page).getBackground()).getCreatedFromResId());
            g.findViewById(R.id.btn_guide_next).performClick();
            // Idling lets the pager settle on the next page before the next iteration looks it up.
            idle();
        }
        // After four presses of next, only done remains, and skip and next are hidden.
        assertEquals(View.VISIBLE, g.findViewById(R.id.btn_guide_done).getVisibility());
        assertEquals(View.INVISIBLE, g.findViewById(R.id.btn_guide_skip).getVisibility());
        assertEquals(View.INVISIBLE, g.findViewById(R.id.btn_guide_next).getVisibility());
        // Back is ignored on a first-run guide, so the user must press done. Done then finishes
        // the guide and clears the first-run flag.
        g.onBackPressed();
        assertFalse(g.isFinishing());
        g.findViewById(R.id.btn_guide_done).performClick();
        assertTrue(g.isFinishing());
        assertFalse(Prefs.isFirstRun(app));

        // With onMenu set, as the drawer's guide row sends it, back alone closes the guide.
        GuideActivity fromMenu = Robolectric.buildActivity(GuideActivity.class,
                new Intent(app, GuideActivity.class).putExtra("onMenu", true)).setup().get();
        fromMenu.onBackPressed();
        assertTrue(fromMenu.isFinishing());
    }

    /**
     * Returns the first pager child whose guide_title text equals title, or fails the test with an
     * AssertionError. Each child must contain a guide_title view, or getText is called on null.
     */
    private static View pageTitled(ViewGroup pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = pager.getChildAt(i).findViewById(R.id.guide_title);
            if (title.equals(t.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page titled " + title);
    }

    @Test
    public void dialPadTypesFormatsDeletesAndClears() {
        launch();
        // These keys type 2125551234, which the field shows as "(212) 555-1234".
        for (int key : new int[]{R.id.t9_key_2, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_5, R.id.t9_key_5,
                R.id.t9_key_5, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4}) {
            click(key);
        }
        assertEquals("(212) 555-1234", text(R.id.et_number));
        click(R.id.ibtn_delete);
        // Delete drops the last digit: 2125551234 becomes 212555123. Only digits are compared,
        // since the formatting can change with the length.
        assertEquals("212555123", text(R.id.et_number).replaceAll("[^0-9]", ""));
        // A long press on delete clears the whole field.
        view(R.id.ibtn_delete).performLongClick();
        assertEquals("", text(R.id.et_number));
        // A long press on 0 types "+" instead of 0, and the sharp key then adds "#", giving "+#".
        view(R.id.t9_key_0).performLongClick();
        click(R.id.t9_key_sharp);
        assertEquals("+#", text(R.id.et_number));
    }

    @Test
    public void contactButtonPicksOneNumberOrChoosesAmongSeveral() {
        launch();
        // Contact 1 in RedialHost.Contacts has the single number 2125551234, so it goes straight
        // into the field, formatted.
        pickContact(Activity.RESULT_OK, "1");
        // The picker was started for a result with request code 99.
        assertEquals(99, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("(212) 555-1234", text(R.id.et_number));

        // Contact 2 has two numbers, so a chooser lists each one as label, two spaces and the raw
        // digits. Choosing item 1 fills in the second number.
        pickContact(Activity.RESULT_OK, "2");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(chooser).getItems();
        assertEquals("Home  3105550000", items[0].toString());
        assertEquals("Work  4155550111", items[1].toString());
        shadowOf(chooser).clickOnItem(1);
        assertEquals("4155550111", text(R.id.et_number).replaceAll("[^0-9]", ""));
    }

    @Test
    public void redialSettingsUpdateTextsAndComeBackAtNextLaunch() {
        launchLater();
        for (int bar : new int[]{R.id.sb_repeat, R.id.sb_minimum, R.id.sb_interval}) {
            ((SeekBar) view(bar)).setProgress(0);
            assertEquals(1, ((SeekBar) view(bar)).getProgress());
        }
        ((Spinner) view(R.id.spin_minimum)).setSelection(1);
        idle();
        assertEquals("Hang up after 1 min", text(R.id.tv_minimum));
        ((SeekBar) view(R.id.sb_interval)).setProgress(7);
        assertEquals("Redial after 7 sec", text(R.id.tv_interval));
        ((SeekBar) view(R.id.sb_repeat)).setProgress(4);
        assertEquals("Repeat 4 times", text(R.id.tv_repeat));
        ((EditText) view(R.id.et_number)).setText("5551234");
        // Pressing start with a number is what stores these settings, and the next launch reads
        // them back.
        click(R.id.ibtn_start);

        // A fresh launch must restore each bar, the spinner position and the derived text.
        launch();
        assertEquals(4, ((SeekBar) view(R.id.sb_repeat)).getProgress());
        assertEquals(1, ((SeekBar) view(R.id.sb_minimum)).getProgress());
        assertEquals(7, ((SeekBar) view(R.id.sb_interval)).getProgress());
        assertEquals(1, ((Spinner) view(R.id.spin_minimum)).getSelectedItemPosition());
        assertEquals("Hang up after 1 min", text(R.id.tv_minimum));
    }

    @Test
    public void startChecksNumberCallsAndAirplaneThenStartsTheService() {
        launchLater();
        // The checks run in this order: an empty number gives a toast first.
        click(R.id.ibtn_start);
        assertEquals("Enter a number first.", ShadowToast.getTextOfLatestToast());

        ((EditText) view(R.id.et_number)).setText("5551234");
        // Next, zero calls left shows the "No calls left" dialog. It is dismissed so the next
        // checks see fresh toasts and dialogs.
        Prefs.setServiceCount(app, 0);
        click(R.id.ibtn_start);
        assertEquals("No calls left", dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();

        Prefs.setServiceCount(app, 5);
        // With calls left and airplane mode on, start only shows a toast, and the start button
        // stays visible.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        click(R.id.ibtn_start);
        assertEquals("Airplane mode is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // With every check passed, the run begins: start hides and stop shows.
        click(R.id.ibtn_start);
        assertEquals(View.INVISIBLE, view(R.id.ibtn_start).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ibtn_stop).getVisibility());
        // The stored repeat stays at its default of 10, since no bar was moved.
        assertEquals(10, Prefs.getRepeat(app));
        // The service is started with the foreground action, and the first call is placed with the
        // number as formatted in the field.
        Intent foreground = shadowOf(app).getNextStartedService();
        assertEquals("com.dortevia.autoredial.SERVICE_ACTION_FOREGROUND", foreground.getAction());
        Intent call = started().get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("555-1234", call.getData().getSchemeSpecificPart());
        // One call is spent: 5 becomes 4.
        assertEquals(4, Prefs.getServiceCount(app));
        // Robolectric records the started service intent without delivering it, so the test hands
        // it to the bound service. The foreground notification then reads "Attempt 1 of 10".
        service.onStartCommand(foreground, 0, 1);
        assertEquals("Attempt 1 of 10", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void redialCycleHangsUpRedialsAndFinishes() {
        launchLater();
        // Opens row 1 and turns on its switch, which sets up the finish sound and vibration
        // checked at the end.
        clickRow(1);
        ((CompoundButton) row(1).findViewById(R.id.sw_navi_setting_onoff)).setChecked(true);
        // Registers a 1000 ms clip for the default sound URI, so the player Robolectric shadows
        // can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.media.RingtoneManager.getDefaultUri(2)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Sets repeat 2, with hang-up and redial both at 1 second, since the units keep their
        // default.
        startRun("5551234", 2, 1, 1);
        assertEquals(1, callsPlaced());
        assertEquals("Attempt 1", text(R.id.tv_current_count));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The ongoing notification, id 999, tracks the attempt number out of the repeat count.
        assertEquals("Attempt 1 of 2", shadowOf(shadowOf(notifications).getNotification(999)).getContentTitle());

        // Once the call goes off-hook, hang-up takes one unit more than the setting: 1 + 1 = 2 s.
        // So nothing is logged at 1999 ms, and "declinePhone" is logged at 2000 ms.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        idleFor(1999);
        assertTrue(ShadowLog.getLogsForTag("CallService").isEmpty());
        idleFor(1);
        assertEquals("declinePhone", ShadowLog.getLogsForTag("CallService").get(0).msg);

        // When the line goes idle, the redial waits the 1 s interval. callsPlaced drains older
        // starts, so it counts only the new call.
        callState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(1000);
        assertEquals(1, callsPlaced());
        assertEquals("Attempt 2", text(R.id.tv_current_count));
        // Two calls are spent: 50 becomes 48.
        assertEquals(48, Prefs.getServiceCount(app));

        // The second call ends before its hang-up. With repeat 2 reached, no third call comes
        // within 5 s, and the run stops its service.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(5000);
        assertEquals(0, callsPlaced());
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        assertEquals("com.dortevia.autoredial.SERVICE_ACTION_STOP", shadowOf(app).getNextStoppedService().getAction());

        // The finish dialog shows when the screen comes back. With row 1's switch on, the phone
        // also vibrates for 1000 ms.
        returnToScreen();
        assertEquals("Redialing finished.", dialogTitle());
        assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void stopButtonAndNotificationStopEndTheRun() {
        launchLater();
        ((CompoundButton) row(2).findViewById(R.id.sw_navi_setting_onoff)).setChecked(true);
        startRun("5551234", 5, 1, 1);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Stop during an off-hook call restores the buttons, unbinds once and stops the service.
        click(R.id.ibtn_stop);
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ibtn_stop).getVisibility());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Even after 10 s, no hang-up is logged.
        idleFor(10000);
        assertTrue("keep-call keeps the call up", ShadowLog.getLogsForTag("CallService").isEmpty());

        // Second path: stopping through the notification. Its content intent is read from the
        // pending intent and passed to the service by hand.
        launch();
        startRun("5551234", 5, 1, 1);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent stop = shadowOf(shadowOf(notifications).getNotification(999).contentIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        idle();
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        assertNotNull(shadowOf(app).getNextStoppedService());
        idleFor(10000);
        assertTrue(ShadowLog.getLogsForTag("CallService").isEmpty());

        // Third path: start and stop with no idle in between, so the bind never connects. The
        // connection must still be unbound and the service stopped.
        launch();
        ((EditText) view(R.id.et_number)).setText("5551234");
        view(R.id.ibtn_start).performClick();
        view(R.id.ibtn_stop).performClick(); // before the bind connects: Android then drops the connection
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.serviceConnection));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void drawerSwitchesChangeTheNextRunAndAreSavedByIt() {
        launchLater();
        // The speaker switch starts off when Prefs has no value for it.
        CompoundButton speaker = row(0).findViewById(R.id.sw_navi_setting_onoff);
        assertFalse(speaker.isChecked());
        speaker.setChecked(true);
        startRun("5551234", 5, 1, 1);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The switch applies when the call goes off-hook, and starting the run stores it.
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertTrue(Prefs.isSpeakerEnabled(app));

        launch();
        // After a relaunch, the switch reads its stored state back.
        assertTrue(((CompoundButton) row(0).findViewById(R.id.sw_navi_setting_onoff)).isChecked());
    }

    @Test
    public void drawerLinksOpenMarketMailAndGuide() {
        launchLater();
        // Drains the launch's own starts, so each row's intent comes first below.
        started();
        // Row 4 opens the store page for the noads package and row 5 for this app. Row 6 mails a
        // bug report with the version in the subject.
        clickRow(4);
        assertEquals("market://details?id=com.dortevia.autoredial.noads", started().get(0).getDataString());
        clickRow(5);
        assertEquals("market://details?id=com.dortevia.autoredial", started().get(0).getDataString());
        clickRow(6);
        Intent mail = started().get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Bug report (version 1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Row 7 opens the guide with onMenu true, so back closes it.
        clickRow(7);
        Intent guide = started().get(0);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("onMenu", false));
    }

    @Test
    public void aboutPageShowsVersionLinksAndBannerThenBackRestores() {
        launchLater();
        // Row 8 swaps in the about page. The title becomes "About", the up arrow is removed, and
        // the drawer is locked closed.
        clickRow(8);
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("About", bar.getTitle().toString());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        DrawerLayout drawer = view(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals("App Version : 1.0", text(R.id.tv_about_app_version));
        FrameLayout aboutAd = view(R.id.fl_adframe_about);
        // The banner is moved into the about page's frame rather than created there. It is kept so
        // the test can check that it is detached afterwards.
        View borrowed = aboutAd.getChildAt(0);
        assertTrue(borrowed instanceof AdView);
        // Drains older starts so each link's intent is first.
        started();
        click(R.id.tv_about_dev_web);
        assertEquals("https://www.example.com", started().get(0).getDataString());
        click(R.id.tv_about_pp_web);
        assertEquals("https://www.example.com/privacy", started().get(0).getDataString());
        click(R.id.tv_about_dev_email);
        assertEquals("Message (version 1.0)", started().get(0).getStringExtra(Intent.EXTRA_SUBJECT));

        // Back leaves about without asking to exit. The title, up arrow and drawer come back, and
        // the banner leaves the about frame.
        activity.onBackPressed();
        idle();
        assertNull(view(R.id.tv_about_app_version));
        assertNull(dialogTitle());
        assertEquals("Auto Redial", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertNull(borrowed.getParent());
    }

    @Test
    public void watchingRewardedAdAddsCallsUntilDailyCap() {
        launchLater();
        // Row 3 with an ad ready adds 30 calls: 50 becomes 80. It shows the new total and counts
        // one reward for today.
        clickRow(3);
        assertEquals(80, Prefs.getServiceCount(app));
        assertEquals("80 calls left", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Prefs.getTodayRewardedCount(app));

        // A daily count of 11 already reaches the cap, so the next click only shows a toast and
        // adds nothing.
        Prefs.setTodayRewardedCount(app, 11);
        clickRow(3);
        assertEquals("No more ads today.", ShadowToast.getTextOfLatestToast());
        assertEquals(80, Prefs.getServiceCount(app));
    }

    @Test
    public void backClosesDrawerThenAsksToExit() {
        launchLater();
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Opens the drawer without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Sixty 16 ms steps, about 960 ms, move the closing animation forward by hand, one scroll
        // step per simulated frame.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll(); // the frames that Robolectric does not draw
            idleFor(16);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(dialogTitle());

        // With the drawer closed, back asks to exit, and cancel keeps the app open.
        activity.onBackPressed();
        idle();
        assertEquals("Close the app?", dialogTitle());
        pressDialogButton(-2);
        assertFalse(activity.isFinishing());

        // During a run, the question names the run. OK then finishes the activity.
        startRun("5551234", 5, 1, 1);
        activity.onBackPressed();
        idle();
        assertEquals("Redialing is running. Close the app?", dialogTitle());
        pressDialogButton(-1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionShowsDialogOnceThatOpensSettingsOrCloses() {
        // First run is done but no permission is granted, so launch requests all four phone
        // permissions with request code 1.
        Prefs.setFirstRunDone(app);
        launch();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // The result arrives while paused and is acted on at resume. Denying the second permission
        // shows a dialog that cannot be cancelled.
        controller.pause();
        activity.onRequestPermissionsResult(1, PHONE_PERMISSIONS, new int[]{0, -1, 0, 0});
        controller.resume();
        idle();
        assertEquals("Permission needed", dialogTitle());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        started();
        // OK opens this app's details page in the system settings.
        pressDialogButton(-1);
        Intent settings = started().get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dortevia.autoredial", settings.getDataString());

        // After coming back from settings, cancel finishes the activity.
        controller.pause().resume();
        idle();
        pressDialogButton(-2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannersShowOnMainFrameAndAreBorrowedByDialogs() {
        launchLater();
        FrameLayout main = view(R.id.fl_adframe_main);
        // The main frame holds an AdView at launch.
        assertEquals(View.VISIBLE, main.getVisibility());
        assertTrue(main.getChildAt(0) instanceof AdView);

        // The exit dialog borrows an AdView into its own frame. Cancelling removes that view from
        // its parent.
        activity.onBackPressed();
        idle();
        FrameLayout dialogFrame = ShadowDialog.getLatestDialog().findViewById(R.id.fl_adframe_dialog);
        View borrowed = dialogFrame.getChildAt(0);
        assertTrue(borrowed instanceof AdView);
        pressDialogButton(-2);
        assertNull(borrowed.getParent());
        // A second exit dialog gets a different AdView instance, not the one it borrowed before.
        activity.onBackPressed();
        idle();
        View again = ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.fl_adframe_dialog)).getChildAt(0);
        assertTrue(again instanceof AdView);
        assertFalse(again == borrowed);
    }
}
