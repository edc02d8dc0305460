/*
 * Runs the auto-redial screen: a dial pad, three seek bars with unit spinners for repeat count,
 * redial interval and minimum call time, start and stop buttons, a settings drawer, and banner,
 * interstitial and rewarded ads. Start saves the settings, starts CallService in the foreground
 * and binds to it. Once the bind connects, the connection copies the current UI values into the
 * service and begins calling. The field state is 0 while a session runs, and every stop goes
 * through onStepChanged, which unbinds, stops the service and stores the step. onStart checks
 * permissions, and a denial recorded by the result callback makes onResume show a blocking dialog.
 */
package com.dortevia.autoredial;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("deprecation")
public class CallActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener,
        RewardedVideoAdListener, AboutFragment.OnFragmentInteractionListener,
        RedialListener,
        SettingsAdapter.OnItemCheckedListener {
    /**
     * True only between onServiceConnected and an unbind, so callService is non-null exactly while
     * this is set.
     */
    private boolean isBound;
    private AdView adView;
    private BannerAd bannerAd;
    private CallService callService;
    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAdManager interstitialAdManager;
    private CustomKeyboardLayout keyboardLayout;
    /**
     * These three switches start from Prefs in initViews, change through onItemChecked, and are
     * written back to Prefs only when startCall saves settings.
     */
    private boolean speakerEnabled;
    private boolean alarmEnabled;
    private boolean keepCallEnabled;
    private SeekBar repeatSeekBar;
    private SeekBar intervalSeekBar;
    private SeekBar minimumSeekBar;
    private Spinner intervalSpinner;
    private Spinner minimumSpinner;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private SettingsAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set by onRequestPermissionsResult and cleared on each checkPermissions call; onResume reads
     * it to show the permission dialog.
     */
    private boolean permissionDenied = false;
    /**
     * Keeps the non-cancelable permission dialog from being stacked again on every resume or start
     * until resetDialogFlag clears it.
     */
    private boolean permissionDialogShown = false;
    /**
     * Session marker: startCall sets 0, and onStepChanged acts only when it is 0 and then stores
     * its step. onStart turns a stored 3 or 4 into a dialog and resets the marker to 1, the same
     * as the initial value.
     */
    private int state = 1;

    /**
     * The bind is requested only by startCall, so reaching onServiceConnected means a session was
     * started and should begin dialling right away.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CallService.LocalBinder localBinder = (CallService.LocalBinder) binder;
            CallActivity.this.callService = localBinder.getService();
            CallActivity.this.isBound = true;
            CallActivity.this.callService.setMaxAttempts(CallActivity.this.repeatSeekBar.getProgress());
            // Seek bar values are seconds; multiplied by 60 when the spinner shows minutes
            int interval = CallActivity.this.intervalSeekBar.getProgress() * 1000;
            // Example: interval progress 5 gives 5000 ms, or 300000 ms when the spinner shows the
            // minute string.
            int intervalMillis = CallActivity.this.intervalSpinner.getSelectedItem().toString()
                    .equals(CallActivity.this.getString(R.string.st_minute)) ? interval * 60 : interval;
            CallActivity.this.callService.setRedialDelay(intervalMillis);
            // The minimum delay adds one to the progress before scaling. Progress 2 gives 3000 ms,
            // or 180000 ms in minutes.
            int minimum = (CallActivity.this.minimumSeekBar.getProgress() + 1) * 1000;
            int minimumMillis = CallActivity.this.minimumSpinner.getSelectedItem().toString()
                    .equals(CallActivity.this.getString(R.string.st_minute)) ? minimum * 60 : minimum;
            CallActivity.this.callService.setHangupDelay(minimumMillis);
            // Each new connection restarts the attempt counter, so the repeat limit counts from
            // zero for every session.
            CallActivity.this.callService.setAttemptCount(0);
            CallActivity.this.callService.setPhoneNumber(CallActivity.this.keyboardLayout.getEtNumber());
            CallActivity.this.callService.setSpeakerOn(CallActivity.this.speakerEnabled);
            // Silent mode is the inverse of the alarm switch.
            CallActivity.this.callService.setSilentMode(!CallActivity.this.alarmEnabled);
            CallActivity.this.callService.setListener(CallActivity.this);
            CallActivity.this.callService.startCall();
            Logger.e("onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service connection is lost unexpectedly, not on a
            // normal unbind. That is why unbindCallService also clears these fields itself.
            CallActivity.this.callService.setListener(null);
            CallActivity.this.callService = null;
            CallActivity.this.isBound = false;
            Logger.e("onServiceDisconnected()");
        }
    };

    /**
     * Handles drawer items by comparing the clicked item's text with the localized menu strings.
     * Any item that matches none of them returns early without being checked or closing the
     * drawer.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        private DrawerItemClickListener() {
        }

        private void selectItem(int position) {
            Intent intent;
            String item = (String) CallActivity.this.drawerList.getItemAtPosition(position);
            if (item.equals(CallActivity.this.getString(R.string.st_menu_buy_premium))) {
                intent = new Intent("android.intent.action.VIEW");
                // Opens the store page for this package name with the suffix ".noads" appended.
                intent.setData(Uri.parse("market://details?id=" + CallActivity.this.getPackageName() + ".noads"));
                CallActivity.this.startActivity(intent);
            } else if (item.equals(CallActivity.this.getString(R.string.st_menu_watch_ads))) {
                CallActivity.this.showRewardVideo();
            } else if (item.equals(CallActivity.this.getString(R.string.st_menu_review))) {
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=" + CallActivity.this.getPackageName()));
                CallActivity.this.startActivity(intent);
            } else if (item.equals(CallActivity.this.getString(R.string.st_menu_bug_report))) {
                String[] to = {CallActivity.this.getString(R.string.st_email_address)};
                String versionName = Prefs.getVersionName(CallActivity.this.getApplicationContext());
                String title = String.format(CallActivity.this.getString(R.string.st_email_bug_title), versionName);
                Prefs.sendEmail(CallActivity.this.getApplicationContext(), to, title, CallActivity.this.getString(R.string.st_email_bug_contents));
            } else if (item.equals(CallActivity.this.getString(R.string.st_menu_about))) {
                FragmentTransaction transaction = CallActivity.this.getSupportFragmentManager().beginTransaction();
                // The about screen is added on top of the whole drawer layout and put on the back
                // stack, so onBackPressed pops it before doing anything else.
                transaction.add(R.id.drawer_layout, new AboutFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (item.equals(CallActivity.this.getString(R.string.st_menu_guide))) {
                Intent intent2 = new Intent(CallActivity.this.getApplicationContext(), GuideActivity.class);
                // The extra tells GuideActivity it was opened from the menu, unlike the first-run
                // launch in onCreate.
                intent2.putExtra("onMenu", true);
                CallActivity.this.startActivity(intent2);
            } else {
                return;
            }
            CallActivity.this.drawerList.setItemChecked(position, true);
            CallActivity.this.drawerLayout.closeDrawers();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Unbinds first, then clears the listener and the fields by hand. A normal unbind does not
     * trigger onServiceDisconnected, so without these lines callService would stay set and isBound
     * would stay true.
     */
    private void unbindCallService(ServiceConnection serviceConnection) {
        unbindService(serviceConnection);
        this.callService.setListener(null);
        this.callService = null;
        this.isBound = false;
    }

    /**
     * INVISIBLE keeps each button's space in the layout.
     */
    private void updateStartStopButtons(boolean running) {
        if (running) {
            findView(R.id.ibtn_start).setVisibility(View.INVISIBLE);
            findView(R.id.ibtn_stop).setVisibility(View.VISIBLE);
            return;
        }
        findView(R.id.ibtn_start).setVisibility(View.VISIBLE);
        findView(R.id.ibtn_stop).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a RedialDialogFragment for the given code. Code 12 is the permission dialog: it is
     * made non-cancelable and marks permissionDialogShown. Codes 3 and 4 also play the default
     * notification sound and vibrate for one second, but only when the alarm switch is on.
     */
    private void showCustomAdDialog(int code) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        RedialDialogFragment dialogFragment = RedialDialogFragment.newInstance(code);
        if (code == 12) {
            dialogFragment.setCancelable(false);
            this.permissionDialogShown = true;
        }
        if (this.alarmEnabled && (code == 3 || code == 4)) {
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            ringtone.play();
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        }
        // The dialog is added as a fragment with a fixed tag instead of calling show(). Both ways
        // commit the same kind of transaction.
        fragmentManager.beginTransaction().add(dialogFragment, "custom_ad_dialog_fragment").commit();
    }

    private void initRewardAd() {
        // The daily reward counter resets to 0 whenever the stored last-use date differs from
        // today's yyyy-MM-dd string, and today's date is then stored.
        String format = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
        if (!Prefs.getLastUsingDate(getApplicationContext()).equals(format)) {
            Prefs.setTodayRewardedCount(getApplicationContext(), 0);
            Prefs.setLastUsingDate(getApplicationContext(), format);
        }
        // The listener is set before loadRewardAd so that onRewarded and onRewardedVideoAdClosed
        // reach this activity.
        this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        this.rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardAd();
    }

    /**
     * Creates a smart-size banner and starts loading it. It is not attached to any layout here;
     * attachBannerAd does that.
     */
    private void initBannerAd() {
        this.adView = new AdView(this);
        this.adView.setAdUnitId(getString(R.string.st_ad_banner_id));
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns true when every required permission is granted, or always below Android M. Otherwise
     * it starts a request with code 1 and returns false, and onRequestPermissionsResult receives
     * the outcome later. ANSWER_PHONE_CALLS is checked and requested only on Android P and newer.
     */
    private boolean checkPermissions() {
        this.permissionDenied = false;
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && (VERSION.SDK_INT < VERSION_CODES.P || checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED)) {
                Logger.v("Permission is granted");
                return true;
            }
            Logger.v("Permission is revoked");
            ActivityCompat.requestPermissions(this, VERSION.SDK_INT >= VERSION_CODES.P ? new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS} : new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS}, 1);
            return false;
        }
        Logger.d2("Under M OS, no need to grant permission");
        return true;
    }

    private void initViews() {
        // Every findView below depends on this layout being inflated first.
        setContentView(R.layout.drawer_view);
        this.keyboardLayout = (CustomKeyboardLayout) findView(R.id.fl_ckeyboard);
        this.keyboardLayout.setActivity(this);
        this.speakerEnabled = Prefs.isSpeakerEnabled(getApplicationContext());
        this.alarmEnabled = Prefs.isAlarmEnabled(getApplicationContext());
        this.keepCallEnabled = Prefs.isKeepCallEnabled(getApplicationContext());
        this.drawerLayout = (DrawerLayout) findView(R.id.drawer_layout);
        this.drawerList = (ListView) findView(R.id.left_drawer);
        // The drawer adapter gets the current service count, and onDrawerOpened refreshes that
        // value each time the drawer opens.
        this.drawerAdapter = new SettingsAdapter(this, R.layout.drawer_list_item, loadMenuItems(), Prefs.getServiceCount(getApplicationContext()), this);
        this.drawerList.setAdapter(this.drawerAdapter);
        this.drawerList.setOnItemClickListener(new DrawerItemClickListener());
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                CallActivity.this.drawerAdapter.setCurrentValue(Prefs.getServiceCount(CallActivity.this.getApplicationContext()));
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        this.drawerLayout.addDrawerListener(this.drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // ALT_FOCUSABLE_IM changes how the window handles the soft keyboard relative to focusable
        // views. This fits the dial pad's own custom keyboard.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        this.intervalSeekBar = (SeekBar) findView(R.id.sb_interval);
        this.repeatSeekBar = (SeekBar) findView(R.id.sb_repeat);
        this.minimumSeekBar = (SeekBar) findView(R.id.sb_minimum);
        this.intervalSpinner = (Spinner) findView(R.id.spin_interval);
        this.minimumSpinner = (Spinner) findView(R.id.spin_minimum);
        ArrayAdapter<CharSequence> createFromResource = ArrayAdapter.createFromResource(this, R.array.time_unit, android.R.layout.simple_spinner_item);
        createFromResource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.intervalSpinner.setAdapter(createFromResource);
        // Both spinners share one adapter built from the time_unit array. onServiceConnected
        // compares their selected text with st_minute to decide whether to scale by 60.
        this.minimumSpinner.setAdapter(createFromResource);
        this.intervalSpinner.setSelection(Prefs.getIntervalUnit(getApplicationContext()));
        this.minimumSpinner.setSelection(Prefs.getMinimumUnit(getApplicationContext()));
        findView(R.id.ibtn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.this.startCall();
            }
        });
        findView(R.id.ibtn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop button passes step 2. That is the only case in which onStepChanged
                // cancels the hangup when keep-call is on.
                CallActivity.this.onStepChanged(2);
            }
        });
        // Listeners are attached before the stored progress is restored, so restoring a changed
        // value already refreshes the labels.
        this.repeatSeekBar.setOnSeekBarChangeListener(this);
        this.minimumSeekBar.setOnSeekBarChangeListener(this);
        this.intervalSeekBar.setOnSeekBarChangeListener(this);
        this.intervalSpinner.setOnItemSelectedListener(this);
        this.minimumSpinner.setOnItemSelectedListener(this);
        this.repeatSeekBar.setProgress(Prefs.getRepeat(getApplicationContext()));
        this.minimumSeekBar.setProgress(Prefs.getMinimum(getApplicationContext()));
        this.intervalSeekBar.setProgress(Prefs.getInterval(getApplicationContext()));
        // Called explicitly because setProgress does not notify the listener when the value stays
        // the same.
        updateRepeatText();
        updateMinimumText();
        updateIntervalText();
    }

    private ArrayList<DrawerMenuItem> loadMenuItems() {
        ArrayList<DrawerMenuItem> arrayList = new ArrayList<>();
        Resources resources = getResources();
        resources.obtainTypedArray(R.array.menu_list_noads).recycle();
        // Each menu_list entry is a resource id of a nested typed array. Index 0 is the title
        // string, 1 the text string, 2 the icon, and 3 the switch code (default 0). Entries whose
        // id is 0 are logged and skipped.
        TypedArray menuList = resources.obtainTypedArray(R.array.menu_list);
        int length = menuList.length();
        for (int i = 0; i < length; i++) {
            int resourceId = menuList.getResourceId(i, 0);
            if (resourceId > 0) {
                TypedArray entry = resources.obtainTypedArray(resourceId);
                int titleRes = entry.getResourceId(0, 0);
                int textRes = entry.getResourceId(1, 0);
                Drawable drawable = entry.getDrawable(2);
                int switchCode = entry.getInteger(3, 0);
                arrayList.add(new DrawerMenuItem(drawable, getString(titleRes), getString(textRes), switchCode));
                // Each nested array is recycled inside the loop. The outer one is recycled after
                // all entries are read.
                entry.recycle();
            } else {
                Logger.e("menu_list is wrong");
            }
        }
        menuList.recycle();
        return arrayList;
    }

    private void loadRewardAd() {
        // Skips the request when an ad is already loaded. This lets the callback after an ad is
        // closed call it without reloading a ready ad.
        if (this.rewardedVideoAd != null && !this.rewardedVideoAd.isLoaded()) {
            this.rewardedVideoAd.loadAd(getString(R.string.st_ad_reward_id), new AdRequest.Builder().build());
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Logger.d2("fail to load ad : " + errorCode);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onItemChecked(int code, boolean isChecked) {
        // The switch codes come from integer resources, so they must match the codes stored in the
        // menu entries. A code that matches none of them is ignored.
        if (code == getResources().getInteger(R.integer.use_on_off_switch_speaker)) {
            this.speakerEnabled = isChecked;
        } else if (code == getResources().getInteger(R.integer.use_on_off_switch_alarm)) {
            this.alarmEnabled = isChecked;
        } else if (code == getResources().getInteger(R.integer.use_on_off_switch_keepcall)) {
            this.keepCallEnabled = isChecked;
        }
    }

    public void attachBannerAd(FrameLayout fl_ad_frame) {
        // The AdView can have only one parent. removeBannerAd detaches it from whatever parent
        // holds it.
        fl_ad_frame.addView(this.adView);
        fl_ad_frame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Each completed reward adds 30 to the stored service count and raises today's reward
        // counter by one.
        Prefs.addServiceCount(getApplicationContext(), 30);
        Toast.makeText(this, String.format(getString(R.string.st_menu_show_count), Prefs.getServiceCount(getApplicationContext())), Toast.LENGTH_LONG).show();
        Prefs.setTodayRewardedCount(getApplicationContext(), Prefs.getTodayRewardedCount(getApplicationContext()) + 1);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Starts loading the next rewarded ad as soon as the current one closes, so the menu item
        // can show it again.
        loadRewardAd();
    }

    @Override
    public void setTitle(String title) {
        // When the title equals the about-menu string, the home/up control is hidden. Any other
        // title shows it again.
        if (title.equals(getString(R.string.st_menu_about))) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            return;
        }
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Generic wrapper whose return type is inferred from the caller. The existing calls still cast
     * explicitly.
     */
    protected <T extends View> T findView(int id) {
        return super.findViewById(id);
    }

    @Override
    public void onStepChanged(int step) {
        Logger.d2("stopCallService called state : " + step);
        // Ignores every stop unless a session is running. This makes repeated stops, and the stop
        // from onDestroy, harmless.
        if (this.state != 0) {
            return;
        }
        updateStartStopButtons(false);
        if (this.isBound) {
            if (this.keepCallEnabled && this.callService != null && step == 2) {
                // With keep-call on, a manual stop cancels the pending hangup in the service
                // before unbinding.
                this.callService.cancelHangup();
            }
            unbindCallService(this.serviceConnection);
        } else {
            // The bind that startCall asked for has not connected yet: unbinding cancels it, so no
            // call starts after this stop.
            unbindService(this.serviceConnection);
        }
        // stopService stops the service only when no bindings remain, so unbinding comes first.
        Intent intent = new Intent("com.dortevia.autoredial.SERVICE_ACTION_STOP");
        intent.setClass(this, CallService.class);
        stopService(intent);
        // Records which step ended the session. Any value other than 0 lets startCall begin a new
        // session.
        this.state = step;
    }

    @Override
    public void onStepFinished(int current) {
        ((TextView) findView(R.id.tv_current_count)).setText(String.format(getString(R.string.st_current_repeat_times), current));
    }

    public void updateRepeatText() {
        // Progress 0 is bumped to 1. That setProgress fires onProgressChanged, which calls this
        // method again before the label is set here.
        if (this.repeatSeekBar.getProgress() == 0) {
            this.repeatSeekBar.setProgress(1);
        }
        ((TextView) findView(R.id.tv_repeat)).setText(String.format(getString(R.string.st_repeat_guide_normal), this.repeatSeekBar.getProgress()));
    }

    public void updateMinimumText() {
        if (this.minimumSeekBar.getProgress() == 0) {
            this.minimumSeekBar.setProgress(1);
        }
        ((TextView) findView(R.id.tv_minimum)).setText(String.format(getString(R.string.st_minimum_guide_normal), this.minimumSeekBar.getProgress(), this.minimumSpinner.getSelectedItem().toString()));
    }

    public void updateIntervalText() {
        if (this.intervalSeekBar.getProgress() == 0) {
            this.intervalSeekBar.setProgress(1);
        }
        ((TextView) findView(R.id.tv_interval)).setText(String.format(getString(R.string.st_interval_guide_normal), this.intervalSeekBar.getProgress(), this.intervalSpinner.getSelectedItem().toString()));
    }

    public void startCall() {
        // Start is ignored while a session already runs. An empty number, no remaining service
        // count, or airplane mode each stop the start with a message or dialog instead.
        if (this.state == 0) {
            return;
        }
        if (this.keyboardLayout.getEtNumber().equals("")) {
            Toast.makeText(getApplicationContext(), R.string.st_number_no_input, Toast.LENGTH_LONG).show();
        } else if (Prefs.getServiceCount(getApplicationContext()) <= 0) {
            showCustomAdDialog(4);
        } else if (Prefs.isAirplaneModeOn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.st_toast_airplane_mode, Toast.LENGTH_LONG).show();
        } else {
            Logger.d2("start CallService");
            // Saves all current UI values so initViews can restore them next time.
            Prefs.saveSettings(getApplicationContext(), this.repeatSeekBar.getProgress(), this.minimumSeekBar.getProgress(), this.intervalSeekBar.getProgress(), this.speakerEnabled, this.alarmEnabled, this.keepCallEnabled, this.intervalSpinner.getSelectedItemPosition(), this.minimumSpinner.getSelectedItemPosition());
            updateStartStopButtons(true);
            Logger.d2("isBind on start : " + this.isBound);
            if (!this.isBound) {
                Intent intent = new Intent("com.dortevia.autoredial.SERVICE_ACTION_FOREGROUND");
                intent.setClass(this, CallService.class);
                // From Android O the service must be started with startForegroundService.
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                // The bind is requested only when not bound. The call itself starts later, in
                // onServiceConnected.
                bindService(new Intent(this, CallService.class), this.serviceConnection, BIND_AUTO_CREATE);
            }
            // The session counts as running from the moment the bind is requested, even before it
            // connects.
            this.state = 0;
        }
    }

    public void resetDialogFlag() {
        this.permissionDialogShown = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            // Results for request code 99 go to the keyboard layout, which handles the contact
            // pick.
            this.keyboardLayout.handleContactResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops a fragment such as the about screen, then closes an open drawer.
        // Otherwise it shows a dialog instead of leaving: code 11 while a session runs, 10 when
        // none does.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            super.onBackPressed();
        } else if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawers();
        } else {
            showCustomAdDialog(this.state == 0 ? 11 : 10);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon in step with configuration changes; onPostCreate syncs it
        // at start.
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before initViews inflates the layout.
        setTheme(R.style.AppTheme);
        Config.debugEnabled = Prefs.isDebuggable(this);
        if (Prefs.isFirstRun(this)) {
            // A first run grants 50 service uses and opens the guide. onStart skips its permission
            // check while the app is still on its first run.
            Prefs.setServiceCount(this, 50);
            startActivity(new Intent(this, GuideActivity.class));
        }
        initViews();
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adframe_main);
        // The ads library is initialized before any banner, rewarded or interstitial ad is loaded.
        MobileAds.initialize(this, getString(R.string.st_ad_id));
        initBannerAd();
        initRewardAd();
        this.interstitialAdManager = InterstitialAdManager.getInstance();
        this.interstitialAdManager.loadInterstitial(getApplicationContext());
        this.bannerAd = new BannerAd();
        this.bannerAd.loadBanner(getApplicationContext(), frameLayout);
        // With no service uses left, the dialog for code 4 appears right at launch.
        if (Prefs.getServiceCount(getApplicationContext()) <= 0) {
            showCustomAdDialog(4);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d2("onDestroy");
        if (this.adView != null) {
            this.adView.destroy();
        }
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.destroy(this);
        }
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        // Stops a running session when the activity is destroyed, so the service is not left bound
        // to a dead activity.
        onStepChanged(1);
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner changes only relabel. The new unit reaches the service on the next connection
        // and Prefs on the next start.
        switch (parent.getId()) {
            case R.id.spin_interval:
                updateIntervalText();
                return;
            case R.id.spin_minimum:
                updateMinimumText();
                return;
            default:
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button before normal menu handling.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.d2("onPause");
        if (this.adView != null) {
            this.adView.pause();
        }
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.pause(this);
        }
        if (this.bannerAd != null) {
            this.bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's restored open or closed state.
        this.drawerToggle.syncState();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_interval:
                updateIntervalText();
                return;
            case R.id.sb_minimum:
                updateMinimumText();
                return;
            case R.id.sb_repeat:
                updateRepeatText();
                return;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        String permission = permissions[i];
                        int result = grantResults[i];
                        // Any of the four phone permissions that comes back denied sets the flag.
                        // Permissions that are granted never clear it here.
                        if ((permission.equals(Manifest.permission.CALL_PHONE) || permission.equals(Manifest.permission.READ_PHONE_STATE) || permission.equals(Manifest.permission.READ_CONTACTS) || permission.equals(Manifest.permission.ANSWER_PHONE_CALLS)) && result == PackageManager.PERMISSION_DENIED) {
                            this.permissionDenied = true;
                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        Logger.d2("onResume");
        super.onResume();
        // Shows the permission dialog only when a denial was recorded and the dialog is not
        // already showing.
        if (!this.permissionDialogShown && this.permissionDenied) {
            showCustomAdDialog(12);
        }
        if (this.adView != null) {
            this.adView.resume();
        }
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.resume(this);
        }
        if (this.bannerAd != null) {
            this.bannerAd.resume();
        }
    }

    @Override
    protected void onStart() {
        Logger.d2("onStart");
        super.onStart();
        if (!Prefs.isFirstRun(this)) {
            // Skips the check while the permission dialog is up. A failed check stops any running
            // session, through step 1.
            if (!this.permissionDialogShown && !checkPermissions()) {
                onStepChanged(1);
            }
            // A stored 3 or 4 is shown as a dialog once, then the marker is reset to 1 so it does
            // not repeat.
            if (this.state == 4 || this.state == 3) {
                showCustomAdDialog(this.state);
                this.state = 1;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void showRewardVideo() {
        // If no ad is ready, the user sees a message. A service count of exactly 0 is still topped
        // up by 30 in that case.
        if (this.rewardedVideoAd == null || !this.rewardedVideoAd.isLoaded()) {
            Toast.makeText(this, getString(R.string.st_reward_video_not_loaded), Toast.LENGTH_LONG).show();
            if (Prefs.getServiceCount(getApplicationContext()) == 0) {
                Prefs.addServiceCount(getApplicationContext(), 30);
            }
        } else if (Prefs.getTodayRewardedCount(getApplicationContext()) > 10) {
            Toast.makeText(getApplicationContext(), getString(R.string.st_reward_video_count_over), Toast.LENGTH_LONG).show();
        } else {
            this.rewardedVideoAd.show();
        }
    }

    public void showInterstitialAd() {
        InterstitialAdManager.showInterstitialAd(getApplicationContext());
    }

    public void removeBannerAd() {
        // Removes the AdView only when it is attached, since getParent is null otherwise.
        if (this.adView != null && this.adView.getParent() != null) {
            Logger.d2("remove VIew");
            ((ViewGroup) this.adView.getParent()).removeView(this.adView);
        }
    }

    /**
     * Creates a new AdView after detaching the old one. The new view is not attached until
     * attachBannerAd is called again.
     */
    public void reloadBannerAd() {
        removeBannerAd();
        initBannerAd();
    }
}
