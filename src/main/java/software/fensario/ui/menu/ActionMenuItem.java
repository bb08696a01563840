/*
 * Carries display data for one menu action: title, icon, background, text color and size, and cell
 * width in pixels. The constructor assigns nothing, so a new instance reports null title and
 * drawables and zero numbers.
 */
package software.fensario.ui.menu;

import android.graphics.drawable.Drawable;

public class ActionMenuItem {

	private String title;
	private Drawable icon;
	private Drawable background;
	
	private int textColor;
	private int textSize;
	private int width;

	public ActionMenuItem() {
	}

	public int getTextColor() {
		return textColor;
	}
	
	public int getTextSize() {
		return textSize;
	}
	
	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Drawable getBackground() {
		return background;
	}

	public int getWidth() {
		return width;
	}
}
