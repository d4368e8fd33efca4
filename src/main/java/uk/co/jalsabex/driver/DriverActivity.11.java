package uk.co.jalsabex.driver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class DriverActivity extends FragmentActivity {
	private boolean bootstrapped;
	private String screen = "login";
	private Runnable unregisterBack;
	private int zoom;
	private int renderedPage = -1;
	private int pageNumber;
	private int pdfCount;
	private DriverPdfPages pdf;
	private Runnable pdfBack;
	private ImageView paper;
	private TextView pageLabel;
	private ImageButton previousPage;
	private ImageButton nextPage;
	private Consumer<Integer> pdfReady;
	private Consumer<Exception> pdfError;
	private LinearLayout signatureForm;
	private LinearLayout signatureHost;
	private Button signatureSubmit;
	private TextView reconnectToSign;
	private JSONObject openDay;
	private JSONObject clockEditDay;
	
	private void drawPdf() {
		DriverPdfPages reader = pdf;
		if (reader == null) return;
		// No page counts as shown until this render's result arrives.
		renderedPage = -1;
		// Width floors at dp(200) and then scales by zoom; for example, a 1000px screen with a
		// 100px margin at zoom 2 gives 900 × 2 = 1800.
		var width = Math.max(dp(200), getResources().getDisplayMetrics().widthPixels - dp(36)) * zoom;
		reader.render(pageNumber, width, new DriverPdfPages.Result() {
			public void rendered(Bitmap image, int page, int count) {
				// A page that arrives after the document was closed or replaced is discarded.
				if (pdf != reader || !driverUiReady() || !ensureGps()) {
					// The bitmap will not be shown, so it is freed here.
					image.recycle();
					return;
				}
				renderedPage = page;
				pageNumber = page;
				pdfCount = count;
				paper.setImageBitmap(image);
				paper.setLayoutParams(new FrameLayout.LayoutParams(image.getWidth(), image.getHeight()));
				pageLabel.setText("Page " + (page + 1) + " of " + count);
				previousPage.setEnabled(page > 0);
				nextPage.setEnabled(page + 1 < count);
				paper.setContentDescription("Document page " + (page + 1));
				// The ready callback is cleared before it runs, so it fires only once and later
				// failures go to problem().
				var ready = pdfReady;
				pdfReady = null;
				if (ready != null) ready.accept(count);
			}
			
			public void failed(Exception problem) {
				// Failures from a closed or replaced reader are ignored.
				if (pdf != reader) return;
				// While a caller still waits on pdfReady, the failure goes to its paired pdfError
				// instead of the general handler.
				if (pdfReady == null) problem(problem); else pdfError.accept(problem);
			}
		});
	}
	
	private void setSignatureConnected(boolean connected) {
		// After closePdf the host is null, so this does nothing.
		if (signatureHost == null) return;
		var form = connected ? signatureForm : reconnectToSign;
		var other = connected ? reconnectToSign : signatureForm;
		// Only one of the form and the reconnect notice is attached at a time.
		if (other.getParent() == signatureHost) signatureHost.removeView(other);
		// The view is added last, at full width and wrapped height, and only if it has no parent
		// yet.
		if (form.getParent() == null) signatureHost.addView(form, -1, -2);
	}
	
	/**
	 * Nulling pdf makes any render still in flight fail the reader check and drop its result.
	 */
	private void closePdf() {
		if (pdf != null) pdf.close();
		pdf = null;
		pdfReady = null;
		pdfError = null;
		signatureForm = null;
		signatureHost = null;
		signatureSubmit = null;
		reconnectToSign = null;
		renderedPage = -1;
		if (paper != null) {
			paper.setImageDrawable(null);
			paper = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A pending forced update blocks all back navigation.
		if (enforceUpdate()) {
			return;
		}
		if (!bootstrapped) {
			finish();
			return;
		}
		if (screen.equals("profileSetup")) {
			finish();
			return;
		}
		// An open clock edit takes precedence over whatever screen name is set.
		if (clockEditDay != null) {
			openShiftDay(clockEditDay);
			return;
		}
		if (screen.equals("attendance")) {
			if (openDay != null) {
				openShiftDay(openDay);
			} else {
				home();
			}
			return;
		}
		if (screen.equals("shiftDay")) {
			home();
			return;
		}
		if (screen.equals("pdf") && pdfBack != null) {
			pdfBack.run();
			return;
		}
		if (screen.equals("search") || screen.equals("notice")) {
			home();
			return;
		}
		if (screen.equals("change")) {
			loginScreen();
			return;
		}
		super.onBackPressed();
	}
	
	/**
	 * On Android 13 and later, registers a platform back callback while a screen with its own back handling is shown.
	 */
	private void updateSystemBack(String value) {
		if (Build.VERSION.SDK_INT < 33) return;
		boolean fullscreen = switch (value) {
			case "search", "notice", "profileSetup", "attendance", "shiftDay", "pdf", "updateCheck", "clockEdit", "change" ->
				true;
			default -> false;
		};
		// The callback is registered once on entering such a screen and removed on leaving, never
		// stacked.
		if (fullscreen && unregisterBack == null) {
			unregisterBack = PlatformBack.listen(this, this::onBackPressed);
		} else if (!fullscreen && unregisterBack != null) {
			unregisterBack.run();
			unregisterBack = null;
		}
	}
	
	private record ReadInbox(String owner, String device, Map<String, PhoneState.BulletinListing> bulletins) {
	}
	
	private record Presented(BulletinRef ref, BulletinDocument data, String filename, int pages) {
	}
	
	static final class PlatformBack {
		/**
		 * Registers the runnable as a back callback and returns a runnable that unregisters it.
		 */
		static Runnable listen(Activity activity, Runnable runnable) {
			OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
			OnBackInvokedCallback callback = runnable::run;
			// Priority 0 is the platform default priority.
			dispatcher.registerOnBackInvokedCallback(0, callback);
			return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
		}
	}
	
	private record MessageRow(TextView subject, View dot) {
		void setUnread(boolean unread) {
			int visibility = unread ? View.VISIBLE : View.GONE;
			// The row is restyled only when the unread state changes.
			if (dot.getVisibility() == visibility) return;
			subject.setTypeface(Typeface.DEFAULT, unread ? Typeface.BOLD : Typeface.NORMAL);
			dot.setVisibility(visibility);
		}
	}
	
	record LoadedPdf(BulletinDocument data, boolean offlineSaved) {
	}
	
	private record LoadedInbox(JSONObject index, ReadInbox reads) {
	}
	
	interface Job<T> {
		T run() throws Exception;
	}
	
	private record ExtraDecision(String owner, String device, DriverExtraShifts.Offer offer, boolean accept) {
	}
	
	private record DayObservation(JSONObject day, long checked, boolean fromDay) {
	}
	
	private record BulletinVersion(BulletinRef ref, String hash) {
		BulletinVersion(Presented presented) {
			this(presented.ref(), presented.data().hash);
		}
		
		boolean matches(Presented presented) {
			return presented != null && ref.equals(presented.ref()) && hash.equals(presented.data().hash);
		}
	}
	
	record BulletinRef(String owner, String device, String id, String digest, boolean signed) {
	}
}
