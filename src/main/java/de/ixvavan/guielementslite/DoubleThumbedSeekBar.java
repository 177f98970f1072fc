package de.ixvavan.guielementslite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs whose positions are seconds between 0 and the maximum. Dragging moves the
 * thumb nearer to the touch, and every move reports both positions to the listener.
 */
public class DoubleThumbedSeekBar extends View {

	public interface SeekBarChangeListener {
		void SeekBarValueChanged(double Thumb1Value, double Thumb2Value);
	}

	private static final float THUMB_RADIUS = 12f;

	private double maxValue = 0.0;
	private double thumb1Position = 0.0;
	private double thumb2Position = 0.0;
	private boolean draggingThumb1 = true;
	private SeekBarChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DoubleThumbedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		thumb1Position = clamp(thumb1Position);
		thumb2Position = clamp(thumb2Position);
		invalidate();
	}

	public double getThumb1Position() {
		return thumb1Position;
	}

	public double getThumb2Position() {
		return thumb2Position;
	}

	/** Moves thumb one by the given step in seconds. */
	public void setThumb1Position(double step) {
		thumb1Position = clamp(thumb1Position + step);
		invalidate();
	}

	/** Moves thumb two by the given step in seconds. */
	public void setThumb2Position(double step) {
		thumb2Position = clamp(thumb2Position + step);
		invalidate();
	}

	private double clamp(double position) {
		return Math.max(0.0, Math.min(maxValue, position));
	}

	private float usableWidth() {
		return getWidth() - 2 * THUMB_RADIUS;
	}

	private float toX(double position) {
		return maxValue > 0 ? (float) (THUMB_RADIUS + position / maxValue * usableWidth()) : THUMB_RADIUS;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || usableWidth() <= 0) {
			return false;
		}
		float x = event.getX();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float distance1 = Math.abs(x - toX(thumb1Position));
			float distance2 = Math.abs(x - toX(thumb2Position));
			// Where both thumbs stand together, the one on the side of the touch follows it.
			draggingThumb1 = distance1 < distance2 || (distance1 == distance2 && x < toX(thumb1Position));
		}
		double position = clamp((x - THUMB_RADIUS) / usableWidth() * maxValue);
		if (draggingThumb1) {
			thumb1Position = position;
		} else {
			thumb2Position = position;
		}
		invalidate();
		if (listener != null) {
			listener.SeekBarValueChanged(thumb1Position, thumb2Position);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		paint.setColor(isEnabled() ? Color.DKGRAY : Color.LTGRAY);
		canvas.drawRect(THUMB_RADIUS, centerY - 3, getWidth() - THUMB_RADIUS, centerY + 3, paint);
		paint.setColor(isEnabled() ? Color.rgb(0, 150, 200) : Color.GRAY);
		canvas.drawCircle(toX(thumb1Position), centerY, THUMB_RADIUS, paint);
		paint.setColor(isEnabled() ? Color.rgb(230, 120, 0) : Color.GRAY);
		canvas.drawCircle(toX(thumb2Position), centerY, THUMB_RADIUS, paint);
	}
}
