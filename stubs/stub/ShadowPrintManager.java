/*
 * Stand-in for Android's print spooler, which Robolectric does not have: a Robolectric shadow of
 * PrintManager that takes each print request the way the system does, laying the document out and
 * having the app's adapter write it to a spool file, whose bytes it keeps by job name. Registered in
 * robolectric.properties beside the PdfRenderer stand-in.
 */
package stub;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** What each finished print job wrote, by job name. */
    public static final Map<String, byte[]> spooled = new ConcurrentHashMap<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        CancellationSignal signal = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attributes == null ? new PrintAttributes.Builder().build() : attributes, signal,
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        write(name, adapter, signal);
                    }
                }, new Bundle());
        return null;
    }

    private static void write(String name, PrintDocumentAdapter adapter, CancellationSignal signal) {
        try {
            File spool = File.createTempFile("print-", ".pdf");
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
                    ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_WRITE_ONLY), signal,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) {
                            try {
                                spooled.put(name, Files.readAllBytes(spool.toPath()));
                            } catch (IOException ignored) {
                            }
                            spool.delete();
                            adapter.onFinish();
                        }
                    });
        } catch (IOException e) {
            adapter.onFinish();
        }
    }
}
