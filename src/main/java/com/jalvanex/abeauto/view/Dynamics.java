package com.jalvanex.abeauto.view;

/**
 * A damped spring in time, used to animate a width or a height. The position is pulled towards
 * the target with the given stiffness; the damping is a ratio (1 = critically damped, below 1 =
 * overshoots a little). Each update advances the spring to the given time in milliseconds.
 */
public class Dynamics {

	/** Longest step integrated at once, in seconds, so a late frame does not make the spring jump. */
	private static final float MAX_STEP = 0.032f;
	private static final float POSITION_TOLERANCE = 0.5f;
	private static final float VELOCITY_TOLERANCE = 5f;

	private final float mStiffness;
	private final float mDamping;

	private float mPosition;
	private float mVelocity;
	private float mTargetPosition;
	private long mLastTime;

	/**
	 * @param stiffness pull towards the target, per second squared (e.g. 150)
	 * @param dampingRatio 1 for no overshoot, smaller values bounce (e.g. 0.5)
	 */
	public Dynamics(float stiffness, float dampingRatio) {
		mStiffness = stiffness;
		mDamping = dampingRatio * 2f * (float) Math.sqrt(stiffness);
	}

	/**
	 * Places the spring at value, standing still, at time now (ms). The target is kept.
	 */
	public void setPosition(float value, long now) {
		mPosition = value;
		mVelocity = 0;
		mLastTime = now;
	}

	/**
	 * Advances the spring to now, then aims it at value.
	 */
	public void setTargetPosition(float value, long now) {
		update(now);
		mTargetPosition = value;
	}

	public void update(long now) {
		float dt = (now - mLastTime) / 1000f;
		mLastTime = now;
		if (dt <= 0) {
			return;
		}
		dt = Math.min(dt, MAX_STEP);

		// Semi-implicit Euler: velocity first, then position with the new velocity.
		final float acceleration = mStiffness * (mTargetPosition - mPosition) - mDamping * mVelocity;
		mVelocity += acceleration * dt;
		mPosition += mVelocity * dt;

		if (isAtRest()) {
			mPosition = mTargetPosition;
			mVelocity = 0;
		}
	}

	public float getPosition() {
		return mPosition;
	}

	public boolean isAtRest() {
		return Math.abs(mVelocity) < VELOCITY_TOLERANCE
				&& Math.abs(mTargetPosition - mPosition) < POSITION_TOLERANCE;
	}
}
