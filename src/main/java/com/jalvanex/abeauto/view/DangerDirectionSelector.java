/*
 * Draws and drives a center button that, on touch, opens an animated panel: a horizontal strip
 * whose two halves pick a road direction, and a grid of six warning-type cells (three columns, two
 * rows). The grid sits above the button in portrait and to the right of the strip in landscape.
 * closeOrOpenSelector toggles the panel by setting target sizes on two Dynamics, and the width and
 * height animators step them every 25 ms and invalidate. onDraw turns the current positions into
 * rectangles that onTouchEvent then hit-tests to update the direction flags and the selected cell.
 * Five seconds after opening, the clock runnable closes the panel and reports the chosen type and
 * direction to the listener; setConstraints should supply the sizes and center before the panel is
 * opened.
 */
package com.jalvanex.abeauto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.DirectionEnum;
import com.jalvanex.abelib.util.PoiEntityUtils;

import dgirard.radar.R;

/**
 * Its children are three ImageViews stacked at the same spot: the add button, the cancel button
 * shown while open, and the authentication button; the strip and grid are painted in onDraw rather
 * than built from views.
 */
public class DangerDirectionSelector extends RelativeLayout {

    /**
     * Static, so every instance posts its five-second close timer to this one handler.
     */
    private static final Handler mClockHandler = new Handler();
    private static final String TAG = DangerDirectionSelector.class.getCanonicalName();
    private static final int WARNINGS_COLUMN_COUNT = 3;
    private static final int COLOR_BACKGROUND_GREY = 0x77000000;
    /**
     * Paint for the grid cells; static like mPaint, so all instances share its current color.
     */
    private static final Paint mDangerPartPaint = new Paint();
    /**
     * Grid cell count; with WARNINGS_COLUMN_COUNT of 3 this gives two rows, which the row/column
     * stepping in the draw and hit-test loops assumes.
     */
    private static final int mNumberOfWarningPart = 6;
    /**
     * Cell icons in grid order; index i here, in mWarningDrawables and in mWarningPartAreClicked
     * all refer to the same cell.
     */
    private final static int[] mWarningIconRef = new int[]{
            R.drawable.poi_type_danger,
            R.drawable.poi_type_mobile,
            R.drawable.poi_type_bouchon,
            R.drawable.poi_type_croisement,
            R.drawable.poi_type_fixe,
            R.drawable.poi_type_troncon
    };
    /**
     * Filled from mWarningIconRef by every init call; being static, a later instance overwrites an
     * earlier one's drawables.
     */
    private final static Drawable[] mWarningDrawables = new Drawable[mNumberOfWarningPart];
    private static final int SQUARE_SIZE_IN_DP = 64;
    private static final Paint mPaint = new Paint();
    /**
     * Which grid cell is selected; the hit-test methods clear every entry and set only the touched
     * one, and getSelectedHotspotType reads the first true entry. Static, so entries set by one
     * instance are seen by all.
     */
    private final static boolean[] mWarningPartAreClicked = new boolean[mNumberOfWarningPart];
    private DangerDirectionSelectorListener mListener;
    /**
     * Holds the raw dp value until setConstraints scales it by the density.
     */
    private int mSquareSizeInPx = SQUARE_SIZE_IN_DP;
    /**
     * Both true means no side chosen and is reported as UNKNOWN; left alone gives
     * CONTRARY_DIRECTION and right alone gives MY_DIRECTION.
     */
    private boolean[] mRoadDirectionSelectedPart = {true, true}; // {LEFT, RIGHT}

    /**
     * Width dynamic animates the strip's half-width; height dynamic animates the grid's extent
     * away from the strip (upward in portrait, rightward in landscape).
     */
    private Dynamics mWidthDynamic = new Dynamics(150f, 0.5f);
    private Dynamics mHeightDynamic = new Dynamics(150f, 0.5f);
    private ImageView mButtonAddPoi, mButtonCancel, mButtonGooglePlusAuthent;
    /**
     * Flipped by closeOrOpenSelector on every call and forced false by closeSelector.
     */
    private boolean isGraphOpen = false;
    /**
     * Targets the animators snap to once their Dynamics come to rest; set to the maxima on open
     * and to zero on close.
     */
    private float mWantedWidth, mWantedHeight;
    private RectF mWidthMainRect = new RectF(),
            mHeightMainRect = new RectF(),
            mLeftRect = new RectF(),
            mRightRect = new RectF();
    private float mCenterX, mCenterY;
    /**
     * Height of the strip; half of it is the radius of the round end caps and the inset of the
     * strip rectangle.
     */
    private float mButtonAddPoiHeight;
    /**
     * mMaxWidth is the strip's full-open half-width; mMaxHeight is the full-open grid extent, two
     * cell rows.
     */
    private float mMaxWidth, mMaxHeight;
    /**
     * Fires five seconds after opening and closes with pFromClick false, the only path that
     * reports a selection to the listener.
     */
    private Runnable mClockRunnable = new Runnable() {
        @Override
        public void run() {
            closeOrOpenSelector(false);
        }
    };
    /**
     * Each run advances the width dynamic to the current animation time and reschedules itself
     * until the dynamic rests.
     */
    private final Runnable mWidthAnimator = new Runnable() {
        @Override
        public void run() {
            final long now = AnimationUtils.currentAnimationTimeMillis();
            mWidthDynamic.update(now);

            final boolean more = !mWidthDynamic.isAtRest();
            if (more) {
                postDelayed(this, 25);
            } else {
                // Snapping to the target on rest leaves the final width exactly at mWantedWidth,
                // whatever residue the dynamic holds.
                mWidthDynamic.setPosition(mWantedWidth, now);
            }

            invalidate();
        }
    };

