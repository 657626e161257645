/*
 * Drives MainActivity under Robolectric against a local BookServer fed from a temporary folder:
 * the book list for users with and without purchases, the back item, opening PDF and EPUB books
 * with the right and a wrong key, and cancelling the progress dialog. Each test restarts the
 * server on a free port and sets the user id before building the activity; waitFor runs
 * main-looper work so the app's main-thread network callbacks arrive.
 */
package com.tellerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import bookserver.BookServer;
import com.tellerex.activity.*;
import com.tellerex.fragment.HomeFragment;
import java.io.File;
import java.nio.file.*;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyBookBuyFragmentTest {

    private Path folder;
    private BookServer server;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("books");
        Files.writeString(folder.resolve("a.pdf"), "%PDF-1.4 <</Type /Pages /MediaBox [0 0 200 300]>> endobj <</Type /Page>> endobj <</Type /Page>> endobj");
        Files.writeString(folder.resolve("b.epub"), "PK epub");
        // User 1 owns book 7, a.pdf, and book 8, b.epub; no line names user 3.
        Files.writeString(folder.resolve("purchases.tsv"), "1\t7\tFirst\ta.pdf\n1\t8\tSecond\tb.epub\n");
        server = new BookServer(0, folder);
        System.setProperty("books.url", "http://127.0.0.1:" + server.server.getAddress().getPort());
        // FileProvider caches the last test's folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    private void start(String userId) {
        // commit writes synchronously before the activity reads it; putString with null removes
        // the entry, so userId() returns null.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("user_id", userId).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView_download_fragment);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for at most 10 seconds, idling the main looper between checks.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int row) throws Exception {
        waitFor(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
    }

    private Intent tap(int row) throws Exception {
        click(row);
        // peek leaves the started intent queued; getNext removes it, so later checks see only
        // newer starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertFailedAlert() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(message.getContext().getString(R.string.failed_try_again), message.getText().toString());
    }

    @Test
    public void listsTheUsersBooksOrNoDataOrTheRefusal() throws Exception {
        start("1");
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("First", ((TextView) list.getChildAt(0)).getText());
        assertEquals("Second", ((TextView) list.getChildAt(1)).getText());
        start("3");
        waitFor(() -> activity.findViewById(R.id.con_noDataFound).getVisibility() == View.VISIBLE);
        // With no user id Retrofit omits user_id, the server answers 400, and the alert must show.
        start(null);
        assertFailedAlert();
    }

    @Test
    public void backItemShowsHome() throws Exception {
        start("1");
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.ic_back, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main) instanceof HomeFragment);
    }

    @Test
    public void tapOnPdfDownloadsOnceAndShowsItsPagesOnlyWhenBoughtWithTheRightKey() throws Exception {
        start("1");
        click(0);
        while (server.files.isEmpty()) Thread.sleep(10);
        server.files.clear(); // a 404 stores nothing
        // The latest dialog must be dismissed before the next tap.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        Intent intent = tap(0);
        File file = new File(activity.getFilesDir(), ".AdanBook/file7.pdf");
        long saved = file.lastModified();
        assertEquals(PDFShow.class.getName(), intent.getComponent().getClassName());
        assertEquals("7 1 First link", intent.getStringExtra("id") + " " + intent.getStringExtra("userId") + " "
                + intent.getStringExtra("toolbarTitle") + " " + intent.getStringExtra("type"));
        RecyclerView pages = (RecyclerView) ((ViewGroup) Robolectric.buildActivity(PDFShow.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // a.pdf's two /Type /Page objects give two pages, and MediaBox 0 0 200 300 makes them 200
        // wide.
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(200, ((ImageView) pages.getChildAt(0)).getDrawable().getIntrinsicWidth());

        tap(0);
        // An unchanged modification time shows the second tap reused the stored file.
        assertEquals(saved, file.lastModified());

        // With no purchases left a tap must open nothing; the sleep lets the request finish before
        // the looper is idled.
        Files.writeString(folder.resolve("purchases.tsv"), "");
        click(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A key other than the server's random one fails the decryption or yields bytes the
        // renderer rejects, so PDFShow shows the alert.
        Robolectric.buildActivity(PDFShow.class, intent.putExtra("keyUser", "0123456789abcdef")).setup();
        assertFailedAlert();
    }

    @Test
    public void cancelInProgressDialogFinishesActivity() throws Exception {
        start("1");
        click(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_cancel_progressBar_custom).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnEpubHandsDecryptedCopyToChooserOnlyWithTheRightKey() throws Exception {
        // computeIfAbsent keeps this entry, so the server encrypts with this key.
        server.keys.put("1", "0123456789abcdef");
        start("1");
        Intent chooser = tap(1), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Second application/epub+zip", chooser.getStringExtra(Intent.EXTRA_TITLE) + " " + view.getType());
        // Reading the FileProvider URI gives b.epub's plain text, so the copy was decrypted.
        assertEquals("PK epub", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        server.keys.put("1", "fedcba9876543210");
        click(1);
        assertFailedAlert();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
