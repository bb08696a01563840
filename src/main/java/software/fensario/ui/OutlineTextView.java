/*
 * Text view that draws an outline around its text by rendering the text twice per frame: first as
 * a stroked pass in strokeColor, then as the normal filled pass in the view's own colors.
 */
package software.fensario.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

	private int strokeColor = Color.RED;
	private int strokeWidth = 2;

	public OutlineTextView(Context context) {
		this(context, null, 0);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saved so the original color states, not the stroke color, are restored before the fill
		// pass. With strokeWidth of zero or less, only the plain pass runs.
		ColorStateList states = getTextColors();
		
		if (strokeWidth > 0) { 
			TextPaint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeMiter(10);
	
			this.setTextColor(strokeColor);
	
			paint.setStrokeWidth(strokeWidth);
			super.onDraw(canvas);
	
			paint.setStyle(Paint.Style.FILL);
			this.setTextColor(states);
		}

		super.onDraw(canvas);
	}

	public void setStrokeColor(int c) {
		strokeColor = c;
	}

	public void setStrokeWidth(int w) {
		strokeWidth = w;
	}
}
