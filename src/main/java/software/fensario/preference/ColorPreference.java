package software.fensario.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * An int colour preference. Its dialog holds the colour as #AARRGGBB text; OK stores the colour
 * that Color.parseColor reads from it, and text that is not a colour stores nothing. The default
 * is a colour literal.
 */
public class ColorPreference extends DialogPreference {
	private int value;
	private EditText colorInput;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default attribute must be a colour literal such as "#FF000000"; text that
		// Color.parseColor cannot read throws while the preference is inflated.
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With nothing stored, a restore reads 0. A default is written at once so that later reads
		// of the key find it.
		value = restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(value);
	}

	@Override
	protected View onCreateDialogView() {
		colorInput = new EditText(getContext());
		// %08X prints the int's 32 bits as eight hex digits, so opaque red 0xFFFF0000 (a negative
		// int) shows as "#FFFF0000".
		colorInput.setText(String.format("#%08X", value));
		return colorInput;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult)
			return;
		try {
			int color = Color.parseColor(colorInput.getText().toString());
			// The field and the stored value change together, and only when the change listener
			// accepts the colour.
			if (callChangeListener(color)) {
				value = color;
				persistInt(color);
			}
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
			// not a colour, or empty: nothing is stored
		}
	}
}
