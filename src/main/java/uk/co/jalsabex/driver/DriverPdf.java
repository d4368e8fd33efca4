/*
 * Turns a PDF held in memory into a PdfRenderer for display. A document with zero pages is
 * rejected. On any failure the descriptor is closed so nothing stays open.
 */
package uk.co.jalsabex.driver;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens PDF bytes with the platform renderer, preferring an anonymous in-memory file and
 * falling back to an unlinked cache file.
 */
final class DriverPdf {
    private DriverPdf() {}
    static PdfRenderer open(final Context context, final byte[] bytes) throws IOException {
        // Any failure of the in-memory path on API 30 and later is swallowed, and the cache-file
        // path below is tried instead.
        if (Build.VERSION.SDK_INT >= 30) {
            try { return renderer(memory(bytes)); } catch (IOException | ErrnoException | RuntimeException ignored) {}
        }
        File file = current(context); ParcelFileDescriptor descriptor = null;
        try {
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // The read-only descriptor is opened before the file is deleted, so it still
                // refers to the unlinked file. The bytes are then written through the stream,
                // which is still open.
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                file.delete(); stream.write(bytes);
            }
            return renderer(descriptor);
        } catch (Throwable error) {
            // On failure the descriptor is closed and the cache file removed before the original
            // error is rethrown.
            if (descriptor != null) { descriptor.close(); discard(context); }
            throw error;
        }
    }
    private static ParcelFileDescriptor memory(final byte[] bytes) throws ErrnoException, IOException {
        FileDescriptor anonymous = Os.memfd_create("example-document", 0);
        if (anonymous == null || !anonymous.valid()) throw new IOException("Anonymous file descriptors unavailable.");
        try (FileOutputStream writer = new FileOutputStream(anonymous)) {
            // Writing leaves the shared file offset at the end, so it is reset to 0 before
            // duplicating and the renderer reads from the start. The finally block closes only the
            // original descriptor; the dup stays open.
            writer.write(bytes); writer.getChannel().position(0); return ParcelFileDescriptor.dup(anonymous);
        } finally { if (anonymous.valid()) Os.close(anonymous); }
    }
    private static PdfRenderer renderer(final ParcelFileDescriptor descriptor) throws IOException {
        try {
            PdfRenderer renderer = new PdfRenderer(descriptor);
            // A zero-page document is treated as unreadable, and the renderer is closed before the
            // IOException is thrown.
            if (renderer.getPageCount() <= 0) { renderer.close(); throw new IOException("This PDF has no readable pages."); }
            return renderer;
        } catch (IOException | RuntimeException error) { descriptor.close(); throw error; }
    }
    private static File current(final Context context) {
        return new File(context.getCacheDir(), "driver-document-view.pdf");
    }
    /**
     * Deletes the fixed cache file. Nothing fails if the file is already gone.
     */
    static void discard(final Context context) { current(context).delete(); }
}
