/*
 * Changes a system volume panel inside the process where its class is loaded, using Xposed hooks.
 * When the panels setting is on, the panel's view is swapped for a horizontal pager with one page
 * per chosen audio stream: swiping changes the active stream and a vertical drag changes its
 * volume. Settings come from the preferences once when the hooks are installed, and later from the
 * MOD_VOLUME_APPLY broadcast. All hooks, the receiver and the pager listener share the static
 * fields. The constructor hook must run first, because it fills in the context, audio manager and
 * resource ids that every later hook uses.
 */
package software.fensario.xmiui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import miui.widget.CircleProgressView;
import software.fensario.ui.SnapScrollView;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.getIntField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;
import static de.robv.android.xposed.XposedHelpers.setBooleanField;
import static de.robv.android.xposed.XposedHelpers.setIntField;
import static de.robv.android.xposed.XposedHelpers.setObjectField;

/**
 * All state is static and shared by every hook. It therefore describes one panel instance: each
 * constructed instance overwrites volumePanel, so the last one built is the one that gets
 * controlled.
 */
public class ModVolume {

    /**
     * Turns the replaced createVolumePanel and the show and isMuted hooks on or off. The
     * resetTimeout hook ignores it.
     */
    private static boolean useVolumePanels;
    /**
     * The notification page is built only when both this and notificationPanel are true.
     */
    private static boolean unlinkNotificationVolume;

    /**
     * One flag per stream that can get a page. Both readers reset all six to false before applying
     * a list, so a name missing from the list means that page is off.
     */
    private static boolean ringerPanel;
    private static boolean notificationPanel;
    private static boolean mediaPanel;
    private static boolean alarmPanel;
    private static boolean callPanel;
    private static boolean bluetoothPanel;

    /**
     * Delay in milliseconds before the resetTimeout hook posts message 5. Message 1 is posted 5000
     * ms after that.
     */
    private static int volumePanelTimeout;

    /**
     * Set by the constructor hook and null until it runs. Calls that happen earlier, such as
     * rescheduleTimeouts and scheduleDismiss, check volumePanel for that reason.
     */
    private static Context context;
    private static AudioManager audioManager;
    private static Object volumePanel;
    /**
     * Stream type of the page that activateStream last made active; a vertical drag adjusts this
     * stream. It is set to -1 when the panel frees its resources.
     */
    private static int currentStream;

    private static SnapScrollView panelPager;
    /**
     * Page view for each stream type. It is filled while the pager is built and replaced each time
     * the pager is rebuilt.
     */
    private static HashMap<Integer, View> panelViews;
    /**
     * Maps a page index to its stream type. It is the reverse of the position tag that addPanel
     * stores on each page view.
     */
    private static HashMap<Integer, Integer> streamPositions;

    /**
     * Resolved by full resource name in the constructor hook. getIdentifier returns 0 for any name
     * it cannot find.
     */
    private static int layoutId;
    private static int volumeIconId;
    private static int volumeTypeId;
    private static int volumeDividerId;
    private static int volumeHeadsetId;
    private static int volumeProgressId;
    private static int progressBackgroundId;
    private static int progressDrawableId;

    /**
     * Value of mActiveStreamType taken at the start of each replaced createVolumePanel call. The
     * page-building loop overwrites that field, so this saved copy decides which page is shown
     * first.
     */
    private static int savedStreamType;

