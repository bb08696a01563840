/*
 * Frame layout that paints up to two bitmaps behind each child it draws: a reflection centered
 * horizontally just below the child's icon view, and a shadow centered at the top. Both are
 * painted before super.drawChild, so the child appears over them.
 */
package software.fensario.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import software.fensario.xmiui.R;

public class IconContainer extends FrameLayout {
	
	private Bitmap shadowBitmap = null;
	private Bitmap reflectionBitmap = null;
	private int reflectionGap= 0;

	public IconContainer(Context context) {
		super(context);
	}

	public IconContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	};

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The reflection's top sits reflectionGap pixels below the bottom of the child's
		// R.id.icon_icon view. In a 100 px wide container, a 60 px bitmap gets its left edge at
		// (100 - 60) / 2 = 20.
		if (reflectionBitmap != null) {
			View iconView = child.findViewById(R.id.icon_icon);
			canvas.drawBitmap(reflectionBitmap,
					(getMeasuredWidth() - reflectionBitmap.getWidth()) / 2,
					iconView.getBottom() + reflectionGap, null);
		}
		if (shadowBitmap != null) {
			canvas.drawBitmap(shadowBitmap,
					(getMeasuredWidth() - shadowBitmap.getWidth()) / 2,
					0, null);
		}
		return super.drawChild(canvas, child, drawingTime);
	};
		
	/**
	 * The replaced bitmap is recycled, so ownership passes to the container and the caller must
	 * not use the old bitmap again.
	 */
	public void setReflectionBitmap(Bitmap reflectionBitmap) {
		if (this.reflectionBitmap != null) {
			this.reflectionBitmap.recycle();
		}
		this.reflectionBitmap = reflectionBitmap;
	}

	public void setReflectionGap(int reflectionGap) {
		this.reflectionGap = reflectionGap;
	}

	public void setShadowBitmap(Bitmap shadowBitmap) {
		if (this.shadowBitmap != null) {
			this.shadowBitmap.recycle();
		}
		this.shadowBitmap = shadowBitmap;
	}

}
