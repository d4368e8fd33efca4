package uk.co.jalsabex.driver;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class DriverRegistrationRetry {
	/**
	 * Allows only one run at a time in the process; a second caller gets false straight away.
	 */
	private static final AtomicBoolean running = new AtomicBoolean();

	interface TokenSource {
		String token() throws Exception;
	}

	// True while token retirements, a token check or push registration work
	// are still stored on the device.
	static boolean pending(Context context) {
		PhoneState state = new PhoneState(context);
		return state.hasRetirements() || !state.pendingTokenCheck().isEmpty()
				|| state.pushWork() != null;
	}

	// Records a rotated messaging token for checking and schedules background
	// work if anything is left to do.
	static void rotated(Context context, String token) {
		PhoneState state = new PhoneState(context);
		try {
			String generation = state.markTokenCheck();
			if (generation.isEmpty()) {
				// No token check was marked.
				return;
			}
			state.applyTokenCheck(generation, DriverMessaging.allowed(context), token);
		} catch (Exception ignored) {
		}
		// This runs even when the token check threw, so stored work still gets scheduled.
		if (pending(context))
			DriverBackgroundJobs.registrationChanged(context);
	}

	// Queues push registration for the driver and device, scheduling background
	// work when it was queued or when queueing failed.
	static void reconcile(Context context, String account, String device) {
		PhoneState state = new PhoneState(context);
		try {
			if (state.queuePush(account, device, DriverMessaging.allowed(context), null))
				DriverBackgroundJobs.registration(context);
		} catch (Exception ignored) {
			// Leave a token check behind so the background run picks it up.
			try {
				state.markTokenCheck();
			} catch (Exception marked) {
			}
			DriverBackgroundJobs.registration(context);
		}
	}

	static boolean run(Context context, DriverApi api) {
		// Waits up to 15 seconds for the token, so this must run off the main thread.
		return run(context, api, () -> Tasks.await(FirebaseMessaging.getInstance().getToken(),
				15, TimeUnit.SECONDS));
	}

	// Works through stored token checks and push registrations in up to three
	// passes; true only when retirements were flushed and nothing is pending.
	static boolean run(Context context, DriverApi api, TokenSource token) {
		if (!running.compareAndSet(false, true)) return false;
		try {
			PhoneState state = new PhoneState(context, api);
			// A failed flush does not stop the rest of the run, but it keeps the result false.
			boolean retirements = state.flushRetirements();
			// Capped at three passes because a permission change requeues the work and loops
			// again.
			for (int pass = 0; pass < 3; pass++) {
			String check = state.pendingTokenCheck();
			if (!check.isEmpty()) {
				boolean enabled = DriverMessaging.allowed(context);
				String current = enabled ? token.token() : "";
				// Messaging is allowed but there is no token, so stop now and leave the work
				// stored for a later run.
				if (enabled && (current == null || current.isEmpty())) return false;
				state.applyTokenCheck(check, enabled, current);
			}
			PhoneState.PushWork push = state.pushWork();
			if (push == null) break;
			boolean enabled = DriverMessaging.allowed(context);
			// Permission changed after the work was queued, so it is requeued with the current
			// setting and handled on the next pass.
			if (enabled != push.enabled()) {
				state.queuePush(push.driver(), push.device(), enabled, null);
				continue;
			}
			String current = push.token();
			// Push work with no stored token takes a freshly fetched one.
			if (push.enabled() && current.isEmpty()) current = token.token();
			if (push.enabled() && (current == null || current.isEmpty())) return false;
			try {
				// The check passed along is true only while this exact work is still queued, no
				// token check is waiting and permission still matches.
				api.registerPush(push, current, () -> push.equals(state.pushWork())
						&& state.pendingTokenCheck().isEmpty()
						&& DriverMessaging.allowed(context) == push.enabled());
				state.settlePush(push, current);
			} catch (DriverApi.Failure failure) {
				// Only these statuses are taken as final. Any other failure leaves the work stored
				// and returns false so it is retried.
				if (failure.status != 400 && failure.status != 401 && failure.status != 403
						&& failure.status != 409) return false;
				// A definitive rejection settles this request so work queued
				// behind it can go on.
				state.settlePush(push, null);
			}
			}
			return retirements && !pending(context);
		} catch (Exception failure) {
			return false;
		} finally {
			running.set(false);
		}
	}
}
