/*
 * Draws a floating danger indicator: a fixed 88 dp square with speed and distance text, a triangle
 * above and below it, and a trapeze with a danger-type icon that grows out of one side. updateInfo
 * is the entry point: it stores direction, danger flag and type, sets the texts, then opens or
 * closes the trapeze by giving mWidthDynamic a new target width. The mWidthAnimator runnable then
 * steps mWidthDynamic every 25 ms and invalidates, so onDraw reads the current width from it on
 * each frame. setPartOfTheScreen picks which side the trapeze is drawn on.
 */
package com.jalvanex.abeauto.standout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvanex.abeauto.view.Dynamics;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.PoiEntityUtils;

import dgirard.radar.R;

public class AbeStandOutView extends RelativeLayout {

	private static final String TAG = AbeStandOutView.class.getCanonicalName();

	// translucent dark grey
	private static final int COLOR_GREY_TRIANGLE = 0xB2333333;

	// dark grey
	private static final int COLOR_GREY = 0xFF333333;

	// green
	private static final int COLOR_GREEN_TRIANGLE = 0xFF99CC00;

	// 24, 40, 44 dp
	private static final int TOP_BOTTOM_TRIANGLES_HEIGHT = 24;

	private static final int TRAPEZE_HEIGHT = 40;

	private static final int TRAPEZE_WIDTH = 44;

	// the danger is in our direction
	private static final int DIRECTION_MY = 1;
	// the danger is in our opposite direction
	private static final int DIRECTION_CONTRARY = -1;
	// the danger direction is unknown
	private static final int DIRECTION_UNKNOWN = 0;
	/**
	 * Set only by updateInfo: true gives DIRECTION_MY, which colours the top triangle, and false
	 * gives DIRECTION_CONTRARY, which colours the bottom one; DIRECTION_UNKNOWN holds only until
	 * the first update.
	 */
	private int mDangerDirection = DIRECTION_UNKNOWN;

	/**
	 * Static, so every instance shares the icons keyed by danger type; createDangerMarkers fills
	 * only empty keys, and later instances reuse the first instance's drawables.
	 */
	private static final SparseArray<Drawable> mDangerMarkers = new SparseArray<Drawable>();
	/**
	 * When true the trapeze is drawn left of the square, otherwise right of it.
	 */
	private boolean isPanelOnLeftSide = true;

	private Paint mPaint;
	private Path mPath;
	private LinearLayout mMiddleView;

	private TextView mSpeedLimitTextView;
	private TextView mDistanceToDangerTextView;
	private DisplayMetrics mMetrics;
	/**
	 * Width the trapeze should end at, in pixels: 44 dp when open, 0 when closed; the animator
	 * snaps to it once the dynamics are at rest.
	 */
	private float mWantedWidth;
	private Dynamics mWidthDynamic = new Dynamics(150.0f, 0.5f);

	private final Runnable mWidthAnimator = new Runnable() {

		@Override
		public void run() {
			// Each tick advances the dynamics to the current animation time, reposts itself after
			// 25 ms while it is still moving, and snaps exactly onto mWantedWidth once it stops;
			// the final invalidate makes onDraw pick up the new width either way.
			final long now = AnimationUtils.currentAnimationTimeMillis();

			mWidthDynamic.update(now);
			final boolean more = !mWidthDynamic.isAtRest();

			if (more) {
				postDelayed(this, 25);
			} else {
				mWidthDynamic.setPosition(mWantedWidth, now);
			}

			invalidate();
		}

	};
	/**
	 * -1 means no type has been received yet, and onDraw draws no trapeze while it stays at -1; it
	 * is only replaced when a danger is reported, so it keeps the last type after the danger ends.
	 */
	private int mCurrentDangerType = -1;
	private boolean mIsThereADanger = false;

	public AbeStandOutView(Context context) {
		super(context);
		init();
	}

	public AbeStandOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public AbeStandOutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setPartOfTheScreen(boolean isPanelOnLeft) {
		// Acts only on a real change of side, so repeated onMove calls while dragging on the same
		// half do nothing.
		if (isPanelOnLeftSide != isPanelOnLeft) {
			isPanelOnLeftSide = isPanelOnLeft;
			final long now = AnimationUtils.currentAnimationTimeMillis();
			// The width snaps to zero so the trapeze restarts on the new side; if the dynamics are
			// then not at rest, the animator is restarted so the width moves again toward its
			// target.
			mWidthDynamic.setPosition(0, now);
			mWidthDynamic.update(now);
			if (!mWidthDynamic.isAtRest()) {
				removeCallbacks(mWidthAnimator);
				post(mWidthAnimator);
			}
		}
	}

