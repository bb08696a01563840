/*
 * Horizontal scroller that keeps one item of its LinearLayout child centered and snaps to whole
 * items. onLayout pads the row with a one-item-wide Space at each end, so the first and last items
 * can reach the center, and derives the metrics every scroll formula uses. Touch handling tells
 * horizontal drags from vertical moves and picks a target item on release or on a fast fling. Each
 * draw reports nearby item offsets to the Listener, and a selection is announced only when it
 * changes.
 */
package software.fensario.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;

public class SnapScrollView extends HorizontalScrollView {

	LinearLayout itemContainer;
	Context context;
	float itemWidth;
	float paddingLeft, paddingRight;
	float viewWidth;
	float viewCenterX;
	float thirdViewWidth;
	private GestureDetector flingDetector;
	int previousItem = -1;
	int activeItem = -1;
	float touchDownX, touchDownY;
	private boolean scrollCandidate;
	private boolean dragging;
	int itemCount;
	private static float touchSlop = 20;

	Listener listener;

	public SnapScrollView(Context context) {
		this(context, null, 0);
	}

	public SnapScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SnapScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		flingDetector = new GestureDetector(new FlingListener(getContext()));
	}

	/**
	 * onItemSelected fires only when the active item differs from the last one announced, so
	 * repeated snaps to the same item stay silent.
	 */
	void dispatchActiveItem() {
		if (activeItem != previousItem) {
			previousItem = activeItem;
			if (listener != null)
				listener.onItemSelected(activeItem);
		}
	}

	/**
	 * Item n begins at (n + 1) * itemWidth because of the leading spacer, and subtracting
	 * viewCenterX - paddingLeft puts its center at the view's center. With itemWidth 100 and a 400
	 * px view, item 2 gives 300 - (200 - 50) = 150.
	 */
	void scrollToItem(int n) {
		activeItem = n;
		scrollTo(
				(int) ((n + 1) * itemWidth - (viewCenterX - paddingLeft)),
				0);
		dispatchActiveItem();
	}

	/**
	 * Before any item is active this only records n without scrolling, and the next onLayout then
	 * smooth-scrolls to it.
	 */
	public void smoothScrollToItem(int n) {
		if (activeItem < 0)
			activeItem = n;
		else {
			activeItem = n;

			smoothScrollTo(
					(int) ((n + 1) * itemWidth - (viewCenterX - paddingLeft)),
					0);
			dispatchActiveItem();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean drawn;
		if (!(child instanceof LinearLayout))
			drawn = super.drawChild(canvas, child, drawingTime);
		else {

			// relativePosition is the distance from the view's center to a child's center, in item
			// widths. It is 0 when centered and positive when the child lies left of center. With
			// scrollX 150, viewCenterX 200 and itemWidth 100, a child at left 300 gives 0. Only
			// children within two items are reported, and that includes the spacers.
			float scrollX = getScrollX();
			for (int c = 0; c < itemContainer.getChildCount(); c++) {
				View currentChild = itemContainer.getChildAt(c);
				float childLeft = currentChild.getLeft();
				float relativePosition = (scrollX + viewCenterX - childLeft - paddingLeft )
						/ itemWidth;
				if (relativePosition >= -2 && relativePosition <= 2) {
					if (listener != null) {
						listener.onItemScrolled(currentChild,
								relativePosition);
					}
				}
			}
			drawn = super.drawChild(canvas, child, drawingTime);
		}
		return drawn;
	}

	public int getActiveItem() {
		return activeItem;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View v;
		// Metrics are recomputed only when bounds change. A row already starting with a Space was
		// padded before, so the count skips both spacers and the width comes from the first real
		// item.
		if (changed) {
			v = getChildAt(0);
			if (v == null || !(v instanceof LinearLayout))
				return;
			itemContainer = (LinearLayout) v;
			if (itemContainer.getChildCount() == 0) {
				return;
			}

			v = itemContainer.getChildAt(0);
			if (!(v instanceof Space)) {



				itemCount = itemContainer.getChildCount();
				itemWidth = v.getMeasuredWidth();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						(int) itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
				Space spc = new Space(context);
				itemContainer.addView(spc, 0, lp);
				spc = new Space(context);
				itemContainer.addView(spc, itemContainer.getChildCount(), lp);

				 
			 
			}
			else {
				itemCount = itemContainer.getChildCount() - 2;
				itemWidth = itemContainer.getChildAt(1).getMeasuredWidth();
			}

			paddingLeft = itemWidth / 2;
			paddingRight = itemWidth / 2;

			viewWidth = this.getMeasuredWidth();
			viewCenterX = viewWidth / 2; 
			thirdViewWidth = viewWidth / 3;
			
		}
		if (activeItem < 0)
			scrollToItem(0);
		else
			smoothScrollToItem(activeItem);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldL, int oldT) {
		super.onScrollChanged(l, t, oldL, oldT);
		// Redraws the row on each scroll step so drawChild reports fresh positions to
		// onItemScrolled.
		itemContainer.invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (listener != null)
			listener.onTouch(ev);
		boolean isTouchEventHandled = true;
		// During a horizontal drag the fling detector sees events first. If it takes the event,
		// the release snap below is skipped. It sees each touch-down too, where a fling starts.
		if (dragging && flingDetector.onTouchEvent(ev))
			return isTouchEventHandled;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			flingDetector.onTouchEvent(ev);
			dragging = false;
			scrollCandidate = true;
			touchDownX = ev.getX();
			touchDownY = ev.getY();
			isTouchEventHandled = super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// d is positive when the finger moved left, which advances. Under half an item the
			// view snaps back. A drag between half a width and one full width still moves one
			// item. With itemWidth 100, d = 70 moves +1 and d = 250 moves +2, clamped to
			// 0..itemCount - 1.
			if (dragging) {
				float d = touchDownX - ev.getX();
				if (Math.abs(d) < paddingLeft)
					smoothScrollToItem(activeItem);
				else {
					int n = activeItem + (int) (d / itemWidth);
					if (n == activeItem) {
						if (d > 0)
							activeItem++;
						else
							activeItem--;
					} else
						activeItem = n;
					if (activeItem > itemCount - 1)
						activeItem = itemCount - 1;
					if (activeItem < 0)
						activeItem = 0;
					smoothScrollToItem(activeItem);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				isTouchEventHandled = super.onTouchEvent(ev);
				break;
			}
			if (!scrollCandidate)
				break;
			// The first axis that exceeds touchSlop while also being larger than the other
			// decides. Horizontal starts dragging, while vertical ends candidacy so later moves
			// are ignored.
			float diffx = Math.abs(ev.getX() - touchDownX);
			float diffy = Math.abs(ev.getY() - touchDownY);
			if (((diffx > diffy) && (diffx > touchSlop)) == true) {
				dragging = true;
				scrollCandidate = false;
				isTouchEventHandled = super.onTouchEvent(ev);
			} else if (diffy > diffx && diffy > touchSlop)
				scrollCandidate = false;// scrolling is out
			break;
		default:
			isTouchEventHandled = super.onTouchEvent(ev);
			break;
		}
		return isTouchEventHandled;
	}

	class FlingListener extends GestureDetector.SimpleOnGestureListener {

		private float friction = ViewConfiguration.getScrollFriction();
		private float decelerationRatio = (float) (Math.log(0.78) / Math
				.log(0.9));
		private float physicalDeceleration;

		public FlingListener(Context context) {
			// pixels per inch * gravity in inches per second squared * tuning factor
			physicalDeceleration = context.getResources().getDisplayMetrics().density
					* 160.0f
					* 386.0878f
					* 0.84f;
		}

		private double getSplineDeceleration(int velocity) {
			return Math
					.log((0.35f * Math.abs(velocity))
							/ (friction * physicalDeceleration));
		}

		/**
		 * Spline estimate: friction * deceleration * exp(ratio / (ratio - 1) * ln(0.35 * |v| /
		 * (friction * deceleration))). Using the absolute velocity makes the distance positive in
		 * both directions.
		 */
		private double getFlingDistance(int velocity) {
			double l = getSplineDeceleration(velocity);
			double decelMinusOne = decelerationRatio - 1.0;
			return friction * physicalDeceleration
					* Math.exp(decelerationRatio / decelMinusOne * l);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (!dragging)
					return true;
				double flingDistance = (velocityX != 0) ? getFlingDistance((int) velocityX)
						: 0;

				// A fling needs more than 5 px of travel and more than 300 px/s. Leftward flings
				// advance and rightward ones go back, always by at least one item, clamped at the
				// end they move toward. Returning true makes onTouchEvent skip its release snap.
				if ((e1.getX() - e2.getX() > 5)
						&& (Math.abs(velocityX) > 300f)) {
					int n = activeItem + (int) (flingDistance / itemWidth);
					if (n == activeItem)
						activeItem++;
					else
						activeItem = n;

					if (activeItem > itemCount - 1)
						activeItem = itemCount - 1;

					smoothScrollToItem(activeItem);
					return true;
				} else if ((e2.getX() - e1.getX() > 5)
						&& (Math.abs(velocityX) > 300f)) {
					int n = activeItem - (int) (flingDistance / itemWidth);
					if (n == activeItem)
						activeItem--;
					else
						activeItem = n;
					if (activeItem < 0)
						activeItem = 0;
					smoothScrollToItem(activeItem);
					return true;
				}
			} catch (Exception ex) {
				Log.e("Fling",
						"There was an error processing the Fling event:"
								+ ex.getMessage());
			}
			return false;
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		public void onItemScrolled(View item, float scrollPos);

		public void onItemSelected(int selectedItem);

		public void onTouch(MotionEvent e);
	}
}
