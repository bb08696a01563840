/*
 * Hooks the phone process on KitKat ("com.android.phone") or the telecom service on Lollipop and
 * later ("com.android.server.telecom") through Xposed to add call features. These are: answering a
 * ringing call from the proximity sensor, switching earpiece and speaker by proximity, a
 * per-contact ringer volume that is saved and later restored, a rising ringtone volume, and
 * overrides for call-recording sampling rate and bitrate. handleLoadPackage first reads
 * preferences into static fields and then installs hooks. The constructor or onCreate hooks
 * capture the context, sensor manager, call manager and handler that the other hooks and the
 * shared proximity listener rely on. Call-state hooks register and unregister that listener and
 * set mCallState, mRingingCall and mCallTime, which the listener reads on each reading, while
 * settingsReceiver rewrites the same static flags at runtime.
 */
package software.fensario.xmiui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.callStaticMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.getAdditionalInstanceField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

/**
 * Every member is static, so all hooks installed in one process share a single set of call, sensor
 * and volume state.
 */
public class ModTelecom {

    /**
     * The two process package names that handleLoadPackage branches on.
     */
    public static final List<String> telecomPackages = new ArrayList<String>(
            Arrays.asList("com.android.server.telecom", "com.android.phone"));

    private static PowerManager mPowerManager;
    private static SensorManager mSensorManager;
    private static Sensor mProximitySensor;
    /**
     * Set to the smaller of the sensor's maximum range and 5.0, and used as the exclusive upper
     * bound of a "near" reading.
     */
    private static float maxProximityDistance;
    /**
     * The last near/far result seen by the listener; it is reset to false each time the listener
     * is registered, so only transitions are acted on.
     */
    private static boolean mProximityLastPositive = false;
    private static boolean callAnswerByProximity = false;
    private static boolean audioRouteByProximity = false;
    private static boolean silenceRingerTurnsOffSensor = false;
    /**
     * Set by the ringer-silence hooks when silenceRingerTurnsOffSensor is on, and cleared when the
     * sensor is registered for a new ringing call; while set, a near reading releases the sensor
     * instead of answering.
     */
    private static boolean isRingerWasMuted = false;
    private static boolean risingRingerVolume = false;
    private static boolean customRingerVolume = false;
    private static boolean contactVolumeApplied = false;
    /**
     * Minimum milliseconds between mCallTime and a near reading that may answer the call.
     */
    private static int mProximitySensorDelay = 500;
    /**
     * Milliseconds between ramp steps, derived as risingRingerVolumeTime * 1000 / 20.
     */
    static int mIncreaseVolumeDelay;
    /**
     * Created by the onCreate or constructor hook on that hook's thread; it both schedules the
     * ramp steps and is cleared to stop them.
     */
    static RingerHandler mHandler;
    /**
     * The ringtone's player while a ramp is running; the play hook starts no new ramp while this
     * is non-null.
     */
    static MediaPlayer mLocalPlayer;
    /**
     * Current ramp volume, from 0 upward in steps of 0.05.
     */
    static float mVolume;
    /**
     * Uptime in milliseconds when the sensor was registered for a ringing call; the answer delay
     * is measured from here.
     */
    private static long mCallTime;
    /**
     * The listener treats 4 as ringing; the KitKat hook maps its own state 3 to 4, while the
     * Lollipop hook stores the raw state.
     */
    private static int mCallState;
    /**
     * Recording overrides; 0 or less means the recorder keeps the value it was given.
     */
    private static int callRecordSamplingRate;
    private static int callRecordBitrate;
    /**
     * Seconds the whole ramp should take; the step delay derives from it.
     */
    private static int risingRingerVolumeTime;
    // call states passed to CallsManager.getNumCallsWithState()
    private static int[] actCallStates = {1, 3, 5};
    /**
     * The telecom service context taken from CallsManager.mContext; setAudioRoute uses it when no
     * phone context is set.
     */
    private static Context mContext = null;
    /**
     * Captured by the CallsManager constructor hook and used to answer calls and set the audio
     * route on Lollipop and later.
     */
    private static Object mCallsManager;
    /**
     * Tracks whether mProximityListener is registered, so no path registers it twice and
     * unregister paths know whether there is anything to release.
     */
    private static boolean mSensorRegistered;
    /**
     * The PhoneGlobals instance captured after its onCreate on KitKat.
     */
    private static Context mPhoneContext;
    /**
     * PhoneGlobals' audioRouter field; the KitKat route switch calls its setAudioMode.
     */
    private static Object mAudioRouter;
    private static Class <?> phoneUtilsClass;
    private static Class <?> phoneGlobalsClass;
    /**
     * -1 means no ringer volume is saved; 0 or more is the ring-stream volume to restore after a
     * contact volume was applied. While it holds a value, no other call can overwrite the backup.
     */
    private static int savedCallVolume = -1;

