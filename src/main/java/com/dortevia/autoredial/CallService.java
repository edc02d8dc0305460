/*
 * Places a phone call to a set number, hangs it up after a delay and redials until an attempt
 * limit or a stored count runs out. The owner binds through LocalBinder, fills in number, delays
 * and limits with the setters, then calls startCall, which dials with ACTION_CALL and marks the
 * call pending. CallStateListener, registered in onCreate, turns the OFFHOOK that follows into an
 * active call and schedules hangupRunnable, which ends the call through TelecomManager or
 * reflective fallbacks. The IDLE after that either reports a stop step to the listener or
 * schedules redialRunnable, which calls startCall again and closes the loop.
 */
package com.dortevia.autoredial;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Objects;

/**
 * Bound in-process through LocalBinder; the owner sets the fields below through the setters, then
 * calls startCall to begin a cycle of dialing, timed hangup and redial.
 */
public class CallService extends Service {

    /**
     * Returned from every onBind, so each bound client reaches this same instance through
     * getService.
     */
    private IBinder binder = new LocalBinder();
    private RedialListener listener;
    private String phoneNumber;

    /**
     * Compared in the IDLE branch against attemptCount; left at the default 0, the first IDLE
     * after any call ends the cycle with step 3.
     */
    private int maxAttempts = 0;
    /**
     * Milliseconds from OFFHOOK to hangup; startCall returns without dialing while this is 0 or
     * negative.
     */
    private int hangupDelay = 0;
    /**
     * Milliseconds from IDLE to the next startCall; 0 redials at once, a negative value makes
     * startCall return.
     */
    private int redialDelay = 0;
    /**
     * Incremented once per dial in startCall and only otherwise changed by setAttemptCount, so the
     * owner must reset it to restart counting.
     */
    private int attemptCount = 0;
    /**
     * When true, OFFHOOK switches to MODE_IN_CALL with the speaker on and IDLE restores
     * MODE_NORMAL.
     */
    private boolean speakerOn = false;
    private boolean silentMode = false;

    /**
     * callPending is set only by startCall, and callActive only on the OFFHOOK that follows, so
     * state changes from calls this service did not place are ignored.
     */
    private boolean callPending = false;
    private boolean callActive = false;

    private CallStateListener callStateListener;
    /**
     * Kept so unregisterCallStateListener can call listen with LISTEN_NONE on the same instance
     * that registered the listener.
     */
    private TelephonyManager telephonyManager;

    /**
     * Created without a Looper argument, so it posts to the thread constructing the service, the
     * main thread for a Service; onDestroy clears and nulls it.
     */
    private Handler redialHandler = new Handler();
    /**
     * Posted from the IDLE branch; exceptions from startCall are logged here so they do not escape
     * the handler.
     */
    private Runnable redialRunnable = new Runnable() {
        public void run() {
            try {
                startCall();
            } catch (Exception e) {
                Logger.e(Log.getStackTraceString(e));
            }
        }
    };

