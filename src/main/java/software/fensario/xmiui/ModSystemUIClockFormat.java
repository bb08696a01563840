/*
 * An activity for composing a SimpleDateFormat pattern for the status bar clock. Symbol buttons
 * edit the text field, and every text change re-renders a sample from the current time. A handler
 * repeats that each second. An invalid pattern shows an error and disables Apply. Apply stores the
 * pattern in the package's world-readable preferences and broadcasts it with the
 * MOD_SYSTEMUI_APPLY action before closing the screen.
 */
package software.fensario.xmiui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import miui.app.Activity;

public class ModSystemUIClockFormat extends Activity {
	TextView sampleView;
	EditText formatInput;
	/**
	 * A single instance is reused; each sample refresh re-applies the current pattern to it.
	 */
	SimpleDateFormat dateFormat;
	Button applyButton;
	SharedPreferences prefs;
	
	/***
	 * Button click listener. Inserts a pattern symbol according to the pressed button,
	 * or clears, applies or deletes the last character of the format.
	 */
	OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int idx = 0;
			// Stays empty for ids not listed, including clear, apply and backspace, which are
			// handled below. A button with an unlisted id falls into the insert branch and
			// replaces any selected text with nothing.
			String symbol = "";
			int id = v.getId();
			
			switch (id) {
				case R.id.year_short: symbol = "yy"; break;
				case R.id.year_long: symbol = "yyyy"; break;
				case R.id.month_digit: symbol = "MM"; break;
				case R.id.day_in_month: symbol = "dd"; break;
				case R.id.month_name_short: symbol = "MMM"; break;
				case R.id.month_name_full: symbol = "MMMM"; break;
				case R.id.day_name_in_week_short: symbol = "E"; break;
				case R.id.day_name_in_week_full: symbol = "EEEE"; break;
				
				case R.id.hour_in_day_0_23: symbol = "HH"; break;
				case R.id.hour_in_am_pm_1_12: symbol = "hh"; break;
				case R.id.minute_in_hour: symbol = "mm"; break;
				case R.id.second_in_minute: symbol = "ss"; break;
				case R.id.am_pm_marker: symbol = "a"; break;
				
				case R.id.new_line: symbol = "\n"; break;
				case R.id.space: symbol = " "; break;
				case R.id.colon: symbol = ":"; break;
				case R.id.comma: symbol = ","; break;
				case R.id.dot: symbol = "."; break;
			}
			
			if (id == R.id.clear) {
				formatInput.setText("");
			} else if (id == R.id.apply) {
				applyFormat();
			} else if (id == R.id.backspace) {
				String format = formatInput.getText().toString();
				// Always removes the last character, wherever the cursor is, and puts the cursor
				// at the new end. For example, "HH:mm" becomes "HH:m" with the cursor at 4. Empty
				// text is left unchanged.
				idx = format.length();
				if (idx > 0) {
					format = format.substring(0, idx-1);
					formatInput.setText(format);
					formatInput.setSelection(idx-1);
				}
			} else {
				// Selection positions are -1 when there is none, so they are clamped to 0. min/max
				// orders a selection made backwards. For example, with the cursor at 2 in "HHmm",
				// the colon button gives "HH:mm".
				idx = Math.max(formatInput.getSelectionStart(), 0);
				int end = Math.max(formatInput.getSelectionEnd(), 0);
				formatInput.getText().replace(Math.min(idx, end), Math.max(idx, end), symbol, 0, symbol.length());
			}
			
			// Collapses any remaining selection to its end point.
			formatInput.setSelection(formatInput.getSelectionEnd());
		}
	};
	
	
	/***
	 * Tries to refresh the date sample.
	 */
	void updateSample() {
		try {
			// applyPattern throws IllegalArgumentException for an invalid pattern, which lands in
			// the catch. An empty pattern formats to an empty sample and keeps Apply enabled.
			dateFormat.applyPattern(formatInput.getText().toString());
			sampleView.setText(dateFormat.format(Calendar.getInstance().getTime()));
			applyButton.setEnabled(true);
		} catch (Throwable t) {
			sampleView.setText("Wrong date format!");
			applyButton.setEnabled(false);
		}
	}
	
	
	/***
	 * Binds the button listener to all buttons in the given view group (recursive)
	 */
	void bindClickListeners(ViewGroup group, OnClickListener listener) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button)
				v.setOnClickListener(buttonListener);
			else if (v instanceof ViewGroup)
				bindClickListeners((ViewGroup)v, listener);
		}
	}
	
	
	/***
	 * Saves the date format, broadcasts it and closes the activity.
	 */
	void applyFormat() {
		String format = formatInput.getText().toString();
		// commit writes synchronously, so the value is saved before the broadcast below is sent.
		prefs.edit().putString("pref_cat_systemui_statusbar_clock_format", format).commit();
		Intent i = new Intent("software.fensario.xmiui.MOD_SYSTEMUI_APPLY");
		i.putExtra("clock_format", format);
		this.sendBroadcast(i);
		
		Toast.makeText(this, R.string.applied, Toast.LENGTH_SHORT).show();
		this.finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.custom_date_format);
		@SuppressLint("WorldReadableFiles") 
		SharedPreferences worldReadablePrefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_WORLD_READABLE);
		
		prefs = worldReadablePrefs;
		dateFormat = new SimpleDateFormat();
		sampleView = (TextView)findViewById(R.id.date_sample);
		formatInput = (EditText)findViewById(R.id.date_format);
		applyButton = (Button)findViewById(R.id.apply);
		
		formatInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSample();
			}
		});
		
		ViewGroup container = (ViewGroup)sampleView.getParent();
		bindClickListeners(container, buttonListener);
		
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (v instanceof Button)
				v.setOnClickListener(buttonListener);
		}

		// Refreshes the sample every second until the screen is destroyed
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						if (isDestroyed())
							break;
						sendEmptyMessageDelayed(0, 1000);
						updateSample();
						break;
				}
			}
		}.sendEmptyMessageDelayed(0, 1000);
		
		// setText fires afterTextChanged, so the sample is rendered at once. With nothing saved,
		// the field starts empty.
		String pref = prefs.getString("pref_cat_systemui_statusbar_clock_format", "");
		formatInput.setText(pref);
		formatInput.setSelection(pref.length());
	}
}
