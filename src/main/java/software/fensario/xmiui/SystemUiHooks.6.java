package software.fensario.xmiui;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import de.robv.android.xposed.XposedHelpers;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SystemUiHooks {
    private static boolean SHADE_STATUSBAR;

    private static boolean DUMMY;

    private static int alphaLevel;
    private static int gravityMode;
    private static int pushDownOutAnim;
    private static int inAnimRes;
    private static boolean active;

    private static TickerController controller;
    private static ImageSwitcher imageSwitcher;
    private static SizeAwareTextSwitcher tickerTextSwitcher;
    private static int tickerSegmentDelay = 3000;

    private static FrameLayout[] frameArray = new FrameLayout[2];
    private static View overlayView;
    private static boolean animationRunning;

    private static int clockPosition;
    private static int recentsAnimationAngle;
    private static int smartNotificationPanelMode;
    private static boolean replaceNotificationPanelBackground;
    private static int notificationIconsStyle;
    private static int collapsedHeight;

    private static int countD;
    private static int actionsId;

    private static Object animator;

    private static Class<?> classC;
    private static String hookMethod;

    private static boolean autoExpandNotifications;

    private static Context appContext;
    private static Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // This clears the running flag once the overlay's out animation finishes. animateIn()
            // sets the flag.
            SystemUiHooks.animationRunning = false;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    private static void setContainerTextSize(View bar, float factor) {
        if (bar == null || (!(bar instanceof ViewGroup)))
            return;

        ViewGroup nsv = (ViewGroup) bar;
        // Only the subtree with id actionsId is resized.
        nsv = (ViewGroup) nsv.findViewById(actionsId);
        if (nsv == null)
            return;

        setTextSizeRecursive(nsv, factor);
    }

    static class OpaqueView extends View {
        public OpaqueView(Context context) {
            super(context);
        }

        /**
         * Returning false lets alpha be applied without an offscreen layer.
         */
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    private static boolean shouldResize(View view, boolean b) {
        if (animator == null)
            return false;

        boolean eligible = isEligible(view);
        // measureHeight remeasures the view even when it turns out to be ineligible.
        float fit = measureHeight(view);
        float ch = getVisibleHeight(view);
        if (!eligible)
            return false;

        // Resizing is skipped when the view is already at its target height: the fitted height
        // when b is true, or collapsedHeight when it is false.
        if (b && ch == fit || !b && ch == collapsedHeight)
            return false;

        return true;
    }


    private static void recycleImages(View bar) {
        if (bar instanceof ImageView)
            scaleImageToFit((ImageView) bar);
        else if (bar instanceof ViewGroup) {
            ViewGroup nsv = (ViewGroup) bar;
            for (int i = 0; i < nsv.getChildCount(); i++) {
                View child = nsv.getChildAt(i);
                if (child instanceof ImageView)
                    scaleImageToFit((ImageView) child);
                else if (bar instanceof ViewGroup)
                    recycleImages(child);
            }
        }
    }

    private static float getVisibleHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        float h = (float) lp.height;
        // Negative layout heights (MATCH_PARENT or WRAP_CONTENT) are not pixel sizes, so the
        // measured height is used instead.
        if (h < 0)
            h = view.getMeasuredHeight();

        return h;
    }

    private static float measureHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int h = lp.height;
        // The view is measured as WRAP_CONTENT at its current exact width, capped at countD. The
        // original layout height is then restored, so only the returned value reflects the wrapped
        // size.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(countD, View.MeasureSpec.AT_MOST));

        lp.height = h;
        view.setLayoutParams(lp);

        return view.getMeasuredHeight();
    }

    private static void setHeight(View view, float height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The height is truncated to whole pixels.
        lp.height = (int) height;
        view.setLayoutParams(lp);
        view.requestLayout();
    }

    private static void setTextSizeRecursive(View bar, float factor) {
        if (bar == null || (!(bar instanceof ViewGroup)))
            return;

        ViewGroup nsv = (ViewGroup) bar;

        for (int i = 0; i < nsv.getChildCount(); i++) {
            View child = nsv.getChildAt(i);
            if (child instanceof ViewGroup) {
                setTextSizeRecursive(child, factor);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                // The value is passed as an absolute size in scaled pixels, not multiplied with
                // the current size.
                tv.setTextSize(factor);
            }
        }
    }

    private static boolean isEligible(View view) {
        return (boolean) XposedHelpers.callStaticMethod(classC, hookMethod, view);
    }


    static class CircularEaseOut implements Interpolator {
        public static final CircularEaseOut INSTANCE = new CircularEaseOut();

        public float getInterpolation(float input) {
            // Circular ease-out f(x) = sqrt(1 - (x - 1)^2). It maps 0 to 0 and 1 to 1, and 0.5
            // maps to about 0.866, so the curve is fast at first and slows near the end.
            input -= 1.0f;

            return (float) Math.sqrt(1.0f - input * input);
        }
    }

    static abstract class TickerController {
        private Handler handler = new Handler();
        private TextPaint paint;
        private ArrayList<QueuedNotice> queue = new ArrayList<QueuedNotice>();

        private Runnable advanceRunnable = new Runnable() {
            public void run() {
                // Notices with no printable line left are dropped until one yields a line or the
                // queue is empty. The icon changes only when a notice is shown for the first time.
                while (queue.size() > 0) {
                    QueuedNotice nextQn = queue.get(0);
                    if (nextQn.firstPass) {
                        imageSwitcher.setImageDrawable(nextQn.icon);
                    }
                    CharSequence nextLine = nextQn.advance();
                    if (nextLine != null) {
                        tickerTextSwitcher.setText(nextLine);
                        scheduleNext();
                        return;
                    } else {
                        queue.remove(0);
                    }
                }

                if (queue.size() == 0) {
                    animateOut();
                }
            }
        };

        public TickerController(Context context, View anchor) {
            SystemUiHooks.appContext = context;
            context.getResources();

            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(appContext, inAnimRes));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(appContext, gravityMode));
            tickerTextSwitcher.setInAnimation(AnimationUtils.loadAnimation(appContext, inAnimRes));
            tickerTextSwitcher.setOutAnimation(AnimationUtils.loadAnimation(appContext, gravityMode));

            // Line wrapping uses the paint of the switcher's first TextView so that breaks match
            // the text as drawn. The switchers must be assigned before construction.
            TextView t = (TextView) tickerTextSwitcher.getChildAt(0);
            paint = t.getPaint();
        }

        public abstract void animateIn();

        public abstract void animateOut();

        private void scheduleNext() {
            // Each line stays on screen for tickerSegmentDelay milliseconds before the next
            // advance.
            handler.postDelayed(advanceRunnable, tickerSegmentDelay);
        }

        /**
         * Space separators count as non-printable, so line trimming also strips spaces.
         */
        public boolean isPrintable(char c) {
            final int t = Character.getType(c);
            return t != Character.CONTROL
                    && t != Character.FORMAT
                    && t != Character.UNASSIGNED
                    && t != Character.LINE_SEPARATOR
                    && t != Character.PARAGRAPH_SEPARATOR
                    && t != Character.SPACE_SEPARATOR;
        }

        /**
         * Strings are compared character by character, and spans are ignored.
         */
        private boolean sameText(CharSequence a, CharSequence b) {
            boolean same = false;
            if (a.length() == b.length()) {
                same = true;
                final int i = a.length();
                for (int j = 0; j < i; j++) {
                    if (a.charAt(j) != b.charAt(j)) {
                        same = false;
                        break;
                    }
                }
            }

            return same;
        }

        public void enqueue(StatusBarNotification n) {
            final int N = queue.size();
            // A notice matching the head on package, icon, icon level and ticker text is ignored
            // rather than queued again.
            if (N > 0) {
                QueuedNotice qn = queue.get(0);
                if (n.getPackageName().equals(qn.notification.getPackageName())   &&
                    n.getNotification().icon == qn.notification.getNotification().icon &&
                    n.getNotification().iconLevel == qn.notification.getNotification().iconLevel  &&
                    sameText(qn.notification.getNotification().tickerText, n.getNotification().tickerText))
                {
                    return;
                }
            }

            Drawable icon = null;
            CharSequence text = null;
            Notification notification = n.getNotification();
                try {
                    PackageManager pm = appContext.getPackageManager();
                    Resources res = pm.getResourcesForApplication(n.getPackageName());
                    icon = res.getDrawable(notification.icon).mutate();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            text = n.getNotification().tickerText;
            QueuedNotice qn = new QueuedNotice(n, icon, text);
            // An older entry with the same id and package is replaced. The i-- keeps the loop from
            // skipping the element that shifts into the removed slot.
            for (int i = 0; i < queue.size(); i++) {
                QueuedNotice currentQn = queue.get(i);
                if (n.getId() == currentQn.notification.getId() && n.getPackageName().equals(currentQn.notification.getPackageName())) {
                    queue.remove(i);
                    i--;
                }
            }

            queue.add(qn);

            // Display starts here only when the queue was empty. Otherwise the pending
            // advanceRunnable will reach the new notice in turn.
            if (N == 0 && queue.size() > 0) {
                QueuedNotice nextQn = queue.get(0);
                // The head's icon is set directly here, so advance() must not set it again.
                nextQn.firstPass = false;
                // Resetting without first-view animation puts the first icon and line in place at
                // once, and animateIn() handles the entry effect.
                imageSwitcher.setAnimateFirstView(false);
                imageSwitcher.reset();
                imageSwitcher.setImageDrawable(nextQn.icon);
                tickerTextSwitcher.setAnimateFirstView(false);
                tickerTextSwitcher.reset();
                tickerTextSwitcher.setText(nextQn.takeNextLine());
                animateIn();
                scheduleNext();
            }
        }

        /**
         * This re-wraps the current notice from its textStart, for example after a width change,
         * and replaces the text without animation.
         */
        public void refreshText() {
            if (queue.size() > 0) {
                CharSequence nextLine = queue.get(0).takeNextLine();
                tickerTextSwitcher.setCurrentText(nextLine);
            }
        }

        private final class QueuedNotice {
            StatusBarNotification notification;
            Drawable icon;
            CharSequence text;
            int textStart;
            int nextOffset;
            boolean firstPass;

            QueuedNotice(StatusBarNotification n, Drawable icon, CharSequence text) {
                this.notification = n;
                this.icon = icon;
                this.text = text;
                int start = 0;
                final int len = text.length();
                // Leading non-printable characters, including spaces, are skipped so that the
                // first line starts on visible text.
                while (start < len && !isPrintable(text.charAt(start))) {
                    start++;
                }
                this.textStart = start;
                this.nextOffset = start;
                this.firstPass = true;
            }

            StaticLayout buildLayout(CharSequence t) {
                // The wrap width excludes the switcher's horizontal padding.
                int w = tickerTextSwitcher.getWidth() - tickerTextSwitcher.getPaddingLeft() - tickerTextSwitcher.getPaddingRight();
                return new StaticLayout(t, paint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            }

            CharSequence takeNextLine() {
                if (textStart > text.length()) {
                    return null;
                }

                final CharSequence t = text.subSequence(textStart, text.length());
                StaticLayout layout = buildLayout(t);

                final int lineCount = layout.getLineCount();
                if (lineCount > 0) {
                    final int start = layout.getLineStart(0);
                    final int end = layout.getLineEnd(0);
                    // nextOffset is absolute in text, while end is relative to the substring
                    // starting at textStart.
                    this.nextOffset = textStart + end;
                    return trimLine(t, start, end);
                }
                throw new RuntimeException("lineCount=" + lineCount
                        + " current=" + textStart + " text=" + text);
            }

            CharSequence trimLine(CharSequence t, int start, int end) {

                // Trailing non-printable characters are removed. If nothing printable remains, the
                // result is null.
                while (end > start && !isPrintable(t.charAt(end - 1))) {
                    end--;
                }
                if (end > start) {
                    return t.subSequence(start, end);
                }

                return null;
            }

            CharSequence advance() {
                CharSequence ret = null;
                firstPass = false;
                int start = nextOffset;
                final int len = text.length();
                while (start < len && !isPrintable(text.charAt(start))) {
                    start++;
                }
                if (start < len) {
                    final CharSequence t = text.subSequence(start, text.length());
                    final StaticLayout layout = buildLayout(t);

                    final int lineCount = layout.getLineCount();
                    for (int i = 0; i < lineCount; i++) {
                        final int ls = layout.getLineStart(i);
                        final int le = layout.getLineEnd(i);
                        // For the last line, nextOffset moves to the end of the text so that the
                        // following call returns null.
                        if (i == lineCount - 1) {
                            nextOffset = len;
                        } else {
                            nextOffset = layout.getLineStart(i + 1) + start;
                        }
                        final CharSequence nextText = trimLine(t, ls, le);
                        if (nextText != null) {
                            // textStart records where the shown line begins, so refreshText() can
                            // re-wrap from the same place.
                            textStart = start + ls;
                            return nextText;
                        }
                    }
                    // No printable line remains, so the notice is marked as used up.
                    textStart = len;
                }

                return ret;
            }
        }
    }

    static class AnimatedTicker extends TickerController {

        AnimatedTicker(Context context, View anchor) {
            super(context, anchor);
        }

        private Animation createAnimation(int r, Animation.AnimationListener listener) {
            final Animation a = AnimationUtils.loadAnimation(appContext, r);
            if (listener != null) {
                a.setAnimationListener(listener);
            }
            return a;
        }

        @Override
        public void animateIn() {
            animationRunning = true;
            // The overlay replaces frame 0 while the ticker runs. animateOut() reverses this and
            // attaches collapseListener.
            frameArray[0].setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
            overlayView.startAnimation(createAnimation(inAnimRes, null));
            frameArray[0].startAnimation(createAnimation(gravityMode, null));
        }

        @Override
        public void animateOut() {
            frameArray[0].setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
            frameArray[0].startAnimation(createAnimation(alphaLevel, null));
            overlayView.startAnimation(
                    createAnimation(pushDownOutAnim, collapseListener));
        }

    }

    /**
     * TextSwitcher subclass that refreshes the ticker text when its size changes.
     */
    public static class SizeAwareTextSwitcher extends TextSwitcher {

        public SizeAwareTextSwitcher(Context context) {
            super(context);
        }

        /**
         * When the size changes, the current line is re-wrapped for the new width.
         */
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);
            if (controller != null) {
                controller.refreshText();
            }
        }
    }

    public static class NetworkSpeedText {
        static long lastUpdateTime = 0;
        static long lastTxBytes;
        static long lastRxBytes;
        static DecimalFormat speedFormat = new DecimalFormat("##0.00");
        static String speedText;
        static float rxSpeed;
        static float txSpeed;

        public static CharSequence getSpeedText(int direction) {
            // Calls less than 100 ms after the last update return null, so callers must keep
            // showing the previous text.
            long elapsedTime = SystemClock.elapsedRealtime() - lastUpdateTime;
            if (elapsedTime < 100)
                return null;

            // Each index marks where a two-character " ▲" or " ▼" suffix starts, so the size and
            // shift spans cover exactly that suffix. A value of -1 means there is no suffix to
            // style.
            int smallIndex = -1;
            int smallIndex2 = -1;
            // When direction is not positive, the speeds are not recomputed and speedText from the
            // previous call is reused. The byte counters are still reset below.
            if (direction > 0) {
                // Dividing the byte delta by elapsed milliseconds and scaling by 1000 gives bytes
                // per second; for example, 5000 bytes over 500 ms gives 10000 B/s.
                txSpeed = (TrafficStats.getTotalTxBytes() - lastTxBytes) * 1000 / elapsedTime;
                rxSpeed = (TrafficStats.getTotalRxBytes() - lastRxBytes) * 1000 / elapsedTime;
                StringBuilder sb = new StringBuilder(128);
                if (direction == 1) {
                    sb.append(formatSpeed(rxSpeed));
                    smallIndex = sb.length();
                    if (rxSpeed != 0)
                        sb.append(" ▼");
                    else
                        sb.append(" ▽");
                } else if (direction == 2) {
                    sb.append(formatSpeed(txSpeed));
                    smallIndex = sb.length();
                    if (txSpeed != 0)
                        sb.append(" ▲");
                    else
                        sb.append(" △");
                } else {
                    sb.append(formatSpeed(txSpeed));
                    smallIndex2 = sb.length();
                    if (txSpeed != 0)
                        sb.append(" ▲\n");
                    else
                        sb.append(" △\n");
                    sb.append(formatSpeed(rxSpeed));
                    smallIndex = sb.length();
                    if (rxSpeed != 0)
                        sb.append(" ▼");
                    else
                        sb.append(" ▽");
                }

                speedText = sb.toString();
            }

            // The baseline is taken after the computation, so the next call measures only the
            // traffic since this point.
            lastUpdateTime = SystemClock.elapsedRealtime();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();

            SpannableString ss = new SpannableString(speedText);
            if (smallIndex > 0) {
                ss.setSpan(new RelativeSizeSpan(0.80f), smallIndex, smallIndex + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(new BaselineShiftSpan(0.1f), smallIndex, smallIndex + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (smallIndex2 > 0) {
                ss.setSpan(new RelativeSizeSpan(0.80f), smallIndex2, smallIndex2 + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(new BaselineShiftSpan(0.1f), smallIndex2, smallIndex2 + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            return ss;
        }

        private static String formatSpeed(float speed) {
            // Zero prints without decimals. Otherwise the value is scaled by 1024 per unit and
            // printed with two decimals, so 512 gives "512.00 B/s" and 1536 gives "1.50 K/s".
            if (speed == 0)
                return "0 B/s";
            else if (speed < 1024)
                return speedFormat.format(speed) + " B/s";
            else if (speed < 1048576)
                return speedFormat.format(speed / 1024) + " K/s";
            else
                return speedFormat.format(speed / 1048576) + " M/s";
        }

        public static class BaselineShiftSpan extends MetricAffectingSpan {
            double shiftFactor = 0.5;

            public BaselineShiftSpan() {
            }

            public BaselineShiftSpan(double factor) {
                this.shiftFactor = factor;
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                // The ascent is negative, so adding a fraction of it raises the baseline. With
                // factor 0.1 the text moves up by a tenth of the ascent.
                tp.baselineShift += (int) (tp.ascent() * shiftFactor);
            }

            @Override
            public void updateMeasureState(TextPaint tp) {
                // This applies the same shift as drawing so that measured metrics match what is
                // drawn.
                tp.baselineShift += (int) (tp.ascent() * shiftFactor);
            }
        }
    }
}
