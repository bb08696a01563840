// Stand-in for the Xposed framework's XResources: an app's resources with replacements that the
// module sets by id or by name; a replaced value is what the getters below answer.
package android.content.res;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class XResources extends Resources {
	private static int nextFakeId = 0x7e000000;
	private final Map<Integer, Object> replacements = new HashMap<>();

	public XResources(Resources base) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
	}

	public void setReplacement(int id, Object replacement) {
		if (replacement == null)
			replacements.remove(id);
		else
			replacements.put(id, replacement);
	}

	public void setReplacement(String pkg, String type, String name, Object replacement) {
		int id = getIdentifier(name, type, pkg);
		if (id == 0)
			throw new NotFoundException(pkg + ":" + type + "/" + name);
		setReplacement(id, replacement);
	}

	/** Gives a module resource an id in this app's resources. */
	public int addResource(Resources res, int id) {
		int fakeId;
		synchronized (XResources.class) {
			fakeId = nextFakeId++;
		}
		setReplacement(fakeId, new XResForwarder(res, id));
		return fakeId;
	}

	@Override
	public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
		Object replacement = replacements.get(id);
		if (replacement instanceof DrawableLoader) {
			try {
				return ((DrawableLoader) replacement).newDrawable(this, id);
			} catch (Throwable t) {
				throw new NotFoundException("cannot load the replacement of " + Integer.toHexString(id));
			}
		}
		if (replacement instanceof XResForwarder)
			return ((XResForwarder) replacement).getResources().getDrawable(((XResForwarder) replacement).getId(), theme);
		return super.getDrawable(id, theme);
	}

	@Override
	public int getColor(int id, Theme theme) throws NotFoundException {
		Object replacement = replacements.get(id);
		return replacement instanceof Integer ? (Integer) replacement : super.getColor(id, theme);
	}

	@Override
	public boolean getBoolean(int id) throws NotFoundException {
		Object replacement = replacements.get(id);
		return replacement instanceof Boolean ? (Boolean) replacement : super.getBoolean(id);
	}

	@Override
	public String[] getStringArray(int id) throws NotFoundException {
		Object replacement = replacements.get(id);
		if (replacement instanceof XResForwarder)
			return ((XResForwarder) replacement).getResources().getStringArray(((XResForwarder) replacement).getId());
		return super.getStringArray(id);
	}

	public static abstract class DrawableLoader {
		public abstract Drawable newDrawable(XResources res, int id) throws Throwable;
	}
}