	private void init() {
		// A RelativeLayout skips onDraw by default; without this line none of the triangles or the
		// trapeze would be painted.
		setWillNotDraw(false);
		mMetrics = getResources().getDisplayMetrics();
		mMiddleView = (LinearLayout) ((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stand_out_layout, this, false /*
																										 * attachToRoot
																										 */);
		// 88 * 88
		LayoutParams params = new LayoutParams((int) (88 * this.mMetrics.density),
				(int) (88 * this.mMetrics.density));
		// Centering the square leaves room around it for the 24 dp triangles above and below and
		// the trapeze on either side, all of which onDraw places from the square's edges.
		params.addRule(CENTER_IN_PARENT);
		addView(mMiddleView, params);

		mSpeedLimitTextView = (TextView) mMiddleView.findViewById(R.id.stand_out_speed);
		mDistanceToDangerTextView = (TextView) mMiddleView
				.findViewById(R.id.stand_out_distance);

		createDangerMarkers();

		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPath = new Path();

		// After 10 s the panel's target width is set to open, but onDraw still draws nothing there
		// until updateInfo has set a danger type.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				openWarningPanel();
			}
		}, 10000);

	}

	@Override
	protected void onDraw(final Canvas canvas) {
		ABELog.d(TAG, "onDraw");

		int squareBackground = COLOR_GREY;
		int trapezeBackground = COLOR_GREY;
		if (mIsThereADanger) {
			squareBackground = PoiEntityUtils.getPoiEntityColor(mCurrentDangerType);
			// Keeps the danger colour's RGB and replaces its alpha with 0xB2, so the trapeze is a
			// translucent version of the square; for example 0xFFFF0000 becomes 0xB2FF0000.
			trapezeBackground = 0xB2 << 24 | (0x00FFFFFF & squareBackground);
		}

		mMiddleView.setBackgroundColor(squareBackground);

		ABELog.d(TAG, "onDraw mIsThereADanger = " + mIsThereADanger);
		ABELog.d(TAG, "onDraw mDangerDirection = " + mDangerDirection);

		// draw top square background triangle
		if (mIsThereADanger && mDangerDirection == DIRECTION_MY) {
			this.mPaint.setColor(squareBackground);
		} else if (mIsThereADanger) {
			this.mPaint.setColor(COLOR_GREY_TRIANGLE);
		} else {
			this.mPaint.setColor(COLOR_GREEN_TRIANGLE);
		}
		this.mPaint.setStyle(Paint.Style.FILL);
		this.mPath.reset();
		int startTopX = mMiddleView.getLeft();
		int startTopY = mMiddleView.getTop();
		mPath.moveTo(startTopX, startTopY);
		// Apex sits at the horizontal middle of the square, 24 dp above its top edge; at density 2
		// that is 48 px.
		mPath.lineTo(startTopX + mMiddleView.getWidth() / 2, startTopY
				- mMetrics.density * TOP_BOTTOM_TRIANGLES_HEIGHT);
		mPath.lineTo(startTopX + mMiddleView.getWidth(), startTopY);
		mPath.close();
		canvas.drawPath(this.mPath, this.mPaint);

		// draw bottom square background triangle
		if (mIsThereADanger && mDangerDirection == DIRECTION_CONTRARY) {
			this.mPaint.setColor(squareBackground);
		} else if (mIsThereADanger) {
			this.mPaint.setColor(COLOR_GREY_TRIANGLE);
		} else {
			this.mPaint.setColor(COLOR_GREEN_TRIANGLE);
		}
		this.mPaint.setStyle(Paint.Style.FILL);
		this.mPath.reset();

		int startBottomX = mMiddleView.getLeft();
		int startBottomY = mMiddleView.getBottom();
		mPath.moveTo(startBottomX, startBottomY);
		mPath.lineTo(startBottomX + mMiddleView.getWidth() / 2, startBottomY
				+ mMetrics.density * TOP_BOTTOM_TRIANGLES_HEIGHT);
		mPath.lineTo(startBottomX + mMiddleView.getWidth(), startBottomY);
		mPath.close();
		canvas.drawPath(this.mPath, this.mPaint);

		// draw left or right triangle
		int squareMiddleY = (mMiddleView.getBottom() + mMiddleView.getTop()) / 2;
		// The trapeze is skipped while it is narrower than about one pixel or no danger type has
		// been received yet.
		if (mWidthDynamic.getPosition() > 1.0f && mCurrentDangerType > -1) {

			// the panel goes left of the square (the window lies right of the middle)
			if (isPanelOnLeftSide) {
				this.mPaint.setColor(trapezeBackground);
				this.mPaint.setStyle(Paint.Style.FILL);
				this.mPath.reset();
				int startLeftTrapezeX = mMiddleView.getLeft();
				int startLeftTrapezeY = mMiddleView.getTop();
				// Trapeze runs from the square's top-left corner out to a 40 dp tall vertical edge
				// at the current width, centred on the square's middle, and back to the
				// bottom-left corner.
				mPath.moveTo(startLeftTrapezeX, startLeftTrapezeY);
				mPath.lineTo(startLeftTrapezeX - mWidthDynamic.getPosition(), squareMiddleY
						- mMetrics.density * TRAPEZE_HEIGHT / 2.0f);
				mPath.lineTo(startLeftTrapezeX - mWidthDynamic.getPosition(), squareMiddleY
						+ mMetrics.density * TRAPEZE_HEIGHT / 2.0f);
				mPath.lineTo(startLeftTrapezeX, mMiddleView.getBottom());
				mPath.close();
				canvas.drawPath(this.mPath, this.mPaint);

				// The icon is centred horizontally in the trapeze, half its current width away
				// from the square; at width 88 px that is 44 px to the left of the square.
				int trapezeLeftMiddleX = startLeftTrapezeX
						- (int) mWidthDynamic.getPosition() / 2;

				Drawable warningLeftDrawable = mDangerMarkers.get(mCurrentDangerType);
				warningLeftDrawable.setBounds(trapezeLeftMiddleX
						- warningLeftDrawable.getIntrinsicWidth() / 2, squareMiddleY
						- warningLeftDrawable.getIntrinsicHeight() / 2, trapezeLeftMiddleX
						+ warningLeftDrawable.getIntrinsicWidth() / 2, squareMiddleY
						+ warningLeftDrawable.getIntrinsicHeight() / 2);

				warningLeftDrawable.draw(canvas);
			} else {

				this.mPaint.setColor(trapezeBackground);
				this.mPaint.setStyle(Paint.Style.FILL);
				this.mPath.reset();
				// Mirror of the left branch, built from the square's right edge outward.
				int startRightTrapezeX = mMiddleView.getRight();
				int startRightTrapezeY = mMiddleView.getTop();
				mPath.moveTo(startRightTrapezeX, startRightTrapezeY);
				mPath.lineTo(startRightTrapezeX + mWidthDynamic.getPosition(), squareMiddleY
						- mMetrics.density * TRAPEZE_HEIGHT / 2.0f);
				mPath.lineTo(startRightTrapezeX + mWidthDynamic.getPosition(), squareMiddleY
						+ mMetrics.density * TRAPEZE_HEIGHT / 2.0f);
				mPath.lineTo(startRightTrapezeX, mMiddleView.getBottom());
				mPath.close();
				canvas.drawPath(this.mPath, this.mPaint);

				int trapezeRightMiddleX = startRightTrapezeX
						+ (int) mWidthDynamic.getPosition() / 2;

				Drawable warningRightDrawable = mDangerMarkers.get(mCurrentDangerType);
				warningRightDrawable.setBounds(trapezeRightMiddleX
						- warningRightDrawable.getIntrinsicWidth() / 2, squareMiddleY
						- warningRightDrawable.getIntrinsicHeight() / 2, trapezeRightMiddleX
						+ warningRightDrawable.getIntrinsicWidth() / 2, squareMiddleY
						+ warningRightDrawable.getIntrinsicHeight() / 2);

				warningRightDrawable.draw(canvas);
			}
		}

		// Called after the custom shapes, so the RelativeLayout's own drawing comes after them.
		super.onDraw(canvas);
	}

	private void openWarningPanel() {
		// Open width is 44 dp in pixels, for example 88 px at density 2.
		mWantedWidth = TRAPEZE_WIDTH * mMetrics.density;
		final long now = AnimationUtils.currentAnimationTimeMillis();
		mWidthDynamic.setTargetPosition(mWantedWidth, now);
		// If the dynamics are already at rest after this update, no animator is posted.
		mWidthDynamic.update(now);
		final boolean more = !mWidthDynamic.isAtRest();
		if (more) {
			removeCallbacks(mWidthAnimator);
			post(mWidthAnimator);
		}
	}

	private void closeWarningPanel() {
		// Target width 0 shrinks the trapeze until onDraw's more-than-one-pixel check stops
		// drawing it.
		mWantedWidth = 0;
		final long now = AnimationUtils.currentAnimationTimeMillis();
		mWidthDynamic.setTargetPosition(mWantedWidth, now);
		mWidthDynamic.update(now);
		final boolean more = !mWidthDynamic.isAtRest();
		if (more) {
			removeCallbacks(mWidthAnimator);
			post(mWidthAnimator);
		}
	}

	private void updateDistanceFromDanger(float distanceToRadar) {

		// if less than 1 km
		if (distanceToRadar < 1000) {
			String distance = String.valueOf((int) distanceToRadar);

			this.mDistanceToDangerTextView.setText(distance);
		} else {
			// From 1000 up it is shown as truncated kilometres with a K suffix, so 1850 becomes
			// "1K".
			distanceToRadar = distanceToRadar / 1000;

			String distance = String.valueOf((int) distanceToRadar);
			distance = String.format("%sK", distance);
			this.mDistanceToDangerTextView.setText(distance);

		}
	}

	/**
	 * update the view with the last detected danger
	 * 
	 * @param isThereDanger
	 *            are we in the range of at least one danger
	 * @param dangerType
	 * @param speedLimitKilometreByHour
	 * @param distanceToRadar
	 * @param isDangerInMyDirection
	 */
	public void updateInfo(boolean isThereDanger, int dangerType,
			String speedLimitKilometreByHour, float distanceToRadar, boolean isDangerInMyDirection) {
		ABELog.d(TAG, "updateInfo isThereDanger = " + isThereDanger);
		ABELog.d(TAG, "updateInfo isDangerInMyDirection = " + isDangerInMyDirection);

		if (isDangerInMyDirection) {
			this.mDangerDirection = DIRECTION_MY;
		} else {
			this.mDangerDirection = DIRECTION_CONTRARY;
		}

		// An empty speed limit during a danger is shown as "ND"; a null value is passed to the
		// TextView unchanged.
		if (isThereDanger && speedLimitKilometreByHour != null
				&& speedLimitKilometreByHour.length() == 0) {
			speedLimitKilometreByHour = "ND";
		}

		this.mSpeedLimitTextView.setText(speedLimitKilometreByHour);
		updateDistanceFromDanger(distanceToRadar);
		mIsThereADanger = isThereDanger;
		// The danger type is only stored when there is a danger, so closing keeps the last type
		// for drawing while the trapeze shrinks.
		if (isThereDanger) {
			mCurrentDangerType = dangerType;
			openWarningPanel();
		} else {
			closeWarningPanel();
		}

		this.invalidate();
	}

	private void createDangerMarkers() {
		// mobile
		if (mDangerMarkers.get(0) == null) {
			mDangerMarkers.put(0, getResources().getDrawable(R.drawable.poi_type_mobile));
		}
		// fixe speed radar
		if (mDangerMarkers.get(1) == null) {
			mDangerMarkers.put(1, getResources().getDrawable(R.drawable.poi_type_fixe));
		}
		// cross
		if (mDangerMarkers.get(4) == null) {
			mDangerMarkers.put(4, getResources().getDrawable(R.drawable.poi_type_croisement));
		}
		// average speed radar
		if (mDangerMarkers.get(6) == null) {
			mDangerMarkers.put(6, getResources().getDrawable(R.drawable.poi_type_troncon));
		}
		// danger
		if (mDangerMarkers.get(2) == null) {
			mDangerMarkers.put(2, getResources().getDrawable(R.drawable.poi_type_danger));
		}
		// traffic jam
		if (mDangerMarkers.get(5) == null) {
			mDangerMarkers.put(5, getResources().getDrawable(R.drawable.poi_type_bouchon));
		}

	}

}
