/*
 * Measures its text once in init and keeps the scroll offset in mStep. onDraw advances mStep by
 * STEP on each timed redraw and wraps it once the text has left the view. Until init runs, mText
 * is empty and mStrLen is zero, so onDraw only takes the centred branch. mStep and isStarting are
 * saved and restored with the view state, so a recreated view keeps its offset and whether it was
 * scrolling.
 */
package com.melrolia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melrolia.config.FMConfig;
import com.melrolia.fmradio.DBLog;
import com.melrolia.fmradio.R;

/**
 * Draws its text centred when it fits the view width. Otherwise, once startScroll is called, it
 * scrolls the text left by redrawing every 300 ms until stopScroll.
 */
public class AutoScrollTextView extends TextView {
	private static final int DEFAULTLEN = 293;
	private static final String LOGTAG = "AutoScrollTextView";

	private float mTextLength = 0f;
	private float mViewWidth = 0f;
	private float mStep = 0f;
	private float y = 0f;
	private float mTempViewAddOneTextLen = 0f;
	private float mTempViewAddTwoTextLen = 0f;
	public boolean isStarting = false;

	private Paint mPaint = null;
	private String mText = "";
	private int mStrLen = 0;

	/**
	 * Created on the thread that constructs the view, so mUpdateUI runs on that thread.
	 */
	private Handler mHandler = new Handler();
    private int PROJECTID ;
	public AutoScrollTextView(Context context) {
		super(context);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean init(WindowManager windowManager) {
		DBLog.d(LOGTAG, "+ init()");
		mPaint = this.getPaint();
		if (mPaint == null) {
			DBLog.e(LOGTAG, "init auto scroll text failed!");
			return false;
		}

		mText = this.getText().toString();
		mTextLength = mPaint.measureText(mText);
		mStrLen = (int) mTextLength;
		mViewWidth = DEFAULTLEN;
		if (mViewWidth == 0) {
			if (windowManager != null) {
				Display display = windowManager.getDefaultDisplay();
				mViewWidth = display.getWidth();
			}
		}
		// Starting mStep at the text length puts the first draw at x = mTextLength - mStep = 0,
		// the left edge.
		mStep = mTextLength;
		mTempViewAddOneTextLen = mTextLength;
		// At mStep equal to twice the text length, x = -mTextLength, meaning the text has fully
		// left the left edge; onDraw wraps there.
		mTempViewAddTwoTextLen = mTextLength + mTextLength;
		// Initialize the y axis
		y = this.getTextSize() + this.getPaddingTop();
		DBLog.d(LOGTAG, "- init()");
		return true;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		DBLog.d(LOGTAG, "+ onSaveInstanceState()");
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.step = mStep;
		ss.isStarting = isStarting;
		DBLog.d(LOGTAG, "- onSaveInstanceState()");

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		DBLog.d(LOGTAG, "+ onRestoreInstanceState()");
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;

		if (ss != null) {
			super.onRestoreInstanceState(ss.getSuperState());
			mStep = ss.step;
			isStarting = ss.isStarting;
		} else {
			DBLog.e(LOGTAG, "ss is null, new failed!");
		}
		DBLog.d(LOGTAG, "- onRestoreInstanceState()");
	}

	public static class SavedState extends View.BaseSavedState {
		public boolean isStarting = false;
		public float step = 0.0f;

		private SavedState(Parcel in) {
			super(in);
			// Fields are read in the order writeToParcel writes them: first the one-element
			// boolean array, then the float.
			isStarting = in.createBooleanArray()[0];
			step = in.readFloat();
			DBLog.d(LOGTAG, "+ SavedState()");
			DBLog.d(LOGTAG, "+ SavedState()");
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			DBLog.d(LOGTAG, "+ writeToParcel()");
			super.writeToParcel(out, flags);
			out.writeBooleanArray(new boolean[] { isStarting });
			out.writeFloat(step);
			DBLog.d(LOGTAG, "- writeToParcel()");
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild a SavedState from a parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return in != null ? new SavedState(in) : null;
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public void startScroll() {
		DBLog.d(LOGTAG, "+ startScroll()");
		isStarting = true;
		invalidate();
		DBLog.d(LOGTAG, "- startScroll()");
	}

	public void stopScroll() {
		DBLog.d(LOGTAG, "+ stopScroll()");
		isStarting = false;
		invalidate();
		DBLog.d(LOGTAG, "- stopScroll()");
	}
	public void getProjectIdFromXml(){
		PROJECTID=this.getResources().getInteger(R.integer.projectID);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mPaint == null) {
			mPaint = this.getPaint();
		}
		if (FMConfig.isIron()&&PROJECTID==0){
			mPaint.setColor(Color.WHITE);
		} else {
			mPaint.setColor(Color.WHITE);
		}
		// mStrLen is the measured width truncated to an int. Text no wider than the view is
		// centred and never scrolls.
		if (mStrLen <= this.getWidth()) {
			int x = (this.getWidth() - mStrLen) / 2;
			canvas.drawText(mText, x, y, mPaint);
		} else {
			canvas.drawText(mText, mTempViewAddOneTextLen - mStep, y, mPaint);
			// While scrolling is off, the text stays at its current offset and no redraw is
			// scheduled, so stopScroll freezes it in place.
			if (!isStarting) {
				return;
			}
			mStep += STEP;
			if (mStep >= mTempViewAddTwoTextLen) {
				// Wrap example: text 500 px wide, view 300 px. mStep climbs from 500 by 4 per
				// redraw until it reaches 1000 (x = -500). It then becomes 200, which puts the
				// text at x = 300, the right edge.
				mStep = mTextLength - this.getWidth();
			}
			// Each overflowing draw while started schedules the next invalidate in place of a
			// pending one, so one redraw chain runs for as long as the text is wider than the view.
			mHandler.removeCallbacks(mUpdateUI);
			mHandler.postDelayed(mUpdateUI, 300);
		}
	}

	/**
	 * STEP is a double, but the compound assignment mStep += STEP narrows the sum back to float.
	 */
	private static final double STEP = 4.0f;
	Runnable mUpdateUI = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};
}
