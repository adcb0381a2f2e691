package android.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvavia.stubs.StandInWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PdfPrintHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so the count starts at zero. The asserts run with
     * no wait, so print must call back before it returns.
     */
    final AtomicInteger done = new AtomicInteger();

    StandInWebView page(String html) {
        StandInWebView webView = new StandInWebView(RuntimeEnvironment.getApplication());
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return webView;
    }

    @Test
    public void printsTheWebViewToAnA4Pdf() throws Exception {
        File file = new File(folder.getRoot(), "out/page.pdf");
        // A longer file already there must not leave its tail in the new PDF.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[100_000]);
        PdfPrintHelper.print(page("<p>Invoice 42</p>"), file.getPath(), done::incrementAndGet);
        assertEquals(1, done.get());
        assertEquals(file.getPath(), PdfPrintHelper.lastResultPath);
        assertNull(PdfPrintHelper.lastError);
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.endsWith("%%EOF\n"));
        assertTrue(pdf.contains("/MediaBox [0 0 595 842]"));
        assertTrue(pdf.contains("(Invoice 42)"));
    }

    @Test
    public void aPathThatCannotBeOpenedIsAFileErrorAndClearsTheEarlierResult() throws Exception {
        PdfPrintHelper.print(page("<p>ok</p>"), new File(folder.getRoot(), "ok.pdf").getPath(), done::incrementAndGet);
        File notAFolder = folder.newFile("plain");
        // The file cannot be opened because its parent, plain, is a file and not a folder. The
        // first call still counts, which makes two callbacks in all.
        PdfPrintHelper.print(page("<p>lost</p>"), new File(notAFolder, "x.pdf").getPath(), done::incrementAndGet);
        assertEquals(2, done.get());
        assertNull(PdfPrintHelper.lastResultPath);
        assertTrue(PdfPrintHelper.lastError, PdfPrintHelper.lastError.startsWith("File error: "));
    }
}