    /**
     * Message 0 runs one ramp step and schedules the next; message 1 ends the ramp and restores
     * full volume.
     */
    private static class RingerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Continue looping
                    sendEmptyMessageDelayed(0, mIncreaseVolumeDelay);
                    raiseRingVolume();
                    break;
                case 1:
                    stopRingVolumeRamp();
                    break;
            }
        }
    }

    /**
     * Adds 0.05 per step while the volume is below 0.99, so starting from 0 it reaches about 1.0
     * after 20 steps; at 750 ms per step that is 15 s, matching the /20 in the delay formula. Once
     * the volume is at or above 0.99, or if setVolume throws, it removes every pending message,
     * ending the loop.
     */
    private static void raiseRingVolume() {
        if (mVolume < .99f) {
            mVolume += 0.05f;
            if (mLocalPlayer != null) {
                try {
                    mLocalPlayer.setVolume(mVolume, mVolume);
                } catch (Throwable t) {
                    if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
                }
            }
        } else if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels pending ramp steps, puts the player back to full volume and clears mLocalPlayer so
     * the next play can start a new ramp. If setVolume throws, the exception is swallowed before
     * mLocalPlayer is cleared.
     */
    private static void stopRingVolumeRamp() {
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if (mLocalPlayer != null) {
            try {
                mLocalPlayer.setVolume(1, 1);
                mLocalPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /* PROXIMITY SENSOR & ANSWER SECTION */

    private static Object mRingingCall;
    /**
     * The one listener used for both features: it answers a ringing call and/or switches the audio
     * route, depending on the flags and mCallState at the time of each reading.
     */
    private static final SensorEventListener mProximityListener =
            new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    XposedBridge.log("xMIUI: -> ModTelecom->mProximitySensorListener->onSensorChanged() *************************");

                    long time = SystemClock.uptimeMillis();
                    float distance = event.values[0];
                    // A reading counts as near when it lies in [0, maxProximityDistance). For
                    // example, with a threshold of 5.0, a reading of 0.0 is near and 5.0 is far.
                    boolean positive = (distance >= 0.0f) && (distance < maxProximityDistance);

                    XposedBridge.log("  positive = " + positive);
                    XposedBridge.log("  prev_positive = " + mProximityLastPositive);
                    // Repeated results are dropped so each near/far change acts once. Because
                    // registration resets the flag to false, a first far reading is ignored and a
                    // first near reading always goes on.
                    if (mProximityLastPositive == positive) {
                        XposedBridge.log("  same state... skip it.");
                        XposedBridge.log("\n");
                        return;
                    } else {
                        mProximityLastPositive = positive;
                    }
                    XposedBridge.log("  time = " + time);
                    XposedBridge.log("  distance = " + distance);
                    XposedBridge.log("  mProximitySensorDelay = " + mProximitySensorDelay);
                    XposedBridge.log("  positive = " + mProximityLastPositive);
                    // Time since the sensor was registered for the ringing call, compared with
                    // mProximitySensorDelay below.
                    long elapsed = time - mCallTime;
                    XposedBridge.log("  delta = " + elapsed);
                    XposedBridge.log("  isRingerWasMuted = " + isRingerWasMuted);

                    if (mProximityLastPositive) {
                        // After the ringer was silenced, a near reading releases the sensor rather
                        // than answering, unless audio routing still needs it.
                        if (isRingerWasMuted && !audioRouteByProximity) {
                            mSensorManager.unregisterListener(mProximityListener);
                            mSensorRegistered = false;
                            XposedBridge.log("  mSensorManager.unregisterListener() ***********");
                            XposedBridge.log("\n");
                            return;
                        }
                        // state 4: ringing
                        if (callAnswerByProximity && !isRingerWasMuted && mCallState == 4 &&
                                elapsed >= mProximitySensorDelay ) {
                            // Answering needs the delay to have passed. For example, with 500 ms,
                            // a near reading at 300 ms is ignored but still stored as the last
                            // state, so the phone must read far and then near again to answer.
                            XposedBridge.log("  Answering call...");
                            if (mRingingCall != null) {
                                XposedBridge.log("  ACTION_ANSWER_CALL");
                                try {
                                    // Lollipop and later answer through CallsManager.answerCall
                                    // with the stored call; clearing mRingingCall afterwards keeps
                                    // the same call from being answered twice.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mRingingCall != null) {
                                        callMethod(mCallsManager, "answerCall", mRingingCall, 0);
                                        mRingingCall = null;
                                    } else if (phoneUtilsClass != null) {
                                        try {
                                            callStaticMethod(phoneUtilsClass, "internalAnswerCall");
                                        } catch (Throwable ex1) {
                                            try {
                                                callStaticMethod(phoneUtilsClass, "answerCall", mRingingCall, 15);
                                            } catch (Throwable ex2) {
                                                try {
                                                    // third try
                                                    Object mPhone = callStaticMethod(phoneGlobalsClass, "getInstance");
                                                    // This attempt looks up the first active ringing
                                                    // call through the PhoneGlobals singleton's mCM
                                                    // field instead of passing mRingingCall.
                                                    Object mCM = getObjectField(mPhone, "mCM");
                                                    Object mCall = callMethod(mCM, "getFirstActiveRingingCall");

                                                    callStaticMethod(phoneUtilsClass, "answerCall", mCall, 15);
                                                } catch (Throwable mt3) {
                                                    XposedBridge.log(ex1);
                                                    XposedBridge.log("\n");
                                                    XposedBridge.log(ex2);
                                                    XposedBridge.log("\n");
                                                    XposedBridge.log(mt3);
                                                    XposedBridge.log("\n");
                                                }
                                            }
                                        }
                                        // Cleared whether or not any of the attempts succeeded.
                                        mRingingCall = null;
                                    }
                                } catch (Throwable ex0) {
                                    XposedBridge.log(ex0);
                                }
                                // With audio routing on, the sensor stays registered so the same
                                // listener can keep switching routes during the call.
                                if (!audioRouteByProximity) {
                                    mSensorManager.unregisterListener(mProximityListener);
                                    mSensorRegistered = false;
                                    XposedBridge.log("  mSensorManager.unregisterListener() ***********");
                                }
                                XposedBridge.log("\n");
                            }
                        }
                        // Routing acts only when mCallState is not 4. Near selects route 5 and far
                        // selects route 8, so holding the phone to the ear after answering
                        // switches to the earpiece.
                        if (audioRouteByProximity && mCallState != 4) {
                            XposedBridge.log("  ACTION_TURN_ON_EARPIECE");
                            setAudioRoute(5);
                        }
                    } else {
                        if (audioRouteByProximity && mCallState != 4) {
                            XposedBridge.log("  ACTION_TURN_ON_SPEAKER");
                            setAudioRoute(8);
                        }
                    }
                    XposedBridge.log("\n");
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };

    // route 5: earpiece, route 8: speaker
    static void setAudioRoute(int route) {
        // The KitKat phone context is preferred over the telecom context; if neither is set, the
        // method does nothing.
        AudioManager audioManager = null;
        if (mPhoneContext != null) audioManager = (AudioManager) mPhoneContext.getSystemService(Context.AUDIO_SERVICE);
        else if (mContext != null) audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // When a wired headset or Bluetooth A2DP is on, the route is left unchanged, so
            // proximity changes do not move audio off the headset.
            boolean headsetOn = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
            if (!headsetOn) {
                if (route == 5)
                    XposedBridge.log("  ACTION_TURN_ON_EARPIECE");
                else if (route == 8)
                    XposedBridge.log("  ACTION_TURN_ON_SPEAKER");
                // Lollipop and later route through CallsManager.setAudioRoute; otherwise the same
                // route number goes to the audioRouter's setAudioMode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mCallsManager != null) {
                    callMethod(mCallsManager, "setAudioRoute", route);
                } else if (mAudioRouter != null) {
                    callMethod(mAudioRouter, "setAudioMode", route);
                }
            } else {
                XposedBridge.log("  ACTION_NONE");
            }
        }
    }

    /**
     * Only reloads preferences; no resources are replaced.
     */
    protected static void initPackageResources(final xMIUI.ModPreferences mPrefs, final XC_InitPackageResources.InitPackageResourcesParam resparam) {
        mPrefs.reloadPrefs();
    }

    /**
     * Reads every preference into the static fields first, then installs hooks for whichever
     * pairing matches: KitKat with com.android.phone, or Lollipop and later with the telecom
     * service. Any other pairing installs no hooks. Values read here can later be overwritten by
     * settingsReceiver.
     */
    protected static void handleLoadPackage(final xMIUI.ModPreferences mPrefs, final XC_LoadPackage.LoadPackageParam lpparam) {

        XposedBridge.log("xMIUI: ModTelecom->init()");

        mPrefs.reloadPrefs();

        callAnswerByProximity = mPrefs.getBoolean("pref_cat_contacts_call_answer_by_proximity_sensor", false);
        mProximitySensorDelay = mPrefs.getInt("pref_cat_contacts_call_answer_by_proximity_sensor_delay", 500);
        audioRouteByProximity = mPrefs.getBoolean("pref_cat_contacts_audio_route_by_proximity_sensor", false);
        silenceRingerTurnsOffSensor = mPrefs.getBoolean("pref_cat_contacts_turn_off_proximity_sensor_by_silence_ringer", false);
        risingRingerVolume = mPrefs.getBoolean("pref_cat_contacts_rising_ringer_volume", false);
        risingRingerVolumeTime = mPrefs.getInt("pref_cat_contacts_rising_ringer_volume_time", 15);
        // For example, 15 s gives 15000 / 20 = 750 ms per step, and 20 steps of 0.05 bring the
        // volume from 0 to about 1.0.
        mIncreaseVolumeDelay = risingRingerVolumeTime * 1000 / 20;
        // Publishes whether the ramp is on and its step delay as system properties;
        // settingsReceiver republishes them when either changes.
        MiuiUtils.setSystemProperty("sys.isrrv", Boolean.toString(risingRingerVolume));
        MiuiUtils.setSystemProperty("sys.ivd", Integer.toString(mIncreaseVolumeDelay));
        customRingerVolume = mPrefs.getBoolean("pref_cat_contacts_enable_custom_ringer_volume", false);
        // These preferences are stored as strings, and Integer.valueOf throws on text that is not
        // a number; 0 leaves the recorder values unchanged.
        callRecordSamplingRate = Integer.valueOf(mPrefs.getString("pref_cat_contacts_call_record_sampling_rate", "0"));
        callRecordBitrate = Integer.valueOf(mPrefs.getString("pref_cat_contacts_call_record_bitrate", "0"));

        XposedBridge.log("  call answer by proximity sensor = " + callAnswerByProximity);
        XposedBridge.log("  call answer by proximity sensor delay = " + mProximitySensorDelay);
        XposedBridge.log("  audio route by proximity sensor = " + audioRouteByProximity);
        XposedBridge.log("  turn off proximity sensor when ringer muted = " + silenceRingerTurnsOffSensor);
        XposedBridge.log("  rising ringer volume = " + risingRingerVolume);
        XposedBridge.log("  rising ringer volume time = " + risingRingerVolumeTime);
        XposedBridge.log("  mIncreaseVolumeDelay = " + mIncreaseVolumeDelay);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (lpparam.packageName.equals("com.android.phone"))) {
            XposedBridge.log("  call record sampling rate = " + callRecordSamplingRate);
            XposedBridge.log("  call record bitrate = " + callRecordBitrate);

            // findClass throws if a class cannot be resolved, which would stop the rest of the
            // KitKat hook setup here.
            phoneGlobalsClass = findClass("com.android.phone.PhoneGlobals", lpparam.classLoader);
            phoneUtilsClass = findClass("com.android.phone.PhoneUtils", lpparam.classLoader);
            final Class<?> callModelerClass = findClass("com.android.phone.CallModeler", lpparam.classLoader);
            final Class<?> callClass = findClass("com.android.services.telephony.common.Call", lpparam.classLoader);
            final Class<?> connectionClass = findClass("com.android.internal.telephony.Connection", lpparam.classLoader);

            // After PhoneGlobals.onCreate, captures the phone context and sets up the settings
            // receiver, audio router, sensor objects and handler used by the other KitKat hooks.
            // Any exception is logged and leaves the remaining fields unset.
            findAndHookMethod(phoneGlobalsClass, "onCreate", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        mPhoneContext = (Context) param.thisObject;
                        // register settings listener
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");
                        // Only senders holding ModConstants.applyPermission can deliver the
                        // settings broadcast.
                        mPhoneContext.registerReceiver(settingsReceiver, filter, ModConstants.applyPermission, null);
                        mAudioRouter = getObjectField(param.thisObject, "audioRouter");
                        // proximity sensor
                        mPowerManager = (PowerManager) mPhoneContext.getSystemService(Context.POWER_SERVICE);
                        mSensorManager = (SensorManager) mPhoneContext.getSystemService(Context.SENSOR_SERVICE);
                        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                        // Caps the near threshold at 5.0: a sensor with range 8.0 gives 5.0, while
                        // one with range 1.0 keeps 1.0.
                        maxProximityDistance = Math.min(mProximitySensor.getMaximumRange(), 5.0f);
                        // audio
                        mHandler = new RingerHandler();
                    } catch (Throwable t) {
                        XposedBridge.log(t);
                    }
                }
            });

            // Reads the call's new state and stores 4 in mCallState when it is 3, or 0 otherwise.
            // The listener then handles any state other than 3 as not ringing.
            findAndHookMethod(callModelerClass, "setNewState", callClass, int.class, connectionClass, new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    if (!callAnswerByProximity && !audioRouteByProximity) return;
                    final int state = (Integer) callMethod(param.args[0], "getState");
                    // 4 marks a ringing call for the proximity listener
                    if (state == 3) {
                        mCallState = 4;
                    } else {
                        mCallState = 0;
                    }
                    // Any state other than 3 releases the sensor, unless audio routing still uses
                    // it.
                    if (mSensorRegistered && !audioRouteByProximity && state != 3) {
                        mSensorManager.unregisterListener(mProximityListener);
                        mSensorRegistered = false;
                    }
                    // On state 2, the last near/far flag picks the starting route: far gives
                    // speaker (8), near gives earpiece (5).
                    if (audioRouteByProximity && state == 2) {
                        if (!mProximityLastPositive) {
                            XposedBridge.log("  ACTION_TURN_ON_SPEAKER");
                            setAudioRoute(8);
                        } else {
                            XposedBridge.log("  ACTION_TURN_ON_EARPIECE");
                            setAudioRoute(5);
                        }
                    }
                }
            });

            findAndHookMethod(callModelerClass, "onNewRingingConnection", connectionClass, int.class, new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // getResult in an after-hook is the call object the original method returned.
                    Object call = param.getResult();

                    // Notify receivers of the new incoming call.
                    mPhoneContext.sendBroadcast(new Intent("software.fensario.xmiui.NEW_INCOMING_CALL"));

                    // A contact volume is applied only when no backup is held, so a second ringing
                    // call cannot replace the first saved volume.
                    if (customRingerVolume && savedCallVolume == -1) {
                        contactVolumeApplied = false;
                        try {
                            Object callerInfo = callStaticMethod(phoneUtilsClass, "getCallerInfoFromConnection", param.args[0]);
                            // The lookup key is read from an additional instance field named
                            // "lookup" on the caller info; if it is empty, the volume is not
                            // changed.
                            String lookupKey = (String) getAdditionalInstanceField(callerInfo, "lookup");
                            if (!TextUtils.isEmpty(lookupKey)) {
                                int volume = MiuiUtils.getContactRingerVolume(mPhoneContext, lookupKey);
                                // A negative value means the contact has no custom volume. For
                                // example, with the ring stream at 5 and a contact volume of 2, 5
                                // is saved and the stream is set to 2.
                                if (volume >= 0) {
                                    // backup current ringer volume
                                    final AudioManager mAudioManager = (AudioManager) mPhoneContext.getSystemService(Context.AUDIO_SERVICE);
                                    savedCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                                    contactVolumeApplied = true;
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                                }
                            }
                        } catch (Throwable t) {
                            XposedBridge.log(t);
                        }
                        // Published whenever this block runs, including when nothing was applied;
                        // contactVolumeApplied also keeps the rising-volume ramp from starting.
                        MiuiUtils.setSystemProperty("sys.srv", Boolean.toString(contactVolumeApplied));
                    }

                    // The rest only matters when a proximity feature is on.
                    if (!callAnswerByProximity && !audioRouteByProximity) return;
                    // Start watching the proximity sensor for the new ringing call.
                    if (call != null && (Integer ) callMethod( call, "getState") == 3) {
                        // Registering resets the per-call state: the call to answer, the start
                        // time for the delay, the near flag and the silenced flag.
                        if (!mSensorRegistered) {
                            mRingingCall = call;
                            mCallTime = SystemClock.uptimeMillis();
                            mProximityLastPositive = false;
                            isRingerWasMuted = false;
                            mSensorManager.registerListener(mProximityListener, mProximitySensor,
                                    SensorManager.SENSOR_DELAY_FASTEST);
                            mSensorRegistered = true;
                            XposedBridge.log("mSensorManager.registerListener() ***********");
                            XposedBridge.log("mCallTime = " + mCallTime);
                        }
                    }
                }
            });

            findAndHookMethod(callModelerClass, "onDisconnect", connectionClass, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(final MethodHookParam callParam) {

                    // The volume is restored only once hasLiveCall reports no remaining call.
                    if (customRingerVolume && savedCallVolume >= 0) {
                        boolean hasLiveCall = (Boolean) callMethod(callParam.thisObject, "hasLiveCall");
                        if (!hasLiveCall) {
                            // restore ringer volume
                            final int volume = savedCallVolume;
                            // The Handler binds to the current thread's looper and restores the
                            // saved volume one second later. savedCallVolume is cleared right away
                            // so a new ringing call can save again.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final AudioManager mAudioManager = (AudioManager) mPhoneContext.getSystemService(Context.AUDIO_SERVICE);
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                                }
                            }, 1000);
                            savedCallVolume = -1;
                        }
                    }

                    // Releasing the sensor when the last call ends is needed only for audio
                    // routing, because the answer path releases it on other state changes.
                    if (!audioRouteByProximity) return;
                    boolean hasLiveCall = (Boolean) callMethod(callParam.thisObject, "hasLiveCall");
                    if (mSensorRegistered && !hasLiveCall) {
                        mSensorManager.unregisterListener(mProximityListener);
                        mSensorRegistered = false;
                    }
                }
            });

            // remember that the ringer was silenced
            try {
                // Hooked before stopRing runs, so the flag is already set when the next sensor
                // reading arrives.
                findAndHookMethod(findClass("com.android.phone.Ringer", lpparam.classLoader), "stopRing", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (silenceRingerTurnsOffSensor) {
                            // Only ever set here; it is cleared when the sensor is registered for
                            // the next ringing call.
                            isRingerWasMuted = true;
                        }
                    }

                });
            } catch (Throwable t) {
                XposedBridge.log(t);
            }

            try {
                Class<?> ringtoneClass = findClass("com.android.phone.Ringtone", lpparam.classLoader);
                // After Ringtone.play, starts a ramp only if no contact volume was applied and no
                // ramp is running. It takes the ringtone's internal mLocalPlayer, sets it to
                // volume 0 and queues the first step after one delay.
                findAndHookMethod(ringtoneClass, "play", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (risingRingerVolume && !contactVolumeApplied) {
                            // A ramp already running keeps its player and step timing.
                            if (mLocalPlayer != null) return;
                            mLocalPlayer = (MediaPlayer) getObjectField(param.thisObject, "mLocalPlayer");
                            if (mLocalPlayer != null) {
                                mVolume = 0f;
                                mLocalPlayer.setVolume(mVolume,
                                        mVolume);
                                mHandler.sendEmptyMessageDelayed(0, mIncreaseVolumeDelay);
                            }
                        }
                    }
                });
                // Ends the ramp before the ringtone stops, which also resets the player to full
                // volume.
                findAndHookMethod(ringtoneClass, "stop", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (risingRingerVolume) stopRingVolumeRamp();
                    }
                });
            } catch (Throwable t) {
                XposedBridge.log(t);
            }

            try {
                Class<?> mp3RecorderClass = findClass("miui.media.Mp3Recorder", lpparam.classLoader);
                // Before-hooks replace the argument before the recorder sees it; 0 or less keeps
                // the caller's value.
                findAndHookMethod(mp3RecorderClass, "setAudioSamplingRate", int.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                        if (callRecordSamplingRate > 0) {
                            param.args[0] = callRecordSamplingRate;
                        }
                    }
                });
                // Same rule as the sampling rate: a positive setting replaces the caller's
                // bitrate.
                findAndHookMethod(mp3RecorderClass, "setOutBitRate", int.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                        if (callRecordBitrate > 0) {
                            param.args[0] = callRecordBitrate;
                        }
                    }
                });
            } catch (Throwable t) {
                XposedBridge.log(t);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && lpparam.packageName
                .equals("com.android.server.telecom")) {
            // Hooks in Android 5.0+
            Class<?> callsManagerClass = findClass("com.android.server.telecom.CallsManager", lpparam.classLoader);
            findClass("com.android.server.telecom.Call", lpparam.classLoader);
            final Method getNumCallsWithState;
            Method tmp = null;
            try {
                // Resolved once by reflection and made accessible; if the lookup fails it stays
                // null, and the state-7 release below is skipped.
                tmp = callsManagerClass.getDeclaredMethod("getNumCallsWithState", new Class[]{int[].class});
                tmp.setAccessible(true);
            } catch (Throwable t) {
                XposedBridge.log(t);
            }
            getNumCallsWithState = tmp;

            try {
                // After every CallsManager constructor, captures the instance and its mContext and
                // does the same receiver, sensor and handler setup as the KitKat onCreate hook.
                XposedBridge.hookAllConstructors(callsManagerClass, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        try {
                            mCallsManager = param.thisObject;
                            mContext = (Context) getObjectField(param.thisObject, "mContext");
                            // register settings listener
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");
                            mContext.registerReceiver(settingsReceiver, filter, ModConstants.applyPermission, null);
                            // proximity sensor
                            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                            maxProximityDistance = Math.min(mProximitySensor.getMaximumRange(), 5.0f);
                            // audio
                            mHandler = new RingerHandler();
                        } catch (Throwable t) {
                            XposedBridge.log(t);
                        }
                    }
                });

                // hookAllMethods covers every overload; each one is read as a call in args[0] and
                // an Integer state in args[1].
                XposedBridge.hookAllMethods(callsManagerClass, "setCallState", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        final Object call = param.args[0];
                        final int state = (Integer) param.args[1];

                        // The broadcast and the contact volume apply only to an incoming call
                        // reaching state 4 while no other call is active or held, so a waiting
                        // second call changes nothing.
                        boolean isInc = (Boolean) callMethod(param.args[0], "isIncoming");
                        boolean active = (Boolean) callMethod(mCallsManager, "hasActiveOrHoldingCall");
                        // state 4: ringing
                        if (state == 4 && isInc && !active) {
                            // Notify receivers of the new incoming call.
                            mContext.sendBroadcast(new Intent("software.fensario.xmiui.NEW_INCOMING_CALL"));
                        }

                        if (customRingerVolume) {
                            // Lollipop reads the lookup key from the call's mCallerInfo.lookupKey;
                            // a null caller info skips the volume change but still publishes the
                            // flag.
                            if (state == 4 && isInc && !active && savedCallVolume == -1) {
                                contactVolumeApplied = false;
                                Object callerInfo = getObjectField(param.args[0], "mCallerInfo");
                                if (callerInfo != null) {
                                    String lookupKey = (String) getObjectField(callerInfo, "lookupKey");
                                    if (!TextUtils.isEmpty(lookupKey)) {
                                        int volume = MiuiUtils.getContactRingerVolume(mContext, lookupKey);
                                        if (volume >= 0) {
                                            // backup current ringer volume
                                            final AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                            savedCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                                            contactVolumeApplied = true;
                                            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                                        }
                                    }
                                }
                                MiuiUtils.setSystemProperty("sys.srv", Boolean.toString(contactVolumeApplied));
                            }
                            // restore ringer volume
                            if ((state == 8 || state == 7)
                                    && !active && savedCallVolume >= 0) {
                                // On state 8 or 7 with no active or held call, restores the volume
                                // on a background thread after one second. savedCallVolume is read
                                // after the sleep and reset to -1 at the end.
                                final AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
                                    @Override
                                    protected Object doInBackground(Object... params) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Throwable t) {
                                            XposedBridge.log(t);
                                        }
                                        final AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, savedCallVolume, 0);
                                        savedCallVolume = -1;
                                        return null;
                                    }
                                };
                                asyncTask.execute();
                            }
                        }

                        // From here on, only the proximity features act.
                        if (!callAnswerByProximity && !audioRouteByProximity) return;

                        try {
                            // The raw state is stored, so the listener's ringing check compares
                            // directly with 4.
                            mCallState = state;

                            if (callAnswerByProximity) {
                                // The sensor is registered for answering only on a new incoming
                                // ringing call with no other call active or held, and never twice.
                                if (state == 4 && !mSensorRegistered && isInc && !active) {
                                    mRingingCall = call;
                                    mCallTime = SystemClock.uptimeMillis();
                                    mProximityLastPositive = false;
                                    isRingerWasMuted = false;
                                    mSensorManager.registerListener(mProximityListener, mProximitySensor,
                                            SensorManager.SENSOR_DELAY_FASTEST);
                                    mSensorRegistered = true;
                                    XposedBridge.log("mSensorManager.registerListener() ***********");
                                    XposedBridge.log("mCallTime = " + mCallTime);
                                }
                                // Leaving state 4 releases the sensor unless audio routing still
                                // uses it.
                                if (state != 4 && mSensorRegistered && !audioRouteByProximity) {
                                    mSensorManager.unregisterListener(mProximityListener);
                                    mSensorRegistered = false;
                                }
                            }
                            // With audio routing on, any state change registers the sensor if it
                            // is not already registered. This path resets only the near flag, not
                            // mCallTime or the silenced flag.
                            if (audioRouteByProximity) {
                                if (!mSensorRegistered) {
                                    mProximityLastPositive = false;
                                    mSensorManager.registerListener(mProximityListener, mProximitySensor,
                                            SensorManager.SENSOR_DELAY_FASTEST);
                                    mSensorRegistered = true;
                                } else if (mSensorRegistered && state == 7) {
                                    // On state 7 the sensor is released only when
                                    // getNumCallsWithState for states 1, 3 and 5 returns 0 or
                                    // less.
                                    if (getNumCallsWithState != null &&
                                            ((Integer) getNumCallsWithState.invoke(param.thisObject, new Object[]{actCallStates}
                                            )) <= 0)
                                    {
                                        mSensorManager.unregisterListener(mProximityListener);
                                        mSensorRegistered = false;
                                    }
                                } else if (mSensorRegistered && state == 5) {
                                    // On state 5 the last near/far flag picks the route: far gives
                                    // speaker, near gives earpiece.
                                    if (!mProximityLastPositive) {
                                        XposedBridge.log("  ACTION_TURN_ON_SPEAKER");
                                        setAudioRoute(8);
                                    } else {
                                        XposedBridge.log("  ACTION_TURN_ON_EARPIECE");
                                        setAudioRoute(5);
                                    }
                                }
                            }
                        } catch (Throwable tr) {
                            XposedBridge.log(tr);
                        }
                    }
                });
                try {
                    Class<?> ringerClass = findClass("com.android.server.telecom.Ringer", lpparam.classLoader);
                    // One before-hook instance is shared by both ringer classes; it only marks the
                    // ringer as silenced when the preference allows it.
                    XC_MethodHook silence = new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            if (silenceRingerTurnsOffSensor) {
                                isRingerWasMuted = true;
                            }
                        }
                    };
                    MiuiUtils.hookMethod(ringerClass, "silence", silence);
                    try {
                        // A failure to find or hook the second ringer class is swallowed without
                        // logging, unlike the outer block.
                        Class<?> miuiRingerClass = findClass("com.android.server.telecom.MiuiRinger", lpparam.classLoader);
                        MiuiUtils.hookMethod(miuiRingerClass, "silence", silence);
                    } catch (Throwable t) {
                    }
                } catch (Throwable t) {
                    XposedBridge.log(t);
                }
            } catch (Throwable t) {
                XposedBridge.log(t);
            }
        }
        XposedBridge.log("\n");
    }

    /**
     * Applies one setting per broadcast. Extras are checked in this order, the first match wins,
     * and any later extras in the same intent are ignored.
     */
    private static BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("software.fensario.xmiui.MOD_CONTACTS_APPLY")) {
                XposedBridge.log("ACTION_MOD_CONTACTS_APPLY: ");
                if (intent.hasExtra("restart")) {
                    XposedBridge.log("  restarting telecom service");
                    try {
                        // Ends the hooked process; if System.exit throws, the process sends itself
                        // SIGKILL.
                        System.exit(0);
                    } catch (Throwable t) {
                        XposedBridge.log(t);
                        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                    }
                    XposedBridge.log("\n");
                } else if (intent.hasExtra("audio_route")) {
                    audioRouteByProximity = intent.getBooleanExtra("audio_route", false);
                    XposedBridge.log("  audio route by proximity sensor = " + audioRouteByProximity);
                    XposedBridge.log("\n");
                } else if (intent.hasExtra("call_answer")) {
                    callAnswerByProximity = intent
                            .getBooleanExtra("call_answer", false);
                    // The delay travels with call_answer and falls back to 500 ms when it is
                    // missing.
                    mProximitySensorDelay = intent.getIntExtra("delay", 500);
                    XposedBridge.log("  call answer by proximity sensor = " + callAnswerByProximity);
                    XposedBridge.log("  call answer by proximity sensor delay = " + mProximitySensorDelay);
                    XposedBridge.log("\n");
                } else if (intent.hasExtra("turn_off_proximity_sensor_by_silence_ringer")) {
                    silenceRingerTurnsOffSensor = intent.getBooleanExtra("turn_off_proximity_sensor_by_silence_ringer", false);
                    XposedBridge.log("  turn off proximity sensor when ringer muted = " + silenceRingerTurnsOffSensor);
                    XposedBridge.log("\n");
                } else if (intent.hasExtra("rising_ringer_volume")) {
                    risingRingerVolume = intent.getBooleanExtra("rising_ringer_volume", false);
                    XposedBridge.log("  rising ringer volume = " + risingRingerVolume);
                    XposedBridge.log("\n");
                    MiuiUtils.setSystemProperty("sys.isrrv", Boolean.toString(risingRingerVolume));
                } else if (intent.hasExtra("rising_ringer_volume_time")) {
                    risingRingerVolumeTime = intent.getIntExtra("rising_ringer_volume_time", 15);
                    // Same derivation as at load time, e.g. 10 s gives 500 ms per step.
                    mIncreaseVolumeDelay = risingRingerVolumeTime * 1000 / 20;
                    XposedBridge.log("  rising ringer volume time = " + risingRingerVolumeTime);
                    XposedBridge.log("  mIncreaseVolumeDelay = " + mIncreaseVolumeDelay);
                    XposedBridge.log("\n");
                    MiuiUtils.setSystemProperty("sys.ivd", Integer.toString(mIncreaseVolumeDelay));
                } else if (intent.hasExtra("custom_ringer_volume")) {
                    customRingerVolume = intent.getBooleanExtra("custom_ringer_volume", false);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    if (intent.hasExtra("call_record_sampling_rate")) {
                        callRecordSamplingRate = intent.getIntExtra("call_record_sampling_rate", 0);
                        callRecordBitrate = intent.getIntExtra("call_record_bitrate", 0);
                        XposedBridge.log("  call record sampling rate = " + callRecordSamplingRate);
                        XposedBridge.log("  call record bitrate = " + callRecordBitrate);
                        XposedBridge.log("\n");
                    }
                }
            }
        }
    };
}