    private Handler hangupHandler = new Handler();
    /**
     * Posted on OFFHOOK after hangupDelay; uses the application context to look up the call-ending
     * services.
     */
    private Runnable hangupRunnable = new Runnable() {
        public void run() {
            try {
                endCall(getApplicationContext());
            } catch (Exception e) {
                Logger.e(Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Tries up to three routes in turn: TelecomManager.endCall, then getITelephony on
     * TelephonyManager, then an ITelephony built from the ServiceManager binder; failures of the
     * last route are only logged.
     */
    private void endCall(Context context) {
        Log.d("CallService", "declinePhone");

        try {
            Log.d("CallService", "CURRENT : " + Build.VERSION.SDK_INT);
            Log.d("CallService", "POS : " + Build.VERSION_CODES.P);
            boolean success = false;
            // TelecomManager.endCall needs API 28 and the ANSWER_PHONE_CALLS permission; without
            // either, or when it returns false, success stays false and the reflective route runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (checkSelfPermission(android.Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    TelecomManager tm = (TelecomManager) context.getSystemService(TELECOM_SERVICE);
                    success = tm.endCall();
                    Log.d("CallService", "success : " + success);
                }
            }

            if (!success) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

                try {
                    // getDeclaredMethod on the runtime class plus setAccessible lets the call go
                    // ahead even if getITelephony is not public.
                    Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    Object iTelephony = m.invoke(tm);

                    // Get the endCall method from ITelephony
                    Method endCall = Class.forName(iTelephony.getClass().getName()).getDeclaredMethod("endCall");

                    // Invoke endCall on the iTelephony object
                    endCall.setAccessible(true);
                    endCall.invoke(iTelephony);
                } catch (Exception e) {
                    // Any failure of the first reflective route lands here; an exception thrown
                    // inside this catch is caught only by the outer catch, which logs it.
                    e.printStackTrace();
                    Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                    Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                    Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                    // The first nested class of ITelephony is used for its asInterface(IBinder)
                    // method, which wraps the telephony binder found below.
                    Class<?> telephonyStubClass = telephonyClass.getClasses()[0];
                    Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
                    Method getITelephonyMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
                    Method getServiceMethodMaxVer7 = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
                    String serviceName = TELEPHONY_SERVICE;
                    // A fresh Binder is passed to ServiceManagerNative.asInterface to get an
                    // object on which getService is invoked with TELEPHONY_SERVICE.
                    Binder tmpBinder = new Binder();
                    tmpBinder.attachInterface(null, "fake");
                    Object serviceManagerObject = getServiceMethodMaxVer7.invoke(null, tmpBinder);
                    IBinder retbinder = (IBinder) getServiceMethod.invoke(serviceManagerObject, serviceName);
                    Object telephonyObject = getITelephonyMethod.invoke(null, retbinder);
                    Method endCallMethod = telephonyClass.getMethod("endCall");
                    endCallMethod.invoke(telephonyObject);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("CallService", "msg cant dissconect call....");
        }
    }

    /**
     * Uses id 999, the same id startForeground uses, so each attempt updates the foreground
     * notification instead of adding another.
     */
    private void showNotification(String title, String message) {
        Notification notification = buildNotification(title, message);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Objects.requireNonNull(notificationManager).notify(999, notification);
    }

    /**
     * Tapping the notification sends SERVICE_ACTION_STOP back to this service, which
     * onStartCommand turns into step 2 and stopSelf; FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with request code 0.
     */
    private Notification buildNotification(String title, String message) {
        Intent intent = new Intent(this, CallService.class);
        intent.setAction("com.dortevia.autoredial.SERVICE_ACTION_STOP");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The second setStyle replaces the first, so the expanded text shows st_noti_content
        // rather than message.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.st_noti_content)))
                .setOngoing(true)
                .setOnlyAlertOnce(true);


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chanelid = "CHANNEL_DEFAULT";
            builder.setChannelId(chanelid);
            NotificationChannel channel = new NotificationChannel(
                    chanelid,
                    "dialerrr notificatoin",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.enableLights(false);
            channel.enableVibration(
                    false
            );

            channel.setSound(null, null);
            channel.setShowBadge(false);
            // Runs on every build; creating a channel whose id already exists does not reset
            // settings the user has changed.
            notificationManager.createNotificationChannels(Collections.singletonList(channel));
        }

        return builder.build();
    }


    /**
     * The null check stops a second listener from being added; onCreate is the only caller.
     */
    private void registerCallStateListener() {
        if (callStateListener != null) {
            return;
        }

        Logger.d2("register receiver");
        callStateListener = new CallStateListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterCallStateListener() {
        Logger.d2("unregister receiver");
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Lets the owner drop a scheduled hangup; the null check covers calls after onDestroy has
     * cleared the handler.
     */
    public void cancelHangup() {
        if (hangupHandler != null) {
            hangupHandler.removeCallbacks(hangupRunnable);
        }
    }

    // Setters

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setHangupDelay(int hangupDelay) {
        this.hangupDelay = hangupDelay;
    }

    public void setListener(RedialListener listener) {
        this.listener = listener;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRedialDelay(int redialDelay) {
        this.redialDelay = redialDelay;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    /**
     * One attempt per call: checks settings and CALL_PHONE, lowers the stored service count,
     * counts the attempt, updates the notification, then dials.
     */
    public void startCall() {
        Logger.d2("startCall() called (" + hangupDelay + " / " + maxAttempts + " / " + redialDelay + " / " + phoneNumber + " / " + attemptCount + ")");

        // Bad settings return silently, before any count changes or step is reported.
        if (hangupDelay <= 0 || redialDelay < 0 || phoneNumber == null || "".equals(phoneNumber)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    // Missing CALL_PHONE on API 23+ reports step 5 and returns before any count
                    // changes.
                    listener.onStepChanged(5);
                }
                return;
            }
        }

        // Lowered once per dial and read again on IDLE: starting at 3 with a higher maxAttempts,
        // three dials leave it at 0 and the next IDLE reports step 4 instead of redialing.
        Prefs.setServiceCount(getApplicationContext(), Prefs.getServiceCount(getApplicationContext()) - 1);

        // Counted with or without a listener: starting from 0, the first call reports 1. With
        // maxAttempts 3, the third call leaves attemptCount at 3 and the next IDLE stops.
        attemptCount++;
        if (listener != null) {
            listener.onStepFinished(attemptCount);
        }

        showNotification(
                String.format(getString(R.string.st_noti_title), attemptCount, maxAttempts),
                getString(R.string.st_noti_content)
        );
        // Set just before dialing so the following OFFHOOK is taken as this service's call.
        callPending = true;
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uri.encode escapes characters such as '#' that would otherwise end the tel: URI early.
        intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
        startActivity(intent);
    }

    // System Overrides

    @Override
    public IBinder onBind(Intent intent) {
        Logger.e("onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.e("onCreate()");
        registerCallStateListener();
    }

    @Override
    public void onDestroy() {
        Logger.e("onDestroy()");
        // Callbacks are removed before the handlers are nulled, so no pending dial or hangup runs
        // after destruction.
        stopForeground(true);
        redialHandler.removeCallbacks(redialRunnable);
        redialHandler = null;
        hangupHandler.removeCallbacks(hangupRunnable);
        hangupHandler = null;
        unregisterCallStateListener();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Logger.d2("onStartCommand called : " + intent.getAction());
            if ("com.dortevia.autoredial.SERVICE_ACTION_FOREGROUND".equals(intent.getAction())) {
                // Shows the current attempt and limit, the same text showNotification later
                // updates under id 999.
                startForeground(999, buildNotification(
                        String.format(getString(R.string.st_noti_title), attemptCount, maxAttempts),
                        getString(R.string.st_noti_content)));
                return START_STICKY;
            }

            if ("com.dortevia.autoredial.SERVICE_ACTION_STOP".equals(intent.getAction())) {
                if (listener != null) {
                    listener.onStepChanged(2);
                }
                this.stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.e("onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Gives in-process clients direct access to the service so they can call the setters and
     * startCall.
     */
    class LocalBinder extends Binder {
        CallService getService() {
            return CallService.this;
        }
    }

    /**
     * Pairs callPending with callActive so IDLE only redials after an OFFHOOK that followed
     * startCall.
     */
    public class CallStateListener extends PhoneStateListener {
        Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // An IDLE without a preceding active call, such as the state reported at
                    // registration, does nothing.
                    if (callActive) {
                        callActive = false;

                        if (speakerOn) {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                            }
                        }


                        // The limit is checked before the stored count, so when both run out at
                        // once step 3 is reported, not step 4.
                        if (attemptCount >= maxAttempts) {
                            if (listener != null) {
                                listener.onStepChanged(3);
                            }
                            return;
                        }
                        int serviceCount = Prefs.getServiceCount(getApplicationContext());
                        if (serviceCount == 0) {
                            if (listener != null) {
                                listener.onStepChanged(4);
                            }
                            return;
                        }
                        // Removing first keeps at most one redial pending.
                        redialHandler.removeCallbacks(redialRunnable);
                        redialHandler.postDelayed(redialRunnable, redialDelay);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (callPending) {
                        callPending = false;
                        callActive = true;

                        // The hangup timer starts at OFFHOOK, so hangupDelay counts from when the
                        // line opens, not from dialing.
                        hangupHandler.removeCallbacks(hangupRunnable);
                        hangupHandler.postDelayed(hangupRunnable, hangupDelay);
                        try {
                            Thread.sleep(500); // Give the speaker a little time to come on
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                        // Speaker settings are applied after the pause, and only for calls this
                        // service placed.
                        if (speakerOn) {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                audioManager.setMode(AudioManager.MODE_IN_CALL);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                    }
                    break;
                default:
            }
        }
    }
}