    public DangerDirectionSelector(Context context) {
        super(context);
        init();
    }

    public DangerDirectionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DangerDirectionSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Same stepping as mWidthAnimator, applied to the grid extent.
     */
    private final Runnable mHeightAnimator = new Runnable() {
        @Override
        public void run() {
            final long now = AnimationUtils.currentAnimationTimeMillis();
            mHeightDynamic.update(now);

            final boolean more = !mHeightDynamic.isAtRest();
            if (more) {
                postDelayed(this, 25);
            } else {
                mHeightDynamic.setPosition(mWantedHeight, now);
            }

            invalidate();
        }
    };

    public void setDangerDirectionSelectorListener(DangerDirectionSelectorListener listener) {
        mListener = listener;
    }

    /**
     * Sizes the panel from the screen density and the host's measurements. For example, density 2
     * gives 128 px cells, mMaxHeight = 128 * 6 / 3 = 256 and half of pWidthMax as strip
     * half-width.
     */
    public void setConstraints(
            final float pDensity,
            final float pWidthMax,
            final float pSelectorPadding,
            final float pSelectorHeight,
            final float pCenterX,
            final float pCenterY) {
        ABELog.d(TAG, "setConstraints");
        mSquareSizeInPx = (int) (SQUARE_SIZE_IN_DP * pDensity);
        mMaxHeight = (mSquareSizeInPx * mNumberOfWarningPart) / WARNINGS_COLUMN_COUNT;
        mMaxWidth = pWidthMax / 2f;
        mButtonAddPoiHeight = pSelectorHeight;
        // Only a center change needs a new layout, because onLayout places the buttons from the
        // center; the other values are read on the next draw.
        if (mCenterX != pCenterX || mCenterY != pCenterY) {
            mCenterX = pCenterX;
            mCenterY = pCenterY;
            requestLayout();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        ABELog.d(TAG, "onDraw");
        final float widthPosition = mWidthDynamic.getPosition();
        float buttonAddPoiHeightMiddle;
        // The panel is drawn only while the animated half-width exceeds the button's width, so at
        // the start of opening and the end of closing only the button shows.
        if (widthPosition > mButtonAddPoi.getMeasuredWidth()) {
            buttonAddPoiHeightMiddle = mButtonAddPoiHeight / 2f;
            boolean isPortraitMode = true;
            // Orientation is taken from this view's own shape: wider than tall counts as
            // landscape.
            if (getWidth() > getHeight()) {
                isPortraitMode = false;
            }

            // The strip rectangle is inset by half the strip height at each end so the end caps,
            // drawn as circles of that radius centered on its ends, reach exactly to center plus
            // or minus widthPosition. For example, widthPosition 300 and strip height 100 give a
            // rectangle spanning 250 each side and caps out to 300.
            mWidthMainRect.left = mCenterX - widthPosition + buttonAddPoiHeightMiddle;
            mWidthMainRect.right = mCenterX + widthPosition - buttonAddPoiHeightMiddle;
            mWidthMainRect.top = mCenterY - buttonAddPoiHeightMiddle;
            mWidthMainRect.bottom = mCenterY + buttonAddPoiHeightMiddle;

            // Three cell widths; in portrait this is the grid's width, in landscape its height.
            final int totalWidth = mSquareSizeInPx * WARNINGS_COLUMN_COUNT;
            if (isPortraitMode) {
                // Portrait grid: centered horizontally on the button and growing upward from the
                // top edge of the strip.
                mHeightMainRect.left = mCenterX - totalWidth / 2;
                mHeightMainRect.right = mHeightMainRect.left + totalWidth;
                mHeightMainRect.top = mCenterY - buttonAddPoiHeightMiddle - mHeightDynamic.getPosition();
                mHeightMainRect.bottom = mCenterY - buttonAddPoiHeightMiddle;
            } else {
                // Landscape grid: starts at the strip's full-open reach, is centered vertically on
                // the button and grows rightward.
                mHeightMainRect.left = mCenterX + mMaxWidth;
                mHeightMainRect.right = mHeightMainRect.left + mHeightDynamic.getPosition();
                mHeightMainRect.top = mCenterY - totalWidth / 2;
                mHeightMainRect.bottom = mHeightMainRect.top + totalWidth;
            }

            // setAlpha after setColor keeps the black but makes the grid backdrop translucent; the
            // later setColor calls in the side drawers restore full opacity.
            mPaint.setColor(Color.BLACK);
            mPaint.setAlpha(70);
            canvas.drawRect(mHeightMainRect, mPaint);
            drawLeftRect(canvas);
            drawRightRect(canvas);
            if (isPortraitMode) {
                drawWarningsInSquarePortrait(canvas);
            } else {
                drawWarningsInSquareLandscape(canvas);
            }
        } else {
            // Nothing of the strip or grid is drawn, so nothing of them is left to touch.
            mWidthMainRect.setEmpty();
            // onTouchEvent hit-tests these rectangles, so emptying them turns off side and grid
            // touches while closed.
            mHeightMainRect.setEmpty();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ABELog.d(TAG, "onLayout changed :" + changed);
        // Places every child so the add button is centered on (mCenterX, mCenterY); the other two
        // share its top-left corner.
        int left = (int) mCenterX - mButtonAddPoi.getMeasuredWidth() / 2;
        int top = (int) mCenterY - mButtonAddPoi.getMeasuredHeight() / 2;
        mButtonAddPoi.layout(left, top, left + mButtonAddPoi.getMeasuredWidth(), top + mButtonAddPoi.getMeasuredHeight());
        mButtonCancel.layout(left, top, left + mButtonCancel.getMeasuredWidth(), top + mButtonCancel.getMeasuredHeight());
        mButtonGooglePlusAuthent.layout(left, top, left + mButtonGooglePlusAuthent.getMeasuredWidth(), top + mButtonGooglePlusAuthent.getMeasuredHeight());
    }

    @Override
    public void setEnabled(boolean enabled) {
        ABELog.d(TAG, "setEnabled = " + enabled);
        mButtonAddPoi.setEnabled(enabled);
        mButtonGooglePlusAuthent.setEnabled(enabled);
    }

    /**
     * When the user is not authenticated, the add button is made invisible rather than gone, so it
     * keeps its layout, and its measured width still sets the drawing threshold and its hit rect
     * the center touch area.
     */
    public void refreshUserAuthentUI(boolean isUserAuthent){
        ABELog.d(TAG, "refreshUserAuthentUI isUserAuthent = " + isUserAuthent);
        if (isUserAuthent) {
            mButtonGooglePlusAuthent.setVisibility(GONE);
            mButtonAddPoi.setVisibility(VISIBLE);
        } else {
            mButtonGooglePlusAuthent.setVisibility(VISIBLE);
            mButtonGooglePlusAuthent.setEnabled(true);
            mButtonAddPoi.setVisibility(INVISIBLE);
        }
    }

    /**
     * Paints the left half from the strip's left end to the center, with its end cap and icon
     * centered on that end, in red when the left flag is set and black otherwise.
     */
    private void drawLeftRect(Canvas canvas) {
        mLeftRect.left = mWidthMainRect.left;
        mLeftRect.right = mCenterX;
        mLeftRect.top = mWidthMainRect.top;
        mLeftRect.bottom = mWidthMainRect.bottom;
        float buttonAddPoiHeightMiddle = mButtonAddPoiHeight / 2f;

        if (mRoadDirectionSelectedPart[0]) {
            mPaint.setColor(Color.RED);
        } else {
            mPaint.setColor(Color.BLACK);
        }

        canvas.drawCircle(mWidthMainRect.left, mCenterY, buttonAddPoiHeightMiddle, mPaint);

        canvas.drawRect(mLeftRect, mPaint);
        // The icon is loaded on every draw; its intrinsic size centers it on the cap.
        Drawable iconLeft = getResources().getDrawable(R.drawable.poi_sens_inverse);
        int left = (int) (mWidthMainRect.left - iconLeft.getIntrinsicWidth() / 2);
        int top = (int) (mCenterY - iconLeft.getIntrinsicHeight() / 2);
        iconLeft.setBounds(left, top, left + iconLeft.getIntrinsicWidth(), top + iconLeft.getIntrinsicHeight());
        iconLeft.draw(canvas);
    }

    /**
     * Mirror of drawLeftRect for the right half, from the center to the strip's right end.
     */
    private void drawRightRect(Canvas canvas) {
        mRightRect.left = mCenterX;
        mRightRect.right = mWidthMainRect.right;
        mRightRect.top = mWidthMainRect.top;
        mRightRect.bottom = mWidthMainRect.bottom;
        float buttonAddPoiHeightMiddle = mButtonAddPoiHeight / 2f;

        if (mRoadDirectionSelectedPart[1]) {
            mPaint.setColor(Color.RED);
        } else {
            mPaint.setColor(Color.BLACK);
        }

        canvas.drawCircle(mWidthMainRect.right, mCenterY, buttonAddPoiHeightMiddle, mPaint);
        canvas.drawRect(mRightRect, mPaint);

        Drawable iconRight = getResources().getDrawable(R.drawable.poi_sens_meme);
        int left = (int) (mWidthMainRect.right - iconRight.getIntrinsicWidth() / 2);
        int top = (int) (mCenterY - iconRight.getIntrinsicHeight() / 2);
        iconRight.setBounds(left, top, left + iconRight.getIntrinsicWidth(), top + iconRight.getIntrinsicHeight());
        iconRight.draw(canvas);
    }

    /**
     * Paints each cell, tinted when selected, and centers its icon. Index 0 to 2 fill the bottom
     * row left to right and 3 to 5 the row above.
     */
    private void drawWarningsInSquarePortrait(Canvas canvas) {
        ABELog.d(TAG, "drawWarningsInSquarePortrait");
        if (mHeightDynamic != null && mHeightDynamic.getPosition() > 0) {
            final float startBottom = mHeightMainRect.bottom;
            final RectF partRect = new RectF();
            // Cell height is the grid extent divided by the two rows; at full open it is
            // mMaxHeight / 2, which equals the cell width, so cells become square. For example,
            // 256 gives 128.
            final float rectHeight = (mHeightDynamic.getPosition() * WARNINGS_COLUMN_COUNT) / mNumberOfWarningPart;
            int row = 0;
            int column = 0;
            float middleX, middleY;
            int left, top;
            Drawable warningDrawable;

            for (int i = 0; i < mNumberOfWarningPart; ++i) {
                // Choose color
                int color = 0;
                // A selected cell takes the same per-index type value getSelectedHotspotType
                // reports: index 0 maps to 2, 1 to 0, 2 to 5, 3 to 4, 4 to 1 and 5 to 6.
                if (mWarningPartAreClicked[i]) {
                    switch (i) {
                        case 0:
                            color = PoiEntityUtils.getPoiEntityColor(2);
                            break;
                        case 1:
                            color = PoiEntityUtils.getPoiEntityColor(0);
                            break;
                        case 2:
                            color = PoiEntityUtils.getPoiEntityColor(5);
                            break;
                        case 3:
                            color = PoiEntityUtils.getPoiEntityColor(4);
                            break;
                        case 4:
                            color = PoiEntityUtils.getPoiEntityColor(1);
                            break;
                        case 5:
                            color = PoiEntityUtils.getPoiEntityColor(6);
                            break;
                    }
                    mDangerPartPaint.setColor(color);
                } else {
                    mDangerPartPaint.setColor(COLOR_BACKGROUND_GREY);
                }

                partRect.bottom = startBottom - row * rectHeight;
                partRect.top = partRect.bottom - rectHeight;
                partRect.left = mHeightMainRect.left + column * mSquareSizeInPx;
                partRect.right = partRect.left + mSquareSizeInPx;
                canvas.drawRect(partRect, mDangerPartPaint);
                middleX = partRect.left + partRect.width() / 2f;
                middleY = partRect.top + partRect.height() / 2f;

                warningDrawable = mWarningDrawables[i];
                left = (int) (middleX - warningDrawable.getIntrinsicWidth() / 2);
                top = (int) (middleY - warningDrawable.getIntrinsicHeight() / 2);
                warningDrawable.setBounds(left, top, left + warningDrawable.getIntrinsicWidth(), top + warningDrawable.getIntrinsicHeight());
                warningDrawable.draw(canvas);

                // After the third column the next cell starts a new row.
                if (++column > WARNINGS_COLUMN_COUNT - 1) {
                    row++;
                    column = 0;
                }
            }
        }
    }

    /**
     * Landscape version: here the column counter moves down in steps of the cell size, and the row
     * counter moves right by the animated width, so indices 0 to 2 stack top to bottom on the left
     * and 3 to 5 in the column to their right.
     */
    private void drawWarningsInSquareLandscape(Canvas canvas) {
        ABELog.d(TAG, "drawWarningsInSquareLandscape");
        if (mHeightDynamic != null && mHeightDynamic.getPosition() > 0) {
            final float startTop = mHeightMainRect.top;
            final RectF partRect = new RectF();
            final float rectHeight = (mHeightDynamic.getPosition() * WARNINGS_COLUMN_COUNT) / mNumberOfWarningPart;
            int row = 0;
            int column = 0;
            float middleX, middleY;
            int left, top;
            Drawable warningDrawable;

            for (int i = 0; i < mNumberOfWarningPart; ++i) {
                // Choose color
                int color = 0;
                if (mWarningPartAreClicked[i]) {
                    switch (i) {
                        case 0:
                            color = PoiEntityUtils.getPoiEntityColor(2);
                            break;
                        case 1:
                            color = PoiEntityUtils.getPoiEntityColor(0);
                            break;
                        case 2:
                            color = PoiEntityUtils.getPoiEntityColor(5);
                            break;
                        case 3:
                            color = PoiEntityUtils.getPoiEntityColor(4);
                            break;
                        case 4:
                            color = PoiEntityUtils.getPoiEntityColor(1);
                            break;
                        case 5:
                            color = PoiEntityUtils.getPoiEntityColor(6);
                            break;
                    }
                    mDangerPartPaint.setColor(color);
                } else {
                    mDangerPartPaint.setColor(COLOR_BACKGROUND_GREY);
                }

                partRect.top = startTop + column * mSquareSizeInPx;
                partRect.bottom = partRect.top + mSquareSizeInPx;
                // The horizontal step uses the animated size, so the two columns widen together as
                // the grid opens.
                partRect.left = mHeightMainRect.left + row * rectHeight;
                partRect.right = partRect.left + rectHeight;
                canvas.drawRect(partRect, mDangerPartPaint);
                middleX = partRect.left + partRect.width() / 2f;
                middleY = partRect.top + partRect.height() / 2f;

                warningDrawable = mWarningDrawables[i];
                left = (int) (middleX - warningDrawable.getIntrinsicWidth() / 2);
                top = (int) (middleY - warningDrawable.getIntrinsicHeight() / 2);
                warningDrawable.setBounds(left, top, left + warningDrawable.getIntrinsicWidth(), top + warningDrawable.getIntrinsicHeight());
                warningDrawable.draw(canvas);

                if (++column > WARNINGS_COLUMN_COUNT - 1) {
                    row++;
                    column = 0;
                }
            }
        }
    }

    /**
     * Rebuilds the same cell rectangles as drawWarningsInSquarePortrait and writes into result
     * which cell contains the point. It returns whether any cell does.
     */
    private boolean intersectWarningSquarePartsPortrait(float x, float y, boolean[] result) {
        boolean toReturn = false;
        final float startBottom = mHeightMainRect.bottom;
        final RectF partRect = new RectF();
        final float rectHeight = (mHeightDynamic.getPosition() * WARNINGS_COLUMN_COUNT) / mNumberOfWarningPart;
        int row = 0;
        int column = 0;
        boolean intersectResult;

        for (int i = 0; i < mNumberOfWarningPart; ++i) {
            // Every entry is cleared before testing, so a point that lies in no cell clears the
            // whole selection and getSelectedHotspotType then returns -1.
            result[i] = false;
            partRect.bottom = startBottom - row * rectHeight;
            partRect.top = partRect.bottom - rectHeight;
            partRect.left = mHeightMainRect.left + column * mSquareSizeInPx;
            partRect.right = partRect.left + mSquareSizeInPx;

            // A point test on RectF is strict, so a point exactly on a shared cell edge falls in
            // neither cell.
            intersectResult = partRect.intersects(x, y, x, y);
            ABELog.d(TAG, "intersectWarningSquarePartsPortrait intersect index : " + i + ", : " + intersectResult);
            toReturn |= intersectResult;
            result[i] = intersectResult;

            if (++column > WARNINGS_COLUMN_COUNT - 1) {
                row++;
                column = 0;
            }
        }

        return toReturn;
    }

    /**
     * Landscape counterpart of intersectWarningSquarePartsPortrait, with the same cell layout as
     * drawWarningsInSquareLandscape.
     */
    private boolean intersectWarningSquarePartsLandscape(float x, float y, boolean[] result) {
        boolean toReturn = false;
        final float startTop = mHeightMainRect.top;
        final RectF partRect = new RectF();
        final float rectHeight = (mHeightDynamic.getPosition() * WARNINGS_COLUMN_COUNT) / mNumberOfWarningPart;
        int row = 0;
        int column = 0;
        boolean intersectResult;

        for (int i = 0; i < mNumberOfWarningPart; ++i) {
            result[i] = false;
            partRect.top = startTop + column * mSquareSizeInPx;
            partRect.bottom = partRect.top + mSquareSizeInPx;
            partRect.left = mHeightMainRect.left + row * rectHeight;
            partRect.right = partRect.left + rectHeight;

            intersectResult = partRect.intersects(x, y, x, y);
            ABELog.d(TAG, "intersectWarningSquarePartsLandscape intersect index : " + i + ", : " + intersectResult);
            toReturn |= intersectResult;
            result[i] = intersectResult;

            if (++column > WARNINGS_COLUMN_COUNT - 1) {
                row++;
                column = 0;
            }
        }

        return toReturn;
    }

    /**
     * Passing true means closing this way never calls onTimerEnd.
     */
    private void onCenterToggleClicked() {
        closeOrOpenSelector(true);
    }

    /**
     * Returns true only when the touch hit something. A false return on ACTION_DOWN stops the rest
     * of that gesture from reaching this view, so dragging between sides works only if the touch
     * went down on the button, a side or a cell.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        ABELog.d(TAG, "onTouchEvent");
        boolean touchConsume = false, invalidate = false;
        final float X = event.getX();
        final float Y = event.getY();
        // Extends each side hit area by half the full grid extent; for example, with mMaxHeight
        // 256 each side reaches 128 px past the strip rectangle.
        final float middleHeight = mMaxHeight / 2f;
        final Rect outRect = new Rect();
        // The add button's hit rect serves as the center area for all three stacked buttons.
        mButtonAddPoi.getHitRect(outRect);

        // These side hit areas differ from the drawn ones. Each reaches half of mMaxHeight past
        // the strip end. Each stops half a button width short of the center, so touching the
        // button never picks a side. They rely on mWidthMainRect as left by the last onDraw, which
        // empties it while the strip is not drawn.
        mRightRect.left = mCenterX + outRect.width() / 2;
        mRightRect.right = mWidthMainRect.right + middleHeight;
        mRightRect.top = mWidthMainRect.top;
        mRightRect.bottom = mWidthMainRect.bottom;

        mLeftRect.left = mWidthMainRect.left - middleHeight;
        mLeftRect.right = mCenterX - outRect.width() / 2;
        mLeftRect.top = mWidthMainRect.top;
        mLeftRect.bottom = mWidthMainRect.bottom;

        boolean intersectLeft = mLeftRect.intersects(X, Y, X, Y);
        boolean intersectRight = mRightRect.intersects(X, Y, X, Y);
        // Rect point tests are strict too, so the button's own edge pixels do not count.
        boolean intersectButton = outRect.intersects((int) X, (int) Y, (int) X, (int) Y);
        boolean intersectWarningParts = mHeightMainRect.intersects(X, Y, X, Y);
        ABELog.d(TAG, "onTouchEvent intersectButton = " + intersectButton);
        ABELog.d(TAG, "onTouchEvent intersectLeft = " + intersectLeft);
        ABELog.d(TAG, "onTouchEvent intersectRight = " + intersectRight);
        ABELog.d(TAG, "onTouchEvent intersectWarningParts = " + intersectWarningParts);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ABELog.d(TAG, "onTouchEvent ACTION_DOWN");
                // The add button's enabled flag decides the branch: enabled toggles the panel,
                // otherwise an enabled authentication button asks the listener to authenticate.
                if (intersectButton) {
                    if (mButtonAddPoi.isEnabled()) {
                        touchConsume = true;
                        mButtonAddPoi.setPressed(true);
                        // Cancel overlaps the add button and is the one shown while open, so both
                        // get the pressed state.
                        mButtonCancel.setPressed(true);
                        onCenterToggleClicked();
                    } else if (mButtonGooglePlusAuthent.isEnabled()) {
                        mButtonGooglePlusAuthent.setPressed(true);
                        touchConsume = true;
                        if (null != mListener) {
                            mListener.onButtonAuthentIsNeededClicked();
                        }
                    }
                } else {
                    mButtonAddPoi.setPressed(false);
                    mButtonCancel.setPressed(false);
                    mButtonGooglePlusAuthent.setPressed(false);

                    // Selecting a cell on touch down uses the orientation test onDraw uses, so the
                    // hit cells match the drawn ones.
                    if (intersectWarningParts) {
                        boolean res = false;
                        boolean isPortraitMode = true;
                        if (getWidth() > getHeight()) {
                            isPortraitMode = false;
                        }
                        if (isPortraitMode) {
                            res = intersectWarningSquarePartsPortrait(X, Y, mWarningPartAreClicked);
                        } else {
                            res = intersectWarningSquarePartsLandscape(X, Y, mWarningPartAreClicked);
                        }

                        if (res) {
                            touchConsume = true;
                            invalidate = true;
                        }
                    }
                }
                // Falls through: a touch down is also handled like a move

            case MotionEvent.ACTION_MOVE:
                ABELog.d(TAG, "onTouchEvent ACTION_MOVE");
                // Touching or dragging onto a side selects only that side; the left side wins if
                // both areas contain the point.
                if (intersectLeft) {
                    mRoadDirectionSelectedPart[0] = true;
                    mRoadDirectionSelectedPart[1] = false;
                    touchConsume = true;
                    invalidate = true;
                } else if (intersectRight) {
                    mRoadDirectionSelectedPart[0] = false;
                    mRoadDirectionSelectedPart[1] = true;
                    touchConsume = true;
                    invalidate = true;
                } else if (intersectWarningParts) {
                    boolean res = false;
                    boolean isPortraitMode = true;
                    if (getWidth() > getHeight()) {
                        isPortraitMode = false;
                    }
                    if (isPortraitMode) {
                        res = intersectWarningSquarePartsPortrait(X, Y, mWarningPartAreClicked);
                    } else {
                        res = intersectWarningSquarePartsLandscape(X, Y, mWarningPartAreClicked);
                    }

                    if (res) {
                        touchConsume = true;
                        invalidate = true;
                    }
                }
                break;

            // Release only clears the pressed looks; selections made by the touch remain until the
            // panel reopens.
            case MotionEvent.ACTION_UP:
                ABELog.e(TAG, "onTouchEvent ACTION_UP");
                mButtonAddPoi.setPressed(false);
                mButtonCancel.setPressed(false);
                mButtonGooglePlusAuthent.setPressed(false);
                break;
        }

        if (invalidate) {
            invalidate();
        }
        ABELog.d(TAG, "onTouchEvent touchConsume = " + touchConsume);
        return touchConsume;
    }

    /**
     * Run by every constructor: zeroes both dynamics so the panel starts closed, configures the
     * shared paints, loads the cell icons and creates the three child buttons.
     */
    private void init() {
        ABELog.e(TAG, "init");
        // A ViewGroup skips onDraw unless this flag is cleared, and the whole panel is drawn
        // there.
        setWillNotDraw(false);
        long now = AnimationUtils.currentAnimationTimeMillis();
        mWidthDynamic.setPosition(0, now);
        mHeightDynamic.setPosition(0, now);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mDangerPartPaint.setColor(Color.RED);
        mDangerPartPaint.setStrokeWidth(1);
        mDangerPartPaint.setStyle(Paint.Style.FILL);
        mDangerPartPaint.setAntiAlias(true);

        for (int i = 0; i < mNumberOfWarningPart; ++i) {
            mWarningDrawables[i] = getResources().getDrawable(mWarningIconRef[i]);
        }

        mButtonAddPoi = new ImageView(getContext());
        mButtonCancel = new ImageView(getContext());
        mButtonAddPoi.setImageResource(R.drawable.danger_selector_button);
        // The buttons are measured once at their drawables' intrinsic sizes, because onLayout and
        // the touch and draw thresholds read these measured sizes.
        mButtonAddPoi.measure(MeasureSpec.makeMeasureSpec(mButtonAddPoi.getDrawable().getIntrinsicWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mButtonAddPoi.getDrawable().getIntrinsicHeight(), MeasureSpec.EXACTLY));
        mButtonCancel.setImageResource(R.drawable.danger_cancel_selector_button);
        mButtonCancel.measure(MeasureSpec.makeMeasureSpec(mButtonCancel.getDrawable().getIntrinsicWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mButtonCancel.getDrawable().getIntrinsicHeight(), MeasureSpec.EXACTLY));
        mButtonCancel.setVisibility(GONE);
        addView(mButtonAddPoi);
        addView(mButtonCancel);

        mButtonGooglePlusAuthent = new ImageView(getContext());
        mButtonGooglePlusAuthent.setVisibility(GONE);
        mButtonGooglePlusAuthent.setImageResource(R.drawable.danger_selector_google_plus_button);
        mButtonGooglePlusAuthent.measure(MeasureSpec.makeMeasureSpec(mButtonGooglePlusAuthent.getDrawable().getIntrinsicWidth(), MeasureSpec.EXACTLY),
                                         MeasureSpec.makeMeasureSpec(mButtonGooglePlusAuthent.getDrawable().getIntrinsicHeight(), MeasureSpec.EXACTLY));
        addView(mButtonGooglePlusAuthent);

        // First warning part is selected by default
        mWarningPartAreClicked[0] = true;
    }

    /**
     * Making it open / close from inside the view
     */
    private void closeOrOpenSelector(final boolean pFromClick) {
        // Each call flips the state. Opening resets the selection and starts the timer; closing
        // from the timer reports the selection; both then start the animations toward the new
        // targets.
        ABELog.d(TAG, "closeOrOpenSelector");
        isGraphOpen = !isGraphOpen;

        DirectionEnum direction;
        int hotspotType;
        if (isGraphOpen) {
            //--- OPEN
            ABELog.d(TAG, "closeOrOpenSelector : OPEN selector");
            // On open both flags are set, so the direction stays UNKNOWN unless the user touches a
            // side.
            mRoadDirectionSelectedPart[0] = true;
            mRoadDirectionSelectedPart[1] = true;
            for (int i = 0; i < mWarningPartAreClicked.length; ++i) {
                mWarningPartAreClicked[i] = false;
            }
            // First warning part is selected by default
            mWarningPartAreClicked[0] = true;
            mWantedWidth = mMaxWidth;
            mWantedHeight = mMaxHeight;
            // Auto-close after five seconds; closing by the center button removes this callback
            // below.
            mClockHandler.postDelayed(mClockRunnable, 5000);

            // Notifying the listener
            if (null != mListener) {
                mListener.onPOInotifyStart();
            }

            // While open, the cancel image replaces the add image at the same position.
            mButtonCancel.setVisibility(VISIBLE);
            mButtonAddPoi.setVisibility(GONE);

        } else {
            //--- CLOSE
            ABELog.d(TAG, "closeOrOpenSelector  : CLOSE selector ");
            mWantedWidth = 0;
            mWantedHeight = 0;
            mButtonAddPoi.setPressed(false);
            mClockHandler.removeCallbacks(mClockRunnable);


            // Only the timer path (pFromClick false) reports; a close by the center button
            // discards the choice without notifying.
            if (!pFromClick && null != mListener) {
                // The direction comes from the flags: left alone gives CONTRARY_DIRECTION, right
                // alone MY_DIRECTION, anything else (including both set) UNKNOWN.
                if (mRoadDirectionSelectedPart[0] && !mRoadDirectionSelectedPart[1]) {
                    ABELog.d(TAG, "closeOrOpenSelector mSelectedPart 0");
                    direction = DirectionEnum.CONTRARY_DIRECTION;
                } else if (mRoadDirectionSelectedPart[1] && !mRoadDirectionSelectedPart[0]) {
                    ABELog.d(TAG, "closeOrOpenSelector mSelectedPart 1");
                    direction = DirectionEnum.MY_DIRECTION;
                } else {
                    ABELog.d(TAG, "closeOrOpenSelector else");
                    direction = DirectionEnum.UNKNOWN;
                }

                // Returns -1 if a strict-edge touch left no cell selected.
                hotspotType = getSelectedHotspotType();
                mListener.onTimerEnd(hotspotType, direction);
            }

            mButtonCancel.setVisibility(GONE);
            mButtonAddPoi.setVisibility(VISIBLE);
        }

        // Updating right after retargeting lets isAtRest reflect the new target, so an animator is
        // posted only when there is distance to cover.
        final long now = AnimationUtils.currentAnimationTimeMillis();
        mWidthDynamic.setTargetPosition(mWantedWidth, now);
        mWidthDynamic.update(now);
        mHeightDynamic.setTargetPosition(mWantedHeight, now);
        mHeightDynamic.update(now);

        if (!mWidthDynamic.isAtRest()) {
            // Removing a pending run first keeps a single chain of animation steps per dynamic.
            removeCallbacks(mWidthAnimator);
            post(mWidthAnimator);
        }

        if (!mHeightDynamic.isAtRest()) {
            removeCallbacks(mHeightAnimator);
            post(mHeightAnimator);
        }
    }

    /**
     * Maps the first selected cell index to its type value, the same mapping used to tint the
     * cells; returns -1 when no cell is selected.
     */
    private int getSelectedHotspotType() {
        for (int i = 0; i < mNumberOfWarningPart; ++i) {
            if (mWarningPartAreClicked[i]) {
                switch (i) {
                    case 0:
                        return 2;
                    case 1:
                        return 0;
                    case 2:
                        return 5;
                    case 3:
                        return 4;
                    case 4:
                        return 1;
                    case 5:
                        return 6;
                }
            }
        }
        return -1;
    }

    /**
     * Closes without notifying the listener and without swapping the add and cancel images. Only
     * the width target is set to zero; mWantedHeight and the height dynamic's target stay as they
     * were. The grid still disappears from the screen once the width falls to the button width,
     * because onDraw checks only the width.
     */
    public void closeSelector() {
        isGraphOpen = false;
        ABELog.d(TAG, "closeOrOpenSelector CLOSE");
        mWantedWidth = 0;
        mClockHandler.removeCallbacks(mClockRunnable);

        final long now = AnimationUtils.currentAnimationTimeMillis();
        mWidthDynamic.setTargetPosition(mWantedWidth, now);
        mWidthDynamic.update(now);

        if (!mWidthDynamic.isAtRest()) {
            removeCallbacks(mWidthAnimator);
            post(mWidthAnimator);
        }

        // The height animator is restarted only if the height dynamic is still moving toward its
        // existing target.
        if (!mHeightDynamic.isAtRest()) {
            removeCallbacks(mHeightAnimator);
            post(mHeightAnimator);
        }
    }

    /**
     * Callbacks: onPOInotifyStart on every open, onTimerEnd only when the five-second timer closes
     * the panel, and onButtonAuthentIsNeededClicked when a center touch lands while the add button
     * is disabled and the authentication button is enabled.
     */
    public interface DangerDirectionSelectorListener {
        void onPOInotifyStart();

        /**
         * pTypeAddPoi is the value from getSelectedHotspotType, -1 when no cell is selected;
         * pSelectedDirection follows the side flags as set in closeOrOpenSelector.
         */
        void onTimerEnd(int pTypeAddPoi, DirectionEnum pSelectedDirection);

        void onButtonAuthentIsNeededClicked();
    }
}
