/*
 * Animates a loading arc through a loop of handler messages on the main looper. spin sets
 * isSpinning and restarts the loop; each message redraws the view, turns progress ten degrees, and
 * posts itself again after 16 ms while isSpinning stays true. Clearing isSpinning ends the loop
 * after one last redraw that draws no arc.
 */
package com.meldetec.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.meldetec.app.R;

/**
 * Loading wheel: an arc that turns while isSpinning is set. progress is the angle where the arc
 * starts; each message 0 on spinHandler moves it and draws again.
 */
public class ProgressWheel extends View {

	private static final int BAR_LENGTH = 90;
	private static final int SPIN_SPEED = 10;
	private static final int DELAY_MILLIS = 16;

	public boolean isSpinning = false;
	public int progress = 0;

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	public Handler spinHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
			if (isSpinning) {
				// Wraps within one turn: 350 becomes 0.
				progress = (progress + SPIN_SPEED) % 360;
				sendEmptyMessageDelayed(0, DELAY_MILLIS);
			}
		}
	};

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mBarPaint.setColor(getResources().getColor(R.color.blue_default));
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Starts turning the arc.
	 */
	public void spin() {
		isSpinning = true;
		// Drops any pending message, so a second spin call does not start a second loop that would
		// double the speed.
		spinHandler.removeMessages(0);
		spinHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 200x100 view gets a 10 px stroke, a 90 px square, left 55, top 5.
		float width = Math.max(1, Math.min(getWidth(), getHeight()) / 10f);
		mBarPaint.setStrokeWidth(width);
		float size = Math.min(getWidth(), getHeight()) - width;
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		mBounds.set(left, top, left + size, top + size);
		if (isSpinning) {
			// Canvas angles start at three o'clock, so the -90 puts progress 0 at the top.
			canvas.drawArc(mBounds, progress - 90, BAR_LENGTH, false, mBarPaint);
		}
	}
}
