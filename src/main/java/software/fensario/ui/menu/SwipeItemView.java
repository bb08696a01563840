/*
 * Wraps one list row's content between two ActionMenuViews laid out just past its left and right
 * edges, and slides the content sideways to reveal one of them. The owner feeds touches to
 * handleTouch, which moves the content while dragging and opens or closes a menu on release.
 * openMenu and closeMenu start OverScroller animations that computeScroll applies frame by frame
 * through moveContent. A finished opening notifies that menu once, and check state is delegated to
 * Checkable content.
 */
package software.fensario.ui.menu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.OverScroller;

import software.fensario.xmiui.MiuiUtils;

public class SwipeItemView extends FrameLayout implements Checkable {
 
	private int menuState = MenuState.CLOSED;
	private int touchDownX;
	/**
	 * Field initializers run after the superclass constructor, so getContext() already works
	 * inside toPixels. The thresholds are 15 dp of travel and 500 dp per second.
	 */
	private int flingDistanceThreshold = toPixels(15);
	private int flingVelocityThreshold = toPixels(500);
	private boolean flingDetected;
	private GestureDetector.OnGestureListener gestureListener;
	private GestureDetector gestureDetector;
	private View contentView;
	private OverScroller openScroller;
	private OverScroller closeScroller;
	private int position;
	private boolean awaitingMenuOpen;
	int shadowHeight;
	private Interpolator closeInterpolator;
	private Interpolator openInterpolator;
	private ActionMenuView leftMenu, rightMenu;
	private ImageView shadowView;
	// Direction of current scroll
	private int slideDirection;
	private int closeStartOffset;

	public SwipeItemView(View content, ActionMenuView leftMenu, ActionMenuView rightMenu) {
		this(content, leftMenu, rightMenu, null, null);
	}

	public SwipeItemView(View content, ActionMenuView leftMenu, ActionMenuView rightMenu,
			Interpolator closeInterpolator, Interpolator openInterpolator) {
		super(content.getContext());
		this.closeInterpolator = closeInterpolator;
		this.openInterpolator = openInterpolator;
		this.contentView = content;
		// A missing menu becomes an empty ActionMenuView whose width measures zero, so moveContent
		// keeps the content from sliding toward that side.
		if (leftMenu == null)
			this.leftMenu = new ActionMenuView(new ActionMenuContext(content.getContext()), null);
		else 
			this.leftMenu = leftMenu;
		this.leftMenu.setLayout(this);
		if (rightMenu == null)
			this.rightMenu = new ActionMenuView(new ActionMenuContext(content.getContext()), null);
		else 
			this.rightMenu = rightMenu;
		this.rightMenu.setLayout(this);
		init();
	}

	private void measureAndLayout(View view){
		//force measure and layout of the given view
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
		 

		view.measure(widthMeasureSpec, heightMeasureSpec);
		int childLeft = view.getLeft();
		int childTop = view.getTop();
		int childRight = view.getRight();
		int childBottom = view.getBottom();
		 
		view.layout(
				childLeft, 
				childTop, 
				childRight, 
				childBottom
				);
	}
	
	private void init() {
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		gestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				flingDetected = false;
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				if (Math.abs(e1.getX() - e2.getX()) > flingDistanceThreshold
						&& Math.abs(velocityX) > flingVelocityThreshold) {
					flingDetected = true;
				}										
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		};
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		if (closeInterpolator != null) {
			closeScroller = new OverScroller(getContext(), closeInterpolator);
		} else {
			closeScroller = new OverScroller(getContext());
		}
		
		if (openInterpolator != null) {
			openScroller = new OverScroller(getContext(), openInterpolator);
		} else {
			openScroller = new OverScroller(getContext());
		}
		LayoutParams contentParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER_VERTICAL;
		// Ids 1 to 3 identify content, right menu and left menu among this frame's children. A
		// content id already set to 1 or more is kept.
		if (contentView.getId() < 1) {
			contentView.setId(1);
		}

		rightMenu.setId(2);
		rightMenu.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		leftMenu.setId(3);
		leftMenu.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		addView(contentView, contentParams);
		addView(rightMenu);
		addView(leftMenu);

