/*
 * Hands caller-supplied PDF bytes to the Android print framework: layout reports a fixed page
 * count, and write copies the bytes to the destination on a single worker thread. Layout and write
 * both check the cancellation signal, the document field, and the caller's active condition, and
 * report cancellation when any of them fails. onFinish drops the bytes and shuts the executor
 * down, after which onWrite cancels at once.
 */
package uk.co.jalsabex.driver;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Writes the given PDF bytes unchanged to the print framework. The adapter owns
 * one worker thread for the file output, which is shut down when printing finishes.
 */
final class SignedBulletinPrint extends PrintDocumentAdapter {
    private final String filename;
    private final int pages;
    private final BooleanSupplier active;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Volatile because onFinish clears it on another thread while the worker's checks read it.
     */
    private volatile byte[] document;

    SignedBulletinPrint(String filename, int pages, byte[] document, BooleanSupplier active) {
        this.filename = filename;
        this.pages = pages;
        this.document = document;
        this.active = active;
    }

    @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                   CancellationSignal signal, LayoutResultCallback callback, Bundle metadata) {
        // The second argument to onLayoutFinished below is false, reporting that the content has
        // not changed since the last layout.
        if (signal.isCanceled() || document == null || !active.getAsBoolean()) { callback.onLayoutCancelled(); return; }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(filename)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages)
                .build();
        callback.onLayoutFinished(info, false);
    }

    @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                  CancellationSignal signal, WriteResultCallback callback) {
        // The local copy keeps the worker writing one array even if onFinish clears the field.
        byte[] source = document;
        if (source == null || writer.isShutdown()) {
            // The destination is not handed to the worker in this branch, so it is closed here.
            try { destination.close(); } catch (IOException ignored) {}
            callback.onWriteCancelled();
            return;
        }
        writer.execute(() -> {
            // The stream is closed by try-with-resources and also on cancellation,
            // so a blocked write is released when the job is cancelled.
            try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                // Closing the stream from the cancel listener makes a blocked write throw, which
                // ends the task.
                signal.setOnCancelListener(() -> {
                    try { output.close(); } catch (IOException ignored) {}
                });
                write(output, source, () -> !signal.isCanceled() && document != null && active.getAsBoolean());
            } catch (IOException | RuntimeException exception) {
                // A failure seen after cancellation or deactivation is usually caused by that, so
                // it is reported as cancelled rather than as failed.
                if (signal.isCanceled() || document == null || !active.getAsBoolean()) callback.onWriteCancelled();
                else callback.onWriteFailed("The signed bulletin could not be printed.");
                return;
            } finally {
                signal.setOnCancelListener(null);
            }
            // Checked again after the flush, and on success all pages are reported, whatever
            // ranges were requested.
            if (signal.isCanceled() || document == null || !active.getAsBoolean()) callback.onWriteCancelled();
            else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        });
    }

    /** Writes the bytes in bounded chunks, stopping once uninterrupted turns false. */
    static void write(OutputStream output, byte[] source, BooleanSupplier uninterrupted) throws IOException {
        // 150,000 bytes go out as 65,536, 65,536 and 18,928; an empty array writes nothing and
        // only flushes.
        final int chunkSize = 64 * 1024;
        for (int offset = 0; offset < source.length; ) {
            // The check runs before each chunk, so an interruption leaves a partial file and
            // throws.
            if (!uninterrupted.getAsBoolean()) throw new IOException("The selected document changed.");
            int count = Math.min(chunkSize, source.length - offset);
            output.write(source, offset, count);
            offset += count;
        }
        output.flush();
    }

    @Override public void onFinish() {
        document = null;
        // Already queued writes still run; later onWrite calls see the shutdown and cancel.
        writer.shutdown();
    }
}
