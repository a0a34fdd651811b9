/*
 * Tests uploads from the document picker and from shared intents: the status banner and its
 * failure summary, the kind badges, the bytes on the server and in the local cache, and that a
 * share is uploaded exactly once, after login when needed. Picker results are fed back through
 * Robolectric's shadow activity, with picked() supplying a uri for each named file.
 */
package site.meltato.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.meltato.vault.Vault.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Picks the files in the document picker the 上传 button opens. */
    private static void pickInPicker(MainActivity a, Uri... uris) {
        click(a.findViewById(R.id.btn_upload));
        // The upload button must start ACTION_OPEN_DOCUMENT; the result returns every chosen uri
        // in ClipData, the form used for several documents.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
    }

    private static Map<String, ApiClient.Item> byTitle(ApiClient c) throws Exception {
        Map<String, ApiClient.Item> m = new HashMap<>();
        // Keyed by title, so it relies on the titles in a test being distinct.
        for (ApiClient.Item it : c.listItems()) m.put(it.title, it);
        return m;
    }

    private static String badge(MainActivity a, String title) {
        return ((TextView) row(a, title).findViewById(R.id.row_badge)).getText().toString();
    }

    @Test
    public void pickedFilesUploadWithBannerBadgesAndLocalCache() throws Exception {
        ApiClient c = account();
        MainActivity a = open(c.getToken());
        byte[] image = bytes(300000, 1);
        byte[] text = "买牛奶\n".getBytes("UTF-8");
        pickInPicker(a, picked("photo.png", image), picked("notes.txt", text));
        View banner = a.findViewById(R.id.upload_status);
        // The banner shows while the uploads run and hides once both have finished.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(text(a, R.id.upload_text).startsWith("正在上传"));
        waitFor(() -> titles(a).size() == 2);
        waitFor(() -> banner.getVisibility() == View.GONE);
        assertEquals("图片", badge(a, "photo"));
        assertEquals("文件", badge(a, "notes"));

        Map<String, ApiClient.Item> items = byTitle(c);
        File cache = cacheDir(a);
        for (Object[] f : new Object[][] { { "photo", image }, { "notes", text } }) {
            ApiClient.Item it = items.get(f[0]);
            // Each file's bytes must match both the server's stored copy and the local cache file
            // named by item id plus ".bin".
            assertArrayEquals((byte[]) f[1], Files.readAllBytes(stored(it.id).toPath()));
            assertArrayEquals((byte[]) f[1], Files.readAllBytes(new File(cache, it.id + ".bin").toPath()));
        }
        // The original name keeps the extension that the title drops.
        assertEquals("photo.png", items.get("photo").originalName);
    }

    @Test
    public void aRefusedFileShowsTheFailureSummaryWhileTheOtherUploads() throws Exception {
        ApiClient c = account();
        MainActivity a = open(c.getToken());
        pickInPicker(a, picked("empty.txt", new byte[0]), picked("ok.txt", new byte[] { 7 }));
        // An empty file is refused without being sent; the banner stays visible with a summary
        // naming the file and the reason, while the other file still uploads.
        waitFor(() -> text(a, R.id.upload_text).startsWith("有 1 个"));
        assertEquals("有 1 个文件上传失败：empty.txt：文件是空的，没有上传", text(a, R.id.upload_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.upload_status).getVisibility());
        waitFor(() -> titles(a).equals(Arrays.asList("ok")));
        assertEquals(1, c.listItems().size());
    }

    @Test
    public void aShareWhileLoggedInUploadsAtOnce() throws Exception {
        ApiClient c = account();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, picked("shared.txt", new byte[] { 1, 2 }));
        MainActivity a = open(c.getToken(), send);
        waitFor(() -> titles(a).equals(Arrays.asList("shared")));
        // size is the uploaded byte count.
        assertEquals(2, c.listItems().get(0).size);
        // A rotation recreates the page from its saved state; the share must not upload again.
        MainActivity b = controller.recreate().get();
        // Waits until the recreated page has loaded and its banner is gone before counting, so a
        // repeated upload would have had time to show.
        waitFor(() -> titles(b).size() > 0 && b.findViewById(R.id.upload_status).getVisibility() == View.GONE);
        assertEquals(1, c.listItems().size());
    }

    @Test
    public void aShareWhileLoggedOutWaitsForLogin() throws Exception {
        String user = registered();
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                picked("one.txt", new byte[] { 1 }), picked("two.txt", new byte[] { 2 })));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainActivity a = open(null, send);
        // While logged out, the share is held with a toast and uploaded once submit logs in.
        assertEquals("登录后会自动上传分享的文件", toast());
        submit(a, user, "secret1");
        waitFor(() -> a.findViewById(R.id.items_container) != null && titles(a).size() == 2);
        assertTrue(titles(a).containsAll(Arrays.asList("one", "two")));
    }
}
