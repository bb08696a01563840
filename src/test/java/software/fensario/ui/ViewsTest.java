/*
 * Robolectric tests of two touch-driven views. They feed synthetic MotionEvents that differ only
 * in time and x, after fixing sizes with exact measure specs. The first test checks that a left
 * swipe on a SwipeItemView opens its 100 px action menu, notifies the open listener, and that a
 * tap closes it again. The second test checks that SnapScrollView snaps a drag of more than half a
 * 200 px item to the next item, and treats a quick short move back as a fling.
 */
package software.fensario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import software.fensario.ui.menu.ActionMenuContext;
import software.fensario.ui.menu.ActionMenuView;
import software.fensario.ui.menu.SwipeItemView;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The arguments are down time 0, the event time, the action, x, y fixed at 50 and meta state
     * 0.
     */
    private static MotionEvent touch(int action, long time, float x) {
        return MotionEvent.obtain(0, time, action, x, 50, 0);
    }

    /**
     * Exact specs fix the sizes: the row is 480 x 100 and the pager is 600 x 100.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void swipeLeftOpensTheRightMenuAndATapClosesIt() {
        ActionMenuView menu = new ActionMenuView(new ActionMenuContext(context), null);
        menu.addView(new View(context), new LinearLayout.LayoutParams(100, 50));
        List<ActionMenuView> opened = new ArrayList<>();
        menu.setOnMenuOpenListener(opened::add);
        SwipeItemView row = new SwipeItemView(new View(context), null, menu);
        layout(row, 480, 100);

        // The drag from x 400 to 250 is 150 px to the left, more than the 100 px menu; the later
        // check of -100 shows the open position is the menu width, not the drag length.
        row.handleTouch(touch(MotionEvent.ACTION_DOWN, 0, 400));
        row.handleTouch(touch(MotionEvent.ACTION_MOVE, 1000, 250));
        row.handleTouch(touch(MotionEvent.ACTION_UP, 2000, 250));
        assertTrue(row.isMenuOpen());
        // The main looper is moved 400 ms ahead so the scroll animation's time passes; two
        // computeScroll calls then step the content to its end position.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        row.computeScroll();
        row.computeScroll();
        assertEquals(-100, row.getContentView().getLeft());
        assertSame(menu, opened.get(0));

        // A down and up at the same x, with no move, counts as a tap and closes the open menu.
        row.handleTouch(touch(MotionEvent.ACTION_DOWN, 3000, 200));
        row.handleTouch(touch(MotionEvent.ACTION_UP, 3100, 200));
        assertFalse(row.isMenuOpen());
    }

    @Test
    public void dragOverHalfAnItemSnapsToTheNextOne() {
        SnapScrollView pager = new SnapScrollView(context);
        LinearLayout items = new LinearLayout(context);
        for (int i = 0; i < 3; i++)
            items.addView(new View(context), new LinearLayout.LayoutParams(200, 100));
        pager.addView(items);
        List<Integer> selected = new ArrayList<>();
        pager.setListener(new SnapScrollView.Listener() {
            public void onItemScrolled(View item, float scrollPos) {}
            public void onItemSelected(int selitem) { selected.add(selitem); }
            public void onTouch(MotionEvent e) {}
        });
        // Three horizontal 200 px items fill the 600 px pager exactly.
        layout(pager, 600, 100);
        assertEquals(0, pager.getActiveItem());

        // A 250 px drag to the left is more than half of a 200 px item, so the pager snaps to item
        // 1; the listener reported item 0 first, then item 1.
        pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 400));
        pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000, 150));
        pager.onTouchEvent(touch(MotionEvent.ACTION_UP, 2000, 150));
        assertEquals(1, pager.getActiveItem());
        assertEquals(List.of(0, 1), selected);

        // after a tap, a quick flick back shorter than half an item is a fling from where it began
        pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 2500, 500));
        pager.onTouchEvent(touch(MotionEvent.ACTION_UP, 2550, 500));
        // This move is 80 px to the right in 30 ms, less than the 100 px half item but fast, so
        // the pager flings back to item 0.
        pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 3000, 300));
        pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3010, 330));
        pager.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3020, 360));
        pager.onTouchEvent(touch(MotionEvent.ACTION_UP, 3030, 380));
        assertEquals(0, pager.getActiveItem());
    }
}
