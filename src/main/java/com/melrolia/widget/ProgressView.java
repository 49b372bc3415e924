/*
 * Draws a nine-patch progress image through a ShapeHolder and animates that holder's width
 * property. startProgress hands off through mHandler to updateAnim, which replaces any running
 * animator with one sized for the current orientation. stopAnim cancels the animator, while onDraw
 * keeps requesting redraws.
 */
package com.melrolia.widget;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melrolia.fmradio.R;

public class ProgressView extends View {
	private Context mContext;
	private NinePatchDrawable mProgressDrawable;
	private ShapeHolder mShapeHolder;
	private ValueAnimator mValueAnimator;
	public static final int UPDATE_ANIMATIONVALUE = 10;

	/**
	 * Bound to the thread that builds the view, so a message sent from any thread runs updateAnim
	 * on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_ANIMATIONVALUE) {
				updateAnim();
			}
		}
	};

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mProgressDrawable = (NinePatchDrawable) context.getResources()
				.getDrawable(R.drawable.fm_radio_progressbar);
		if (mProgressDrawable == null) {
			Log.d("logT", "mProgressDrawable is null");
		}
		mShapeHolder = new ShapeHolder(mProgressDrawable);
		if (mShapeHolder == null) {
			Log.d("logT", "mShapeHolder is null");
		}
	}

	public void updateAnim() {
		Log.d("logT", "+ updateAnim()");
		// A sweep still running from an earlier start is cancelled before it is replaced.
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
		}
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait sweeps the width from 1 to 1080 and landscape from 1 to 1800, each pass
			// taking 700 ms.
			mValueAnimator = ObjectAnimator.ofInt(mShapeHolder, "width", 1,
					1080);
		} else if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mValueAnimator = ObjectAnimator.ofInt(mShapeHolder, "width", 1,
					1800);
		}
		mValueAnimator.setDuration(700);
		// The sweep repeats until stopAnim cancels it.
		mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mValueAnimator.setEvaluator(new FloatEvaluator());
		mValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		mValueAnimator.start();
		Log.d("logT", "- updateAnim()");
		invalidate();
	}

	public void stopAnim() {
		Log.d("logT", "+ stopAnim()");
		if (mValueAnimator != null) {
			mValueAnimator.cancel();
		} else {
			Log.d("logT", "mValueAnimator is null");
		}
		Log.d("logT", "- stopAnim()");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mShapeHolder.getShape().draw(canvas);
		// Requesting another draw from inside onDraw keeps the view redrawing continuously, even
		// after stopAnim.
		postInvalidate();
	}

	public void startProgress() {
		Log.d("logT", "+ startProgress()");
		mHandler.sendEmptyMessage(UPDATE_ANIMATIONVALUE);
		Log.d("logT", "- startProgress()");
	}
}
