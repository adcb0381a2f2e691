/*
 * Renders a WebView's content to an A4, 600 DPI, margin-free PDF file through the WebView's own
 * print adapter, with no print dialog. print() clears the two static result fields and runs the
 * adapter's layout pass. When layout succeeds, it opens the target file and runs the write pass.
 * Each outcome of layout or write sets either lastResultPath or lastError and then runs the
 * callback, so callers should read the fields only after the callback. The fields are shared
 * static state, so overlapping calls overwrite each other's results.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;

/**
 * Uses createPrintDocumentAdapter() (the default adapter) and writes
 * directly to a PDF file, with no print dialog.
 */
public class PdfPrintHelper {

    /**
     * Set to the output path only when a write reports at least one page; volatile so a value
     * written from a callback is visible to the thread that reads it.
     */
    public static volatile String lastResultPath = null;
    public static volatile String lastError = null;

    /**
     * Renders the WebView content to a PDF file at the given path.
     *
     * @param webView  The WebView with loaded content
     * @param filePath Output PDF file path
     * @param callback Runnable to run when done
     */
    public static void print(WebView webView, String filePath, Runnable callback) {
        // Cleared first so values left by an earlier call are not taken as this call's result.
        lastResultPath = null;
        lastError = null;

        // Build custom attributes for A4, 600 DPI, PDF printer identity
        PrintAttributes attrs = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build();

        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("document");

        CancellationSignal cancellation = new CancellationSignal();

        // Passing null as the old attributes marks this as a first layout, so the adapter has
        // nothing to compare against.
        adapter.onLayout(null, attrs, cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    File file = new File(filePath);
                    File parent = file.getParentFile();
                    // The mkdirs result is ignored; if the folder cannot be made, the open below
                    // throws and the catch reports it.
                    if (parent != null) parent.mkdirs();

                    // Truncating keeps bytes from a longer earlier file out of the new PDF.
                    final ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                        file,
                        ParcelFileDescriptor.MODE_READ_WRITE |
                        ParcelFileDescriptor.MODE_CREATE |
                        ParcelFileDescriptor.MODE_TRUNCATE
                    );

                    // The descriptor is closed inside each write callback rather than after this
                    // call, because the write can finish later.
                    adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                closeFd(fd);
                                adapter.onFinish();
                                // A null or empty page array counts as failure even though the
                                // write finished.
                                if (pages != null && pages.length > 0) {
                                    lastResultPath = filePath;
                                } else {
                                    lastError = "No pages were written";
                                }
                                callback.run();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                closeFd(fd);
                                adapter.onFinish();
                                lastError = "PDF writing failed: " +
                                    (error != null ? error.toString() : "unknown");
                                callback.run();
                            }

                            @Override
                            public void onWriteCancelled() {
                                closeFd(fd);
                                adapter.onFinish();
                                lastError = "PDF writing cancelled";
                                callback.run();
                            }
                        });
                } catch (Exception e) {
                    // A null exception message yields "File error: null".
                    lastError = "File error: " + e.getMessage();
                    callback.run();
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                lastError = "PDF layout failed: " +
                    (error != null ? error.toString() : "unknown");
                callback.run();
            }

            @Override
            public void onLayoutCancelled() {
                adapter.onFinish();
                lastError = "PDF layout cancelled";
                callback.run();
            }
        }, null);
    }

    /**
     * Close errors are swallowed so the result fields and callback are still reached.
     */
    private static void closeFd(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
