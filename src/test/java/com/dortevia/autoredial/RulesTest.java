/*
 * Checks the rules, branches and error paths beneath the jobs. These cover spinner units, how the
 * repeat count and calls left end a run, and CallService driven alone. They also cover permission
 * results, drawer row binding with view reuse, rewarded-ad fallbacks, the daily rollover, contact
 * picker edge cases, Prefs defaults and two small helpers. UI tests begin from RedialHost's launch
 * or launchLater. The service tests build CallService through createServiceWithoutListener, call
 * its setters and startCall() directly, and feed call states through callState().
 */
package com.dortevia.autoredial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends RedialHost {

    /**
     * Position 1 on both spinners means minutes.
     */
    @Test
    public void minutesSpinnersHandTheServiceMinutesWithMinimumOneUnitMore() {
        launchLater();
        ((Spinner) view(R.id.spin_minimum)).setSelection(1);
        ((Spinner) view(R.id.spin_interval)).setSelection(1);
        // Minimum 1 hangs up after 1 + 1 = 2 min: nothing at 119999 ms, a log at 120000 ms.
        // Interval 1 redials 60000 ms after the line goes idle.
        startRun("5551234", 5, 1, 1);
        assertEquals(1, callsPlaced());
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        idleFor(119_999);
        assertTrue(ShadowLog.getLogsForTag("CallService").isEmpty());
        idleFor(1);
        assertFalse(ShadowLog.getLogsForTag("CallService").isEmpty());
        callState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(59_999);
        assertEquals(0, callsPlaced());
        idleFor(1);
        assertEquals(1, callsPlaced());
    }

    @Test
    public void repeatCountEndsTheRunBeforeCallsLeftAreLookedAt() {
        launchLater();
        // One call left and repeat 1. The run ends by its repeat count, so the return shows
        // "Redialing finished." rather than "No calls left".
        Prefs.setServiceCount(app, 1);
        startRun("5551234", 1, 1, 1);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);
        returnToScreen();
        assertEquals("Redialing finished.", dialogTitle());
        // Dismisses the dialog and drains the starts, so the second case starts clean.
        Dialog finished = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        finished.dismiss();
        idle();
        started();

        // With repeat 5 but one call left, the single call spends the balance. No second call
        // follows, start comes back, and the return shows "No calls left".
        Prefs.setServiceCount(app, 1);
        startRun("5551234", 5, 1, 1);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(5000);
        assertEquals(1, callsPlaced());
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        returnToScreen();
        assertEquals("No calls left", dialogTitle());
    }

    @Test
    public void serviceSkipsEmptyNumberOrZeroHangupAndIgnoresCallsItDidNotPlace() {
        // With a max of 3, the service gets no number, then an empty number, then a number with
        // hang-up 0. None of these places a call or spends one, so the count stays at 5.
        createServiceWithoutListener(3);
        service.startCall();
        service.setPhoneNumber("");
        service.startCall();
        service.setPhoneNumber("5551234");
        service.setHangupDelay(0);
        service.startCall();
        assertEquals(5, Prefs.getServiceCount(app));
        assertEquals(0, callsPlaced());

        // Call states the service did not start cause neither a hang-up log nor a redial.
        service.setHangupDelay(1000);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        idleFor(5000);
        assertTrue(ShadowLog.getLogsForTag("CallService").isEmpty());
        callState(TelephonyManager.CALL_STATE_IDLE);
        idleFor(5000);
        assertEquals(0, callsPlaced());
    }

    @Test
    public void serviceWithoutListenerStopsAtRepeatCountAndWhenCallsRunOut() {
        // Max 2: three answered and ended calls still produce only 2 placed calls.
        createServiceWithoutListener(2);
        service.setPhoneNumber("5551234");
        service.startCall();
        answerAndEndCalls(3);
        assertEquals(2, callsPlaced());

        // One call left, the attempt count reset and max 5. The run stops after the single call,
        // and the count reaches 0.
        Prefs.setServiceCount(app, 1);
        service.setMaxAttempts(5);
        service.setAttemptCount(0);
        service.startCall();
        answerAndEndCalls(3);
        assertEquals(1, callsPlaced());
        assertEquals(0, Prefs.getServiceCount(app));
    }

    /** The real service as the tests create it, with 5 calls left and no listener set. */
    private void createServiceWithoutListener(int maxAttempts) {
        // Grants the phone permissions and sets 5 calls, as launchLater does, before the service
        // is built unbound.
        shadowOf(app).grantPermissions(PHONE_PERMISSIONS);
        Prefs.setServiceCount(app, 5);
        service = Robolectric.buildService(CallService.class).create().get();
        // Redial and hang-up are given in milliseconds here, 1000 each.
        service.setMaxAttempts(maxAttempts);
        service.setRedialDelay(1000);
        service.setHangupDelay(1000);
    }

    /**
     * Each cycle answers, ends, then waits 5 s, well past the 1000 ms redial delay.
     */
    private void answerAndEndCalls(int calls) {
        for (int call = 0; call < calls; call++) {
            callState(TelephonyManager.CALL_STATE_OFFHOOK);
            callState(TelephonyManager.CALL_STATE_IDLE);
            idleFor(5000);
        }
    }

    @Test
    public void missingCallPermissionStopsTheRunAndItsService() {
        // Permissions are not granted, so start places no call, spends nothing, unbinds once and
        // stops the service.
        Prefs.setServiceCount(app, 50);
        Prefs.setFirstRunDone(app);
        launch();
        startRun("5551234", 5, 1, 1);
        assertEquals(0, callsPlaced());
        assertEquals(50, Prefs.getServiceCount(app));
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("com.dortevia.autoredial.SERVICE_ACTION_STOP", shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void revokedPermissionEndsTheRunWhenTheScreenReturns() {
        launchLater();
        startRun("5551234", 5, 1, 1);
        // Revoking one phone permission mid-run ends the run at the next resume.
        shadowOf(app).denyPermissions("android.permission.READ_CONTACTS");
        returnToScreen();
        assertEquals(View.VISIBLE, view(R.id.ibtn_start).getVisibility());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void onlyADeniedPhonePermissionSetsTheDeniedFlag() {
        Prefs.setServiceCount(app, 50);
        Prefs.setFirstRunDone(app);
        launch();
        controller.pause();
        // A denied permission outside the phone set, empty arrays, or request code 2 leave the
        // denied flag unset, so no dialog shows.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.VIBRATE"}, new int[]{-1});
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onRequestPermissionsResult(2, new String[]{"android.permission.CALL_PHONE"}, new int[]{-1});
        controller.resume();
        idle();
        assertNull(dialogTitle());
        controller.pause();
        // A denied phone permission under request code 1 sets the flag, and the dialog shows at
        // resume.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.ANSWER_PHONE_CALLS"}, new int[]{-1});
        controller.resume();
        idle();
        assertEquals("Permission needed", dialogTitle());
    }

    @Test
    public void drawerRowsShowSwitchesAboveNoUseAndHideTheNothingHeader() {
        launchLater();
        // Row 0 shows its section header and switch. Row 1 hides its header, row 2 shows a switch,
        // and row 3 has none.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ll_navi_index).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.sw_navi_setting_onoff).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.ll_navi_index).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.sw_navi_setting_onoff).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.sw_navi_setting_onoff).getVisibility());

        // Opening the drawer rebinds row 3's text with the current calls left, here 42.
        Prefs.setServiceCount(app, 42);
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("Watch an ad (42 calls left)", ((android.widget.TextView) row(3).findViewById(R.id.navi_text)).getText().toString());

        // The list reuses a row that showed the speaker switch, as it does when the drawer scrolls.
        ListView list = view(R.id.left_drawer);
        View speakerRow = row(0);
        ((CompoundButton) speakerRow.findViewById(R.id.sw_navi_setting_onoff)).setChecked(true);
        // Reuses the speaker row's view for row 1, then another row 0 view for row 3, whose switch
        // must end up hidden.
        list.getAdapter().getView(1, speakerRow, list);
        assertEquals(View.GONE, list.getAdapter().getView(3, row(0), list).findViewById(R.id.sw_navi_setting_onoff).getVisibility());
        // The speaker check still reaches the run, so rebinding that view did not reset it.
        startRun("5551234", 5, 1, 1);
        assertTrue(Prefs.isSpeakerEnabled(app));
    }

    @Test
    public void rewardedAdNotLoadedGrantsCallsOnlyAtZero() {
        launchLater();
        ListView list = view(R.id.left_drawer);
        // performItemClick without idle leaves no ad ready. Each click shows a toast and adds
        // nothing while calls remain.
        list.performItemClick(row(3), 3, 3);
        list.performItemClick(row(3), 3, 3);
        assertEquals("No ad is ready yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(50, Prefs.getServiceCount(app));
        Prefs.setServiceCount(app, 0);
        // At zero calls, 30 are granted at once: 0 becomes 30. The count reaches 60 once the
        // looper runs.
        list.performItemClick(row(3), 3, 3);
        assertEquals(30, Prefs.getServiceCount(app));
        idle();
        assertEquals(60, Prefs.getServiceCount(app));
    }

    @Test
    public void dailyRewardCountSurvivesRelaunchAndResetsOnAnotherDay() {
        launchLater();
        // The daily count of 11 survives a full destroy and relaunch and still blocks rewards.
        Prefs.setTodayRewardedCount(app, 11);
        controller.pause().stop().destroy();
        launch();
        clickRow(3);
        assertEquals("No more ads today.", ShadowToast.getTextOfLatestToast());
        assertEquals(50, Prefs.getServiceCount(app));

        // A last-used date on an earlier day resets the daily count to 0 at launch, so a reward
        // works again: 50 becomes 80.
        Prefs.setLastUsingDate(app, "2000-01-01");
        controller.pause().stop().destroy();
        launch();
        assertEquals(0, Prefs.getTodayRewardedCount(app));
        clickRow(3);
        assertEquals(80, Prefs.getServiceCount(app));
    }

    @Test
    public void contactResultCanceledKeepsFieldAndNoNumbersEmptiesIt() {
        launch();
        ((EditText) view(R.id.et_number)).setText("5551234");
        // A cancelled pick keeps the typed number, shown formatted as "555-1234".
        pickContact(Activity.RESULT_CANCELED, "1");
        assertEquals("555-1234", text(R.id.et_number));
        // Contact 3 has no rows in the test provider, so the field is emptied.
        pickContact(Activity.RESULT_OK, "3");
        assertEquals("", text(R.id.et_number));
    }

    @Test
    public void prefsDefaultsAndAddServiceCount() {
        // Defaults on empty Prefs, read without launching.
        assertEquals(10, Prefs.getRepeat(app));
        assertEquals(20, Prefs.getMinimum(app));
        assertEquals(20, Prefs.getInterval(app));
        assertEquals(0, Prefs.getIntervalUnit(app) + Prefs.getMinimumUnit(app));
        assertFalse(Prefs.isSpeakerEnabled(app) || Prefs.isAlarmEnabled(app) || Prefs.isKeepCallEnabled(app));
        assertTrue(Prefs.isFirstRun(app));
        assertEquals(0, Prefs.getServiceCount(app));
        Prefs.setServiceCount(app, 3);
        // addServiceCount returns the new total: 3 + 2 = 5.
        assertEquals(5, Prefs.addServiceCount(app, 2));
        assertEquals(5, Prefs.getServiceCount(app));
    }

    @Test
    public void dismissDialogIgnoresNullAndHiddenDialogsAndDismissesShowing() {
        launchLater();
        // dismissDialog accepts null and a dialog that is not showing without throwing, and
        // dismisses one that is showing.
        DialogUtils.dismissDialog(null);
        Dialog dialog = new Dialog(activity);
        DialogUtils.dismissDialog(dialog);
        assertFalse(dialog.isShowing());
        dialog.show();
        DialogUtils.dismissDialog(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyedBannerLeavesItsFrameHidden() {
        launchLater();
        FrameLayout frame = new FrameLayout(activity);
        frame.setVisibility(View.GONE);
        // Destroying the banner before its load can finish leaves the frame GONE.
        BannerAd banner = new BannerAd();
        banner.loadBanner(activity, frame);
        banner.destroy();
        idle();
        assertEquals(View.GONE, frame.getVisibility());
    }
}