    /**
     * Each intent applies only one setting, checked in a fixed order. An intent that carries both
     * use_volume_panels and volume_panel_timeout changes only use_volume_panels.
     */
    private static BroadcastReceiver volumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("software.fensario.xmiui.MOD_VOLUME_APPLY")) {

                XposedBridge.log("ACTION_MOD_VOLUME_APPLY: ");

                if (intent.hasExtra("use_volume_panels")) {

                    useVolumePanels = intent.getBooleanExtra("use_volume_panels", false);

                    XposedBridge.log("  use volume panels = " + useVolumePanels);
                    XposedBridge.log("\n");

                } else if (intent.hasExtra("volume_panel_timeout")) {

                    // The new timeout is not rescheduled here, so it takes effect the next time
                    // resetTimeout runs.
                    volumePanelTimeout = intent.getIntExtra("volume_panel_timeout", 3000);

                    XposedBridge.log("  volume panel timeout = " + volumePanelTimeout);
                    XposedBridge.log("\n");

                } else if (intent.hasExtra("unlink_notification_volume")) {

                    // rescheduleTimeouts runs after this change and after a panel-list change, but
                    // not after the timeout or use_volume_panels changes.
                    unlinkNotificationVolume = intent.getBooleanExtra("unlink_notification_volume", false);

                    rescheduleTimeouts();

                    XposedBridge.log("  unlink notification volume = " + unlinkNotificationVolume);
                    XposedBridge.log("\n");

                } else if (intent.hasExtra("volume_panels")) {

                    // A null array leaves the six flags as they were, though they are still logged
                    // and the timeouts are still rescheduled. Unknown names are ignored, and a
                    // repeated name just sets the same flag again.
                    String[] volumePanels = intent.getStringArrayExtra("volume_panels");

                    if (volumePanels != null) {

                        ringerPanel = false;
                        notificationPanel = false;
                        mediaPanel = false;
                        alarmPanel = false;
                        callPanel = false;
                        bluetoothPanel = false;

                        for (int i = 0; i < volumePanels.length; i++) {

                            String panelName = volumePanels[i];

                            if (panelName.equals("ringer")) {

                                ringerPanel = true;

                            } else if (panelName.equals("notification")) {

                                notificationPanel = true;

                            } else if (panelName.equals("media")) {

                                mediaPanel = true;

                            } else if (panelName.equals("alarm")) {

                                alarmPanel = true;

                            } else if (panelName.equals("call")) {

                                callPanel = true;

                            } else if (panelName.equals("bluetooth")) {

                                bluetoothPanel = true;

                            }

                        }

                    }

                    XposedBridge.log("  ringer volume panel = " + ringerPanel);
                    XposedBridge.log("  notification volume panel = " + notificationPanel);
                    XposedBridge.log("  media volume panel = " + mediaPanel);
                    XposedBridge.log("  alarm volume panel = " + alarmPanel);
                    XposedBridge.log("  call volume panel = " + callPanel);
                    XposedBridge.log("  bluetooth volume panel = " + bluetoothPanel);
                    XposedBridge.log("\n");

                    rescheduleTimeouts();

                }

            }

        }

    };

    /**
     * Replaces any pending messages 5 and 1 on the panel's handler with message 5 sent at once and
     * message 1 sent after 100 ms. The cast works only because the hooked panel class is a
     * Handler.
     */
    private static void rescheduleTimeouts() {

        if (volumePanel != null) {

            Handler handler = (Handler) volumePanel;

            handler.removeMessages(5);
            handler.sendMessageDelayed(handler.obtainMessage(5), 0);

            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1), 100);

        }

    }

    /**
     * Scrolls the pager to the page stored for a stream, using the index that addPanel wrote into
     * the view's tag. A stream with no page, such as a saved stream whose panel is turned off,
     * leaves the pager where it is.
     */
    static void selectPanel(int stream) {

        View panel = panelViews.get(stream);

        if (panel == null) {

            return;

        }

        Integer position = (Integer) panel.getTag();

        if (position != null) {

            panelPager.smoothScrollToItem(position);

        }

    }

    /**
     * Gives each added page the next index in call order. For example, with only ringer and media
     * on, ringer gets 0 and media gets 1. Streams with no built view are skipped, so the indexes
     * stay contiguous. This relies on streamPositions being cleared before each rebuild.
     */
    static void addPanel(int stream, ViewGroup panelsLayout) {

        View panel = panelViews.get(stream);

        if (panel != null) {

            panelsLayout.addView(panel);

            int position = streamPositions.size();

            panel.setTag(position);

            streamPositions.put(position, stream);

        }

    }

    /**
     * Reads the settings, then installs five hooks on the panel class. They share one try block,
     * so if one hook fails to install, it and every hook after it are skipped and the error is
     * logged.
     */
    protected static void hookVolumePanel(xMIUI.ModPreferences preferences, XC_LoadPackage.LoadPackageParam lpparam) {

        XposedBridge.log("xMIUI: ModVolume7->init()");

        preferences.reloadPrefs();

        useVolumePanels = preferences.getBoolean("pref_cat_volume_use_volume_panels", false);
        unlinkNotificationVolume = preferences.getBoolean("pref_cat_volume_unlink_notification", false);

        volumePanelTimeout = preferences.getInt("pref_cat_volume_panel_timeout", 3000);

        ringerPanel = false;
        notificationPanel = false;
        mediaPanel = false;
        alarmPanel = false;
        callPanel = false;
        bluetoothPanel = false;

        // With no stored set, all six flags stay false and the pager is built with no pages.
        Set<String> panelsSet = preferences.getStringSet("pref_cat_volume_panels", null);

        if (panelsSet != null) {

            for (String panelName : panelsSet) {

                if (panelName.equals("ringer")) {

                    ringerPanel = true;

                } else if (panelName.equals("notification")) {

                    notificationPanel = true;

                } else if (panelName.equals("media")) {

                    mediaPanel = true;

                } else if (panelName.equals("alarm")) {

                    alarmPanel = true;

                } else if (panelName.equals("call")) {

                    callPanel = true;

                } else if (panelName.equals("bluetooth")) {

                    bluetoothPanel = true;

                }

            }

        }

        XposedBridge.log("  volume panel timeout = " + volumePanelTimeout);
        XposedBridge.log("  unlink notification volume = " + unlinkNotificationVolume);
        XposedBridge.log("  use volume panels = " + useVolumePanels);
        XposedBridge.log("  ringer volume panel = " + ringerPanel);
        XposedBridge.log("  notification volume panel = " + notificationPanel);
        XposedBridge.log("  media volume panel = " + mediaPanel);
        XposedBridge.log("  alarm volume panel = " + alarmPanel);
        XposedBridge.log("  call volume panel = " + callPanel);
        XposedBridge.log("  bluetooth volume panel = " + bluetoothPanel);

        try {

            Class classVolumePanel;

            // On KitKat the class lives in the MIUI framework package; on every other version it
            // is loaded from SystemUI.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

                classVolumePanel = findClass("miui.view.VolumePanel", lpparam.classLoader);

            } else {

                classVolumePanel = findClass("com.android.systemui.volume.VolumePanel", lpparam.classLoader);

            }

            XC_MethodHook constructorHook = new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {

                    // Runs after every constructor, so a later instance replaces the captured
                    // panel, context and audio manager.
                    volumePanel = param.thisObject;

                    // Get context, audio manager and resource ids for the VolumePanel instance
                    context = (Context) getObjectField(volumePanel, "mContext");
                    audioManager = (AudioManager) getObjectField(volumePanel, "mAudioManager");

                    Resources resources = context.getResources();

                    // The names carry the android.miui package prefix, so getIdentifier needs no
                    // separate type or package arguments.
                    layoutId = resources.getIdentifier("android.miui:layout/volume_adjust", null, null);

                    volumeIconId = resources.getIdentifier("android.miui:id/volume_icon", null, null);
                    volumeTypeId = resources.getIdentifier("android.miui:id/volume_type", null, null);
                    volumeDividerId = resources.getIdentifier("android.miui:id/volume_divider", null, null);
                    volumeHeadsetId = resources.getIdentifier("android.miui:id/volume_headset", null, null);
                    volumeProgressId = resources.getIdentifier("android.miui:id/volume_progress", null, null);

                    progressBackgroundId = resources.getIdentifier("android.miui:drawable/ic_audio_bg", null, null);
                    progressDrawableId = resources.getIdentifier("android.miui:drawable/ic_audio_progress", null, null);

                    // Register volume receiver
                    IntentFilter volumeFilter = new IntentFilter();
                    volumeFilter.addAction("software.fensario.xmiui.MOD_VOLUME_APPLY");

                    // Only senders that hold ModConstants.applyPermission can deliver settings to
                    // the receiver.
                    context.registerReceiver(volumeReceiver, volumeFilter, ModConstants.applyPermission, null);

                }

            };

            // Hook all constructors to get instance of modified VolumePanel
            XposedBridge.hookAllConstructors(classVolumePanel, constructorHook);

            // Hook createVolumePanel() method
            findAndHookMethod(classVolumePanel, "createVolumePanel", new XC_MethodReplacement() {

                @SuppressWarnings("unchecked")
                @Override
                protected Object replaceHookedMethod(MethodHookParam methodHookParam) throws Throwable {

                    // When the feature is off, the stock method builds the view as usual.
                    if (!useVolumePanels) {

                        return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);

                    }

                    // During a call or voice communication the stock panel is used even when the
                    // feature is on.
                    int mode = audioManager.getMode();

                    if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {

                        return XposedBridge.invokeOriginalMethod(methodHookParam.method, methodHookParam.thisObject, methodHookParam.args);

                    }

                    setBooleanField(volumePanel, "mVoiceCapable", false);

                    // Must be read before the loop below, which sets mActiveStreamType to each
                    // page's stream in turn.
                    savedStreamType = getIntField(volumePanel, "mActiveStreamType");

                    View view = (View) getObjectField(methodHookParam.thisObject, "mView");

                    // The pager is built only while mView is null or the stock panel. Later calls reuse
                    // it and only reselect a page, so changes to the panel set made through the
                    // receiver show up only once mView is rebuilt.
                    if (view == null || !"volume_panel".equals(view.getTag())) {

                        view = new FrameLayout(context);

                        view.setTag("volume_panel");

                        view.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                // Returns false afterwards, so the outside touch is not consumed
                                // here.
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                                    scheduleDismiss(0);

                                }

                                return false;

                            }

                        });

                        // The panel's stream table, keyed by stream type. It is used only to
                        // decide whether a page's current volume can be read through the panel.
                        HashMap<Integer, Object> streams = (HashMap<Integer, Object>) getObjectField(volumePanel, "STREAMS");

                        panelViews = new HashMap<Integer, View>();
                        streamPositions = new HashMap<Integer, Integer>();

                        panelPager = new SnapScrollView(context);

                        // Sorts each touch into a horizontal swipe, which is left to the pager, or
                        // a vertical drag, which changes volume. Every event except an outside
                        // touch restarts the panel's timeout.
                        SnapScrollView.Listener panelListener = new SnapScrollView.Listener() {

                            float x, y;
                            // Used both as the distance that decides the gesture and as the pixel
                            // size of one volume step.
                            float touchSlop = 20;
                            boolean isMoving = false;
                            // Stays true until the first move that goes past the slop decides the
                            // gesture.
                            boolean testingEvent = true;

                            @Override
                            public void onTouch(MotionEvent event) {

                                switch (event.getAction()) {

                                    case MotionEvent.ACTION_DOWN:

                                        x = event.getX();
                                        y = event.getY();

                                        isMoving = false;
                                        testingEvent = true;

                                        callMethod(volumePanel, "resetTimeout");

                                        break;

                                    case MotionEvent.ACTION_MOVE:

                                        // A drag changes volume by at most one step per move
                                        // event. y is reset only when a step is taken, so short
                                        // moves add up. For example, from y=100 to 55: yDiff=45,
                                        // movement=2, delta=+1, and y becomes 55.
                                        if (isMoving) {

                                            // Calculate movements
                                            float yDiff = y - event.getY();

                                            int movement = (int) (yDiff / touchSlop);

                                            if (Math.abs(movement) > 0) {

                                                y = event.getY();

                                                int delta = movement > 0 ? 1 : -1;

                                                // The ringer stream also gets ringer-mode and sound
                                                // flags, so lowering it can change the ringer mode.
                                                // Other streams only show the UI.
                                                int flags = currentStream == AudioManager.STREAM_RING
                                                        ? AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND
                                                        : AudioManager.FLAG_SHOW_UI;

                                                // Change the volume
                                                setIntField(volumePanel, "mShowedVolume", -1);

                                                audioManager.adjustStreamVolume(currentStream, delta, flags);

                                            }

                                        } else if (testingEvent) {

                                            // If x moves 25 and y moves 10, the gesture is
                                            // horizontal and volume is never changed. Equal moves,
                                            // or moves inside 20 px, keep testing on later events.
                                            float xDiff = Math.abs(event.getX() - x);
                                            float yDiff = Math.abs(event.getY() - y);

                                            if (xDiff > yDiff && xDiff > touchSlop) {

                                                testingEvent = false;

                                            } else if (yDiff > xDiff && yDiff > touchSlop) {

                                                isMoving = true;
                                                testingEvent = false;

                                            }

                                        }

                                        callMethod(volumePanel, "resetTimeout");

                                        break;

                                    case MotionEvent.ACTION_OUTSIDE:

                                        scheduleDismiss(0);

                                        break;

                                    default:

                                        callMethod(volumePanel, "resetTimeout");

                                        break;

                                }

                            }

                            @Override
                            public void onItemSelected(int currentIndex) {

                                activateStream(currentIndex);

                            }

                            @Override
                            public void onItemScrolled(View view, float position) {

                                // position is the page's offset from the selected spot. Alpha
                                // fades in a straight line from 1.0 down to 0.4 over one page and
                                // stays at 0.4 beyond that; rotation is not capped. For example,
                                // 0.5 gives alpha 0.7 and 15 degrees.
                                float alpha = 1.0f;
                                float rotation = 30.0f * position;

                                if (Math.abs(position) < 1.0f) {

                                    alpha -= (0.6f * Math.abs(position));

                                } else {

                                    alpha = 0.4f;

                                }

                                view.setAlpha(alpha);
                                view.setRotationY(rotation);

                            }

                        };

                        panelPager.setListener(panelListener);

                        LinearLayout panelsLayout = new LinearLayout(context);

                        panelsLayout.setOrientation(LinearLayout.HORIZONTAL);

                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Six slots, one per flag, so count can never go past the array length.
                        int[] streamsToShow = new int[6];
                        int count = 0;

                        if (ringerPanel) streamsToShow[count++] = AudioManager.STREAM_RING;

                        if (notificationPanel && unlinkNotificationVolume) streamsToShow[count++] = AudioManager.STREAM_NOTIFICATION;

                        if (mediaPanel) streamsToShow[count++] = AudioManager.STREAM_MUSIC;

                        if (alarmPanel) streamsToShow[count++] = AudioManager.STREAM_ALARM;

                        if (callPanel) streamsToShow[count++] = AudioManager.STREAM_VOICE_CALL;

                        // 6 is the bluetooth SCO stream
                        if (bluetoothPanel) streamsToShow[count++] = 6;

                        for (int k = 0; k < count; k++) {

                            int streamType = streamsToShow[k];

                            if (streamType >= 0) {

                                // Inflated with no parent. The progress view's layout params come
                                // from its FrameLayout parent inside the layout.
                                final View newView = inflater.inflate(layoutId, null);

                                final ImageView iconView = (ImageView) newView.findViewById(volumeIconId);
                                final TextView typeView = (TextView) newView.findViewById(volumeTypeId);
                                final ImageView headsetView = (ImageView) newView.findViewById(volumeHeadsetId);
                                final ImageView dividerView = (ImageView) newView.findViewById(volumeDividerId);
                                CircleProgressView progressView = (CircleProgressView) newView.findViewById(volumeProgressId);

                                progressView.setBackgroundResource(progressBackgroundId);
                                progressView.setProgressResource(progressDrawableId);

                                iconView.setPivotX(0.5f);
                                iconView.setPivotY(0.5f);

                                // A stream missing from STREAMS still gets a page, but the panel
                                // never fills in its progress.
                                if (streams.get(streamType) != null) {

                                    int index = (Integer) callMethod(volumePanel, "getStreamVolume", streamType);

                                    int max = (Integer) callMethod(volumePanel, "getStreamMaxVolume", streamType);

                                    // Voice call and stream 6 are shifted up by one for both index
                                    // and max. For example, 0 of 5 is shown as 1 of 6.
                                    if (streamType == AudioManager.STREAM_VOICE_CALL || streamType == 6) {

                                        index++;
                                        max++;

                                    }

                                    boolean isMuted = (Boolean) callMethod(volumePanel, "isMuted", streamType);

                                    // The panel's own view fields are pointed at this page's views
                                    // so that updateMajorProgress draws the current level into it.
                                    // After the loop they still point at the last page until
                                    // activateStream points them at another.
                                    setObjectField(volumePanel, "mVolumeIcon", iconView);
                                    setObjectField(volumePanel, "mVolumeType", typeView);
                                    setObjectField(volumePanel, "mVolumeHeadSet", headsetView);
                                    setObjectField(volumePanel, "mVolumeDivider", dividerView);

                                    setObjectField(volumePanel, "mVolumeProgress", progressView);

                                    setObjectField(volumePanel, "mActiveStreamIndex", index);
                                    setObjectField(volumePanel, "mActiveStreamMax", max);
                                    setObjectField(volumePanel, "mActiveStreamType", streamType);

                                    // Reset to -1 before each update, unlike activateStream, which
                                    // stores the stream type here.
                                    setIntField(volumePanel, "mShowedVolume", -1);

                                    callMethod(volumePanel, "updateMajorProgress");

                                }

                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();

                                // Negative side margins of 17 dp widen the progress view past its
                                // frame on both sides.
                                params.leftMargin = params.rightMargin = MiuiUtils.dpToPx(context, -17.0f);

                                progressView.setLayoutParams(params);

                                panelViews.put(streamType, newView);

                            }

                        }

                        // Same conditions and order as the build loop, so page indexes follow the
                        // order ringer, notification, media, alarm, call, stream 6.
                        if (ringerPanel) addPanel(AudioManager.STREAM_RING, panelsLayout);

                        if (notificationPanel && unlinkNotificationVolume) addPanel(AudioManager.STREAM_NOTIFICATION, panelsLayout);

                        if (mediaPanel) addPanel(AudioManager.STREAM_MUSIC, panelsLayout);

                        if (alarmPanel) addPanel(AudioManager.STREAM_ALARM, panelsLayout);

                        if (callPanel) addPanel(AudioManager.STREAM_VOICE_CALL, panelsLayout);

                        if (bluetoothPanel) addPanel(6, panelsLayout);

                        // Called while the panel's view fields still point at the last built page.
                        callMethod(methodHookParam.thisObject, "prepareAnimators");

                        panelPager.addView(panelsLayout);

                        selectPanel(savedStreamType);

                        ((FrameLayout) view).addView(panelPager, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        // Set modified panel view
                        setObjectField(volumePanel, "mView", view);

                    } else {

                        // The pager already exists, so only the saved stream's page is selected;
                        // flags changed by the receiver do not add or remove pages here.
                        selectPanel(savedStreamType);

                    }

                    return null;

                }

            });

            // Hook show() method
            findAndHookMethod(classVolumePanel, "show", new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam methodHookParam) throws Throwable {

                    if (!useVolumePanels) {

                        return;

                    }

                    View view = (View) getObjectField(methodHookParam.thisObject, "mView");

                    if (view != null) {

                        Object tag = view.getTag();

                        // Widens only the pager view to 360 dp; the stock view keeps its size.
                        if (tag != null && ((String)tag).equals("volume_panel")) {

                            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();

                            params.width = MiuiUtils.dpToPx(context, 360.0f);

                            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(view, params);

                        }

                    }

                }

            });

            // Hook isMuted() method
            findAndHookMethod(classVolumePanel, "isMuted", int.class, new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam methodHookParam) throws Throwable {

                    if (!useVolumePanels) {

                        return;

                    }

                    // Reports a zero-volume stream as muted when the stock result says it is not.
                    // Voice call and stream 6 keep the stock result.
                    int streamType = (int) methodHookParam.args[0];

                    if (streamType == AudioManager.STREAM_VOICE_CALL || streamType == 6) {

                        return;

                    }

                    boolean result = (boolean) methodHookParam.getResult();

                    if (!result) {

                        if (audioManager.getStreamVolume(streamType) == 0) {

                            methodHookParam.setResult(true);

                        }

                    }

                }

            });

            // Hook onFreeResources() method
            findAndHookMethod(classVolumePanel, "onFreeResources", new XC_MethodHook() {

                @Override
                protected void beforeHookedMethod(MethodHookParam methodHookParam) throws Throwable {

                    // Runs before the stock cleanup, so a drag after this adjusts stream -1 until
                    // a page is activated again.
                    currentStream = -1;

                }

            });

            // Hook resetTimeout() method
            findAndHookMethod(classVolumePanel, "resetTimeout", new XC_MethodHook() {

                @Override
                protected void afterHookedMethod(MethodHookParam methodHookParam) throws Throwable {

                    // Replaces the stock timers even when the feature is off. With the default
                    // 3000 ms, message 5 comes at 3000 ms and message 1 at 8000 ms.
                    Handler handler = (Handler) methodHookParam.thisObject;

                    handler.removeMessages(5);
                    handler.sendMessageDelayed(handler.obtainMessage(5), volumePanelTimeout);

                    handler.removeMessages(1);
                    handler.sendMessageDelayed(handler.obtainMessage(1), volumePanelTimeout + 5000);

                }

            });

        } catch (Throwable t) {

            // Logged only; the panel keeps whatever hooks were installed before the failure.
            XposedBridge.log(t);

        }

        XposedBridge.log("\n");

    }

    /**
     * Turns a page index into its stream and makes that stream current. It points the panel's view
     * fields at that page and forces the audio manager's volume-control stream to it. An unknown
     * index changes nothing, and currentStream keeps its old value.
     */
    static void activateStream(int currentIndex) {

        Integer stream = streamPositions.get(currentIndex);

        if (stream != null) {

            View currentView = panelViews.get(stream);

            if (currentView != null) {

                final ImageView iconView = (ImageView) currentView.findViewById(volumeIconId);
                final TextView typeView = (TextView) currentView.findViewById(volumeTypeId);
                final ImageView headsetView = (ImageView) currentView.findViewById(volumeHeadsetId);
                final ImageView dividerView = (ImageView) currentView.findViewById(volumeDividerId);
                final View progressView = currentView.findViewById(volumeProgressId);

                setObjectField(volumePanel, "mVolumeIcon", iconView);
                setObjectField(volumePanel, "mVolumeType", typeView);
                setObjectField(volumePanel, "mVolumeHeadSet", headsetView);
                setObjectField(volumePanel, "mVolumeDivider", dividerView);

                setObjectField(volumePanel, "mVolumeProgress", progressView);

                // Set force volume control stream
                callMethod(audioManager, "forceVolumeControlStream", stream);
                setIntField(volumePanel, "mShowedVolume", stream);

                // The silent animation's child animators are retargeted to the active page's
                // progress view, so the animation plays on the visible page.
                AnimatorSet animatorSet = (AnimatorSet) getObjectField(volumePanel, "mSilentAnimator");

                if (animatorSet != null) {

                    ArrayList<Animator> listAnimator = animatorSet.getChildAnimations();

                    for (int i = 0; i < listAnimator.size(); i++) {

                        listAnimator.get(i).setTarget(progressView);

                    }

                }

                currentStream = stream;

            }

        }

    }

    /**
     * Replaces only message 5. Unlike rescheduleTimeouts, any pending message 1 is left alone.
     */
    private static void scheduleDismiss(int delay) {

        if (volumePanel != null) {

            Handler handler = (Handler) volumePanel;

            handler.removeMessages(5);
            handler.sendMessageDelayed(handler.obtainMessage(5), delay);

        }

    }

}
