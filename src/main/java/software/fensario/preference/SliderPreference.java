/*
 * Maps slider progress 0..(max - min) / interval onto values min + progress * interval. The value
 * is held in memory while the user drags and is persisted when the drag ends, if the change
 * listener accepts it. onCreateView builds a vertical layout: the standard preference row, then
 * the SeekBar, then an empty preview box. onBindView finds the SeekBar and the preview box again
 * by child index 1 and 2, so that order must not change. The optional check box in the widget
 * frame writes its state straight to shared preferences and calls notifyChanged, which leads to a
 * new bind.
 */
package software.fensario.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import software.fensario.xmiui.ResourceIds;

/**
 * An int preference set with a slider from min to max in steps of interval. With isCheckable a
 * check box turns the setting on and off; its state is stored under key + "_enable". Below the
 * slider lies a preview box, first hidden, that the listener may fill and show.
 */
public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener {

	public interface SliderListener {
		/** The value while the slider is dragged. */
		void onValueChanged(int value, SliderPreference preference);

		/** The preview box, hidden, each time the slider is shown. */
		void onBindPreview(LinearLayout layout);
	}

	private final boolean checkable;
	/**
	 * interval and scale are clamped to at least 1; scale is not used for any value here and is
	 * only handed out through getScale.
	 */
	private final int min, max, interval, scale;
	private int value;
	private SliderListener listener;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SliderPreference);
		checkable = a.getBoolean(ResourceIds.Styleable.SliderPreference_isCheckable, false);
		min = a.getInt(ResourceIds.Styleable.SliderPreference_min, 0);
		max = a.getInt(ResourceIds.Styleable.SliderPreference_max, 100);
		// A 0 or negative interval attribute becomes 1, so the divisions in onBindView can never
		// divide by zero.
		interval = Math.max(1, a.getInt(ResourceIds.Styleable.SliderPreference_interval, 1));
		scale = Math.max(1, a.getInt(ResourceIds.Styleable.SliderPreference_scale, 1));
		a.recycle();
	}

	public int getValue() {
		return value;
	}

	public int getScale() {
		return scale;
	}

	public void setSliderListener(SliderListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default attribute that is not an int falls back to min.
		return a.getInt(index, min);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With no stored value the default is persisted at once, so the key exists before the
		// slider is ever moved.
		value = restorePersistedValue ? getPersistedInt(min) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(value);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Context context = getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The base row stays as child 0; its widget_frame is where the check box goes.
		layout.addView(super.onCreateView(parent));
		if (checkable) {
			ViewGroup widgetFrame = layout.findViewById(android.R.id.widget_frame);
			widgetFrame.addView(new CheckBox(context));
			// The frame is made visible explicitly so that the added check box shows.
			widgetFrame.setVisibility(View.VISIBLE);
		}
		layout.addView(new SeekBar(context));
		LinearLayout preview = new LinearLayout(context);
		preview.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preview);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		LinearLayout layout = (LinearLayout) view;
		SeekBar seekBar = (SeekBar) layout.getChildAt(1);
		// The listener is detached while max and progress are set, so these changes made in code
		// don't call back into this preference.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax((max - min) / interval);
		// Example: min 10, max 100, interval 5 gives max 18; a value of 27 gives progress 3, which
		// is shown as 25 because integer division rounds toward min.
		seekBar.setProgress((value - min) / interval);
		seekBar.setOnSeekBarChangeListener(this);
		if (checkable) {
			CompoundButton check = (CompoundButton) ((ViewGroup) view.findViewById(android.R.id.widget_frame)).getChildAt(0);
			check.setOnCheckedChangeListener(null);
			// The check box state is read from key + "_enable" and is false when nothing is
			// stored; the slider is enabled only while the box is checked.
			check.setChecked(getSharedPreferences().getBoolean(getKey() + "_enable", false));
			check.setOnCheckedChangeListener(this);
			seekBar.setEnabled(check.isChecked());
		}
		LinearLayout preview = (LinearLayout) layout.getChildAt(2);
		// The preview box is emptied and hidden on every bind, so a listener must fill it and show
		// it again in onBindPreview each time.
		preview.removeAllViews();
		preview.setVisibility(View.GONE);
		if (listener != null)
			listener.onBindPreview(preview);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser)
			return;
		// Example: min 10, interval 5, progress 3 gives 25. Only user moves get here, so the
		// setProgress call in onBindView never changes value.
		value = min + progress * interval;
		if (listener != null)
			listener.onValueChanged(value, this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// If the listener rejects the value, the field keeps the dragged number while the stored
		// value stays the old one.
		if (callChangeListener(value))
			persistInt(value);
	}

	@Override
	public void onCheckedChanged(CompoundButton check, boolean isChecked) {
		// apply writes asynchronously; notifyChanged rebinds the view, so the slider's enabled
		// state follows the box.
		getSharedPreferences().edit().putBoolean(getKey() + "_enable", isChecked).apply();
		notifyChanged();
	}
}