		Context context = getContext(); 
		GradientDrawable shadowDrawable = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] {  0x404040, 0xC6C6C6C6, 0x404040 }
				);
 
		// The shadow strip is a horizontal gradient along the top edge. onLayout places it with
		// height shadowHeight, not the 20 in its params.
		shadowHeight = MiuiUtils.dpToPx(context, 0.67f);
		shadowView = new ImageView(context);
		shadowView.setImageDrawable(shadowDrawable);
		LayoutParams shadowParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				20);
		shadowParams.gravity = Gravity.TOP;
		addView(shadowView, shadowParams);
		awaitingMenuOpen = false;
		contentView.forceLayout();
	}

	/**
	 * Positive offsets shift the content left to reveal the right menu, and negative ones shift it
	 * right to reveal the left menu, each capped at that menu's width. With a 200 px right menu,
	 * offset 300 becomes 200, so the content spans -200 to width - 200.
	 */
	private void moveContent(int offset) {
		if (offset > 0) {
			if (Math.abs(offset) > rightMenu.getWidth()) {
				offset = rightMenu.getWidth();
			}
		} else {
			if (Math.abs(offset) > leftMenu.getWidth()) {
				offset = -leftMenu.getWidth();
			}
		}
				
		contentView.layout(-offset, contentView.getTop(), 
				contentView.getWidth() - offset, getMeasuredHeight());
		rightMenu.layout(contentView.getWidth() - offset, rightMenu.getTop(), 
				contentView.getWidth() + rightMenu.getWidth() - offset, rightMenu.getBottom());
		leftMenu.layout(-leftMenu.getWidth() - offset, leftMenu.getTop(), 
				-offset, leftMenu.getBottom());
	}

	private int toPixels(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getContext().getResources().getDisplayMetrics());
	}

	/**
	 * state is a MenuState value. awaitingMenuOpen makes computeScroll notify the menu
	 * once when the animation finishes.
	 */
	public void openMenu(int state) {
		// The animation lasts 350 ms. Offsets beyond the menu's width are capped by moveContent,
		// so the content stops with the menu fully shown.
		menuState = state;
		awaitingMenuOpen = true;
		if (state == MenuState.RIGHT_OPENED) {
			openScroller.startScroll(
					-contentView.getLeft(), 0,
					rightMenu.getWidth() + Math.abs(contentView.getLeft()), 0, 350);
		}
		else {
			openScroller.startScroll(
					contentView.getLeft(), 0, 
					leftMenu.getWidth() + Math.abs(contentView.getLeft()), 0, 350);
		}
		postInvalidate();
	}

	public boolean isMenuOpen() {
		return menuState != MenuState.CLOSED;
	}

	/**
	 * Every event also goes to the gesture detector, so a quick swipe sets flingDetected before
	 * the release is judged. The method returns false only when the release ends in closeMenu.
	 */
	public boolean handleTouch(MotionEvent ev) {
		boolean result = false;
		gestureDetector.onTouchEvent(ev);
		int eventAction = ev.getAction();
		int dx = 0;
		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = (int) ev.getX();
			flingDetected = false;
			break;

		case MotionEvent.ACTION_UP:
			float upDx = touchDownX - ev.getX();
			int left = contentView.getLeft();
			if (upDx > 0) {
				if (menuState == MenuState.LEFT_OPENED) {
					closeMenu();
				} else {
					// && binds tighter than ||, so a fling alone opens the menu. Otherwise the
					// swipe must cover half the menu's width and the content must be shifted past
					// half. With a 200 px menu, a 120 px leftward drag leaving left at -120 opens
					// it.
					if (flingDetected
							|| Math.abs(upDx) >= (rightMenu.getWidth() / 2)
							&& -left > (rightMenu.getWidth() / 2)) {
						openMenu(MenuState.RIGHT_OPENED);
						return true;
					}
				}
			} else {
				if (menuState == MenuState.RIGHT_OPENED) {
					closeMenu();
				} else {
					if (flingDetected
							|| Math.abs(upDx) >= (leftMenu.getWidth() / 2)
							&& left > (leftMenu.getWidth() / 2)) {
						openMenu(MenuState.LEFT_OPENED);
						return true;
					}
				}
			}
			closeMenu();
			return result;
		case MotionEvent.ACTION_MOVE:
			// dx is positive when the finger moves left and is offset by the open menu's width, so
			// a drag continues from where the content rests. With a 200 px right menu open, moving
			// right by 50 gives -50 + 200 = 150.
			dx = (int) (touchDownX - ev.getX());
			if (menuState == MenuState.RIGHT_OPENED) {
				dx += rightMenu.getWidth();
			}
			moveContent(menuState == MenuState.LEFT_OPENED
					? dx - leftMenu.getWidth() : dx);
			break;
		}

		return true;
	}

	public ActionMenuView getMenu(int side) {
		return side == 0 ? leftMenu : rightMenu;
	}

	/**
	 * The scroller runs from 0 to the current distance in 350 ms, and computeScroll applies
	 * slideDirection * (start - x). Content at left -150 gives direction 1 and start 150, so at x
	 * = 50 the offset is 100.
	 */
	public void closeMenu() {
		menuState = MenuState.CLOSED;
		if (contentView.getLeft() > 0) {
			slideDirection = -1;
		} else {
			slideDirection = 1;
		}
		closeStartOffset = Math.abs(contentView.getLeft());
		closeScroller.startScroll(0, 0, Math.abs(contentView.getLeft()), 0, 350);
		postInvalidate();
	}

	/**
	 * Called during drawing. Each active scroller step moves the content and posts another
	 * invalidate, and the first pass after an opening finishes notifies that menu once. Left-menu
	 * offsets are negated because they run in the negative direction.
	 */
	@Override
	public void computeScroll() {
		if (menuState == MenuState.RIGHT_OPENED) {
			if (openScroller.computeScrollOffset()) {
				moveContent(openScroller.getCurrX());
				postInvalidate();
			} else if (awaitingMenuOpen && openScroller.isFinished()) {
				awaitingMenuOpen = false;
				rightMenu.notifyMenuOpen();
			}
		} else if (menuState == MenuState.LEFT_OPENED) {
			if (openScroller.computeScrollOffset()) {
				moveContent(-openScroller.getCurrX());
				postInvalidate();
			} else if (awaitingMenuOpen && openScroller.isFinished()) {
				awaitingMenuOpen = false;
				leftMenu.notifyMenuOpen();
			}
		} else {
			if (closeScroller.computeScrollOffset()) {
				moveContent(slideDirection
						* (closeStartOffset - closeScroller.getCurrX()));
				postInvalidate();
			}
		}
	}

	public View getContentView() {
		return contentView;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Delegating to Checkable content lets list check state reach the row's content. Other content
	 * reads as unchecked and ignores setChecked and toggle.
	 */
	@Override
	public boolean isChecked() {
		if (contentView instanceof Checkable) {
			return ((Checkable) contentView).isChecked();
		}

		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		contentView.requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Closed layout: the content fills the width, the right menu starts at the right edge and
		// the left menu ends at x = 0. Both menus sit outside the visible area and are as tall as
		// the content.
		contentView.layout(0, 0, getMeasuredWidth(), contentView.getMeasuredHeight());
		rightMenu.layout(getMeasuredWidth(), 0, getMeasuredWidth() + rightMenu.getMeasuredWidth(), contentView.getMeasuredHeight());
		leftMenu.layout(-leftMenu.getMeasuredWidth(), 0, 0, contentView.getMeasuredHeight());
		shadowView.layout(0, 0, getMeasuredWidth(), shadowHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		contentView.measure(widthMeasureSpec, heightMeasureSpec);
		// Menus take their natural width and exactly this view's height, and measureAndLayout then
		// re-measures the content at its own size.
		rightMenu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		leftMenu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		measureAndLayout(contentView);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	@Override
	public void setChecked(boolean checked) {
		if (contentView instanceof Checkable) {
			((Checkable) contentView).setChecked(checked);
		}
	}

	public void setMenuHeight(int height) {
			// Only the right menu's height changes here. Its params are reapplied only when the
			// height differs, which requests a new layout.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rightMenu.getLayoutParams();
			if (params.height != height) {
				params.height = height;
				rightMenu.setLayoutParams(rightMenu.getLayoutParams());
			}
	}

	/**
	 * Copied to both menus so click callbacks can report the row.
	 */
	public void setPosition(int position) {
		this.position = position;
		rightMenu.setPosition(position);
		leftMenu.setPosition(position);
	}

	@Override
	public void toggle() {
		if (contentView instanceof Checkable) {
			((Checkable) contentView).toggle();
		}
	}

	// Menu states
	private static final class MenuState {
		static final int CLOSED = 0;
		static final int RIGHT_OPENED = 1;
		static final int LEFT_OPENED = 2;
	}
}
