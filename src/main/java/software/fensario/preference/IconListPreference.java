/*
 * Shows a ListPreference's entries as single-choice rows, each with an icon at its left drawn at
 * 32 dp. The icons come from an entryIcons array resource read in the constructor, or from
 * setEntryIcons, and are matched to entries by position. A tap hands the chosen entry value to the
 * change listener and stores it only on acceptance.
 */
package software.fensario.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import software.fensario.xmiui.ResourceIds;

/**
 * A list whose entries each show an icon. A choice is stored and closes the dialog only when the
 * change listener accepts it; otherwise the dialog stays open for the listener to close.
 */
public class IconListPreference extends ListPreference {
	private Drawable[] entryIcons;

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The preference's own icon and the entry icon array are read from the same styled
		// attributes; with no array given, entryIcons stays null and every row is drawn without an
		// icon.
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.IconPreference);
		setIcon(a.getDrawable(ResourceIds.Styleable.IconPreference_icon));
		int iconsId = a.getResourceId(ResourceIds.Styleable.IconPreference_entryIcons, 0);
		if (iconsId != 0) {
			TypedArray icons = context.getResources().obtainTypedArray(iconsId);
			entryIcons = new Drawable[icons.length()];
			for (int i = 0; i < entryIcons.length; i++)
				entryIcons[i] = icons.getDrawable(i);
			// All drawables are taken out before recycle, because a recycled typed array must not
			// be read again.
			icons.recycle();
		}
		a.recycle();
	}

	public void setEntryIcons(Drawable[] entryIcons) {
		this.entryIcons = entryIcons;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// 32 dp in pixels, e.g. 64 on a density of 2.0; it is worked out once per dialog and
		// captured by the adapter.
		final int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.select_dialog_singlechoice, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// An icon array shorter than the entries leaves the extra rows without an icon
				// instead of throwing.
				Drawable icon = entryIcons != null && position < entryIcons.length ? entryIcons[position] : null;
				if (icon != null)
					icon.setBounds(0, 0, size, size);
				// A null icon also clears any drawable left on a recycled row view.
				view.setCompoundDrawables(icon, null, null, null);
				return view;
			}
		};
		// findIndexOfValue gives -1 when the stored value is not one of the entry values, and then
		// no row starts checked.
		builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = getEntryValues()[which].toString();
				if (callChangeListener(value)) {
					setValue(value);
					dialog.dismiss();
				}
			}
		});
		// A null label gives the dialog no OK button, since a tap on a row is itself the choice.
		builder.setPositiveButton(null, null);
	}
}
