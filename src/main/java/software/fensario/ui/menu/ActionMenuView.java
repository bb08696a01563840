/*
 * Builds a horizontal row with one clickable vertical cell per ActionMenuItem, in list order, each
 * showing the item's icon above its title. A cell's view id is the item's index. Clicks forward
 * that index to the OnSwipeItemClickListener only while the owning SwipeItemView reports its menu
 * open. Once listeners are set, setLayout must have been called before any click or
 * notifyMenuOpen, since both then read the owning view.
 */
package software.fensario.ui.menu;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionMenuView extends LinearLayout implements View.OnClickListener {

	private SwipeItemView swipeItemView;
	/**
	 * Holds icons only for items that have one, so an index here can differ from an item's cell
	 * id.
	 */
	private ArrayList<ImageView> iconViews;
	private int position;
	private ListView listView;
	private OnSwipeItemClickListener onSwipeItemClickListener;
	private ActionMenuContext menuContext;
	private MenuOpenListener menuOpenListener;

	public ActionMenuView(ActionMenuContext menuContext, ListView listView) {
		super(menuContext.getContext());
		this.listView = listView;
		this.menuContext = menuContext;
		iconViews = new ArrayList<ImageView>();
		int i = 0;
		for (ActionMenuItem item : menuContext.getItems()) {
			addItem(item, i++);
		}
	}
	
	private ImageView createIcon(ActionMenuItem item) {
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(item.getIcon());
		return iv;
	}

	/**
	 * The cell is item.getWidth() pixels wide and fills the row's height. A null or empty title
	 * adds no text view, and a null icon adds no image.
	 */
	private void addItem(ActionMenuItem item, int id) {
		LayoutParams params = new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT);
		LinearLayout parent = new LinearLayout(getContext());
		parent.setId(id);
		parent.setGravity(Gravity.CENTER);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setLayoutParams(params);
		parent.setBackgroundDrawable((item.getBackground()));
		parent.setOnClickListener(this);
		addView(parent);
		
		if (item.getIcon() != null) {
			ImageView iv = createIcon(item);
			iconViews.add(iv);
			parent.addView(iv);
		}
	  
		if (!TextUtils.isEmpty(item.getTitle())) {
			parent.addView(createTitle(item));
		}
	}

	private TextView createTitle(ActionMenuItem item) {
		TextView tv = new TextView(getContext());
		tv.setText(item.getTitle());
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(item.getTextSize());
		tv.setTextColor(item.getTextColor());
		return tv;
	}

	/**
	 * Called by SwipeItemView once its opening animation ends.
	 */
	public void notifyMenuOpen() {
		if (menuOpenListener != null && swipeItemView.isMenuOpen())
			menuOpenListener.onMenuOpen(this);
	}

	public ArrayList<ImageView> getIconsImageViews() {
		return iconViews;
	}

	public ListView getListView() {
		return listView;
	}

	public OnSwipeItemClickListener getOnSwipeItemClickListener() {
		return onSwipeItemClickListener;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public void onClick(View view) {
		if (onSwipeItemClickListener != null && swipeItemView.isMenuOpen()) {
			onSwipeItemClickListener.onItemClick(this, menuContext, view.getId());
		}
	}

	public void setLayout(SwipeItemView layout) {
		swipeItemView = layout;
	}

	public void setOnMenuOpenListener(MenuOpenListener menuOpenListener) {
		this.menuOpenListener = menuOpenListener;
	}

	public void setOnSwipeItemClickListener(OnSwipeItemClickListener onSwipeItemClickListener) {
		this.onSwipeItemClickListener = onSwipeItemClickListener;
	}

	/**
	 * Set by SwipeItemView.setPosition, so click listeners can read the list row through
	 * getPosition.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public static interface MenuOpenListener {
		void onMenuOpen(ActionMenuView menu);
	}

	public interface OnSwipeItemClickListener {
		void onItemClick(ActionMenuView menu, ActionMenuContext context, int itemId);
	}

}
