/*
 * Covers the first screens: the login form when no token is given, the library when one is, the
 * badge for each file kind, and the empty and error states with their reload button. The error
 * case swaps the page's client for one aimed at a path that does not exist, then swaps the working
 * client back before reloading.
 */
package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static site.meltato.vault.Vault.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutTokenShowsLoginAndWithTokenLoadsLibrary() throws Exception {
        // Without a token the page shows the login form, and the list container does not exist at
        // all.
        MainActivity a = open(null);
        assertNotNull(a.findViewById(R.id.btn_submit));
        assertEquals("登录", text(a, R.id.btn_submit));
        assertNull(a.findViewById(R.id.items_container));

        ApiClient c = account();
        upload(c, "hello.txt", "hi".getBytes(), null);
        a = open(c.getToken());
        assertEquals(Arrays.asList("hello"), titles(a));
        assertEquals("共 1 项", text(a, R.id.stats_text));
    }

    @Test
    public void rowsOfEachKindShowTheirBadges() throws Exception {
        ApiClient c = account();
        upload(c, "pic.png", new byte[] { 1 }, null);
        upload(c, "clip.mp4", new byte[] { 2 }, null);
        upload(c, "app.apk", new byte[] { 3 }, null);
        upload(c, "notes.txt", new byte[] { 4 }, null);
        MainActivity a = open(c.getToken());
        TextView image = row(a, "pic").findViewById(R.id.row_badge);
        TextView apk = row(a, "app").findViewById(R.id.row_badge);
        assertEquals("图片", image.getText().toString());
        assertEquals("视频", ((TextView) row(a, "clip").findViewById(R.id.row_badge)).getText().toString());
        assertEquals("安装包", apk.getText().toString());
        assertEquals("文件", ((TextView) row(a, "notes").findViewById(R.id.row_badge)).getText().toString());
        // Image and install-package badges differ both in background resource and in text color.
        assertNotEquals(Shadows.shadowOf(image.getBackground()).getCreatedFromResId(),
                Shadows.shadowOf(apk.getBackground()).getCreatedFromResId());
        assertNotEquals(image.getCurrentTextColor(), apk.getCurrentTextColor());
    }

    @Test
    public void emptyLibraryWelcomesAndFailedLoadOffersReload() throws Exception {
        ApiClient c = account();
        MainActivity a = open(c.getToken());
        assertEquals("还没有收藏", text(a, R.id.empty_title));
        // The reload button stays hidden while the library is merely empty.
        assertEquals(View.GONE, a.findViewById(R.id.empty_retry).getVisibility());

        // A server that answers with an error (not 401) while nothing is shown: the error becomes
        // the empty state with a reload button.
        ApiClient broken = new ApiClient(base() + "/nowhere");
        broken.setToken(c.getToken());
        // Points the page at the broken client, so the refresh reaches a path that does not exist.
        useApi(a, broken);
        menu(a, "刷新列表");
        waitFor(() -> text(a, R.id.empty_title).equals("暂时加载不出来"));
        // The description carries the error's message under the generic title.
        assertEquals("接口不存在", text(a, R.id.empty_desc));
        assertEquals("重新加载", text(a, R.id.empty_retry));

        useApi(a, c);
        upload(c, "later.txt", new byte[] { 9 }, null);
        // With the working client back, the reload button brings in the item added in the
        // meantime.
        click(a.findViewById(R.id.empty_retry));
        waitFor(() -> titles(a).equals(Arrays.asList("later")));
    }
}
