/*
 * Renders one page of an in-memory PDF at a time onto a white bitmap, using a single background
 * thread shared by all instances, and posts the bitmap or the error back through the main handler.
 * The renderer is opened from the bytes on the first request, and the bytes are then dropped. Only
 * the rendering thread touches the renderer. Each render call bumps a request counter, so older
 * queued work is skipped or its late bitmap recycled. Close queues its teardown behind any pending
 * renders.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DriverPdfPages {
	interface Result {
		void rendered(Bitmap bitmap, int page, int pages);
		void failed(Exception error);
	}

	private static final ExecutorService rendering = Executors.newSingleThreadExecutor();

	private final Context context;
	private final Handler main;
	private byte[] bytes;
	private PdfRenderer renderer;
	private volatile boolean closed;
	private volatile int request;

	static void discardInterruptedFile(Context context) {
		Context applicationContext = context.getApplicationContext();
		rendering.execute(() -> DriverPdf.discard(applicationContext));
	}

	DriverPdfPages(Context context, Handler main, byte[] bytes) {
		this.context = context.getApplicationContext();
		this.main = main;
		this.bytes = bytes;
	}

	void render(int page, int width, Result result) {
		// Taking the generation before queueing lets both the worker and the posted callback tell
		// whether a newer render or close superseded this one.
		int generation = ++request;
		rendering.execute(() -> {
			if (closed || generation != request) return;
			Bitmap bitmap = null;
			Exception error = null;
			try {
				if (renderer == null) {
					renderer = DriverPdf.open(context, bytes);
					bytes = null;
				}
				int pages = renderer.getPageCount();
				// Clamps the requested page into range, so page 7 of a 5-page file renders index
				// 4; with zero pages the index becomes -1.
				int index = Math.min(Math.max(0, page), pages - 1);
				try (PdfRenderer.Page pdfPage = renderer.openPage(index)) {
					// Fits the requested width but caps the bitmap at 2500 px wide and 3600 px
					// tall: a 612×792 page at width 1080 gets scale 1.765 (not 4.08 or 4.55) and a
					// 1080×1398 bitmap.
					float scale = Math.min((float) width / pdfPage.getWidth(),
							Math.min(2500f / pdfPage.getWidth(), 3600f / pdfPage.getHeight()));
					bitmap = Bitmap.createBitmap(Math.max(1, Math.round(pdfPage.getWidth() * scale)),
							Math.max(1, Math.round(pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.WHITE);
					pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				}
				Bitmap rendered = bitmap;
				main.post(() -> {
					if (closed || generation != request) rendered.recycle();
					else result.rendered(rendered, index, pages);
				});
				return;
			} catch (Exception failure) {
				error = failure;
			}
			if (bitmap != null) bitmap.recycle();
			Exception reported = error;
			main.post(() -> {
				if (!closed && generation == request) result.failed(reported);
			});
		});
	}

	void close() {
		if (closed) return;
		closed = true;
		rendering.execute(() -> {
			if (renderer != null) renderer.close();
			renderer = null;
			bytes = null;
			DriverPdf.discard(context);
		});
	}
}
