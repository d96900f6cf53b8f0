/*
 * Scales the view itself rather than its image: every touch event goes to a ScaleGestureDetector,
 * whose listener updates m_scale and moves the pivot to the pinch focus, and set_scale writes
 * m_scale to both axes at once.
 */
package zalvilix.lightmagnifier.glass;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows the frozen camera frame; a pinch scales it about the pinch's centre, never below its
 * fitted size. A new picture starts fitted.
 */
public class ZoomImageView extends ImageView
{
	float m_scale = 1;

	ScaleGestureDetector m_scale_detector;

	public ZoomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_scale_detector = new ScaleGestureDetector(context, new MyScaleListener());
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		set_scale(1);
	}

	void set_scale(float scale) {
		m_scale = scale;
		setScaleX(scale);
		setScaleY(scale);
	}

	private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// getScaleFactor is relative to the previous scale event, so it multiplies onto the
			// stored scale: 1.5 then 1.2 gives 1.8.
			float scale = m_scale * detector.getScaleFactor();
			if (scale < 1) scale = 1;
			setPivotX(detector.getFocusX());
			setPivotY(detector.getFocusY());
			set_scale(scale);
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_scale_detector.onTouchEvent(event);
		return true;
	}
}
