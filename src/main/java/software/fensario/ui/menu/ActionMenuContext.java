/*
 * Holds the context and the mutable item list for one menu. Callers fill getItems() before
 * building an ActionMenuView, which reads the list once in its constructor.
 */
package software.fensario.ui.menu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ActionMenuContext {

	private Context context;
	private List<ActionMenuItem> items;
	
	public ActionMenuContext(Context context) {
		this.context = context;
		items = new ArrayList<ActionMenuItem>();
	}
	
	public Context getContext() {
		return context;
	}

	public List<ActionMenuItem> getItems() {
		return items;
	}

}
