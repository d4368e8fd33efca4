/*
 * Decides which incoming location updates are worth saving, using the last saved fix, an anchor at
 * the last detected motion and how long motion has been absent. accepts is asked first. When a fix
 * is kept, saved must be called so that the previous fix, the anchor and the last motion time move
 * on. Times are elapsed realtime in milliseconds, apart from the wall-clock limits checked through
 * DriverGpsQueue.valid.
 */
package uk.co.jalsabex.driver;

import android.location.Location;

final class DriverGpsSampling {
	static final long LIVE = 25_000;
	private static final long STILL_AFTER = 90_000;
	static final long STATIONARY = LIVE;
	static final long MOVING = LIVE / 5;
	/**
	 * 4,000 ms. Closer fixes are dropped unless they improve precision.
	 */
	static final long MIN_SPACING = MOVING - 1_000;
	private static final long MAX_AGE = LIVE + 10_000;
	private long lastMotion;
	private Location motionAnchor;
	private Location previous;

	private static long observed(Location location) {
		return location.getElapsedRealtimeNanos() / 1_000_000;
	}

	private boolean moved(Location location) {
		if (motionAnchor == null) return true;
		// Counts as motion when the speed exceeds 1.2 m/s and still exceeds its own uncertainty by
		// more than 0.4, or when the distance from the anchor exceeds the combined accuracies,
		// with a floor of 12 m.
		return location.hasSpeed() && location.getSpeed() > 1.2f
				&& (!location.hasSpeedAccuracy()
				|| location.getSpeed() - location.getSpeedAccuracyMetersPerSecond() > 0.4f)
				|| motionAnchor.distanceTo(location) > Math.max(12, motionAnchor.getAccuracy()
				+ location.getAccuracy());
	}

	boolean stationary(long now) {
		return previous != null && now - lastMotion >= STILL_AFTER;
	}

	long age(long now) {
		if (previous == null) return Long.MAX_VALUE;
		return Math.max(0, now - observed(previous));
	}

	/**
	 * Without the same time, the gain must be at least 2 or 20 percent of accepted, whichever is
	 * larger. For accepted 20 that means 16 or less, and for accepted 5 it means 3 or less.
	 */
	static boolean morePrecise(double accepted, double accuracy, boolean sameTime) {
		return accuracy < accepted && (sameTime || accepted - accuracy >= Math.max(2,
				accepted * 0.2));
	}

	boolean improves(Location location) {
		if (previous == null) return false;
		long elapsed = observed(location) - observed(previous);
		return Math.abs(elapsed) < MIN_SPACING && (elapsed >= 0
				|| location.getTime() == previous.getTime())
				&& morePrecise(previous.getAccuracy(), location.getAccuracy(),
				location.getTime() == previous.getTime());
	}

	boolean accepts(Location location, long elapsedNow, long wallNow, long since) {
		if (!DriverGpsQueue.valid(location, wallNow, since)
				|| location.getElapsedRealtimeNanos() <= 0) return false;
		long observedAt = observed(location);
		// Rejects fixes more than 1 s ahead of elapsedNow or more than 35 s old.
		if (observedAt > elapsedNow + 1_000 || elapsedNow - observedAt > MAX_AGE) return false;
		if (previous == null) return true;
		long elapsed = observedAt - observed(previous);
		if (improves(location)) return true;
		if (location.getTime() == previous.getTime() || elapsed < MIN_SPACING) return false;
		// Within 25 s of a fix at 50 or better, a sudden drop beyond 100 and beyond three times
		// the previous accuracy is treated as an outlier.
		if (elapsed < 5 * MOVING && previous.getAccuracy() <= 50
				&& location.getAccuracy() > Math.max(100, previous.getAccuracy() * 3f)) return false;
		// Once still for 90 s, a fix is kept only if it shows motion or comes at least 20 s after
		// the previous one.
		return !stationary(observedAt) || moved(location) || elapsed >= 20_000;
	}

	void saved(Location location) {
		// Copies are kept, so later changes to the caller's Location do not alter the stored
		// state.
		boolean moved = moved(location);
		if (moved) lastMotion = observed(location);
		if (moved || improves(location)) motionAnchor = new Location(location);
		previous = new Location(location);
	}
}
