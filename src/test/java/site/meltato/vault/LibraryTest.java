/*
 * Checks the library page's chips, stats, ordering, group filters, search, refresh and about
 * dialog against one fixture. library() builds that fixture before each test: it creates two
 * groups, uploads four files, tags one of them through an ItemPatch, and opens MainActivity. Each
 * test then works on the account and page kept in the two fields.
 */
package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.meltato.vault.Vault.*;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Both fields are set fresh by library() before every test.
     */
    private ApiClient c;
    private MainActivity a;

    /** Two groups, 旅行 with two items and 工作 with one, and one ungrouped item tagged 收据. */
    @Before
    public void library() throws Exception {
        c = account();
        int trip = c.createGroup("旅行").id;
        int work = c.createGroup("工作").id;
        upload(c, "beach.jpg", new byte[] { 1 }, trip);
        upload(c, "report.pdf", new byte[] { 2, 3 }, work);
        ApiClient.Item bill = upload(c, "bill.txt", new byte[] { 4 }, null);
        // The patch carries a setTags flag beside the tags value, and the test sets both to change
        // the item's tags.
        ApiClient.ItemPatch p = new ApiClient.ItemPatch();
        p.setTags = true;
        p.tags = Arrays.asList("收据");
        c.updateItem(bill.id, p);
        // Uploaded last so that it leads the list: the list shows the newest first, so the upload
        // order beach, report, bill, mountain is listed as mountain, bill, report, beach.
        upload(c, "mountain.jpg", new byte[] { 5 }, trip);
        a = open(c.getToken());
    }

    @Test
    public void loadShowsChipsWithCountsAndStats() {
        // Each chip label joins a name and a count; the groups follow the all and ungrouped chips
        // in the order they were created.
        assertEquals(Arrays.asList("全部 4", "未分组 1", "旅行 2", "工作 1", "＋ 新建分组"), chips(a));
        assertTrue(chip(a, "全部 4").isSelected());
        assertEquals("共 4 项", text(a, R.id.stats_text));
        assertEquals(Arrays.asList("mountain", "bill", "report", "beach"), titles(a));
        assertEquals("#收据", ((android.widget.TextView) row(a, "bill").findViewById(R.id.row_detail))
                .getText().toString());
    }

    @Test
    public void groupAndUngroupedFilters() {
        click(chip(a, "旅行 2"));
        assertEquals(Arrays.asList("mountain", "beach"), titles(a));
        assertTrue(chip(a, "旅行 2").isSelected());
        click(chip(a, "未分组 1"));
        assertEquals(Collections.singletonList("bill"), titles(a));
        click(chip(a, "全部 4"));
        assertEquals(4, titles(a).size());
    }

    @Test
    public void searchByTitleAfterThePauseAndByTagAtOnce() {
        // Title search waits for a pause in typing: right after idle the list is unchanged, and
        // only after another 200 ms is it filtered; "MOUNT" matching "mountain" shows that case is
        // ignored.
        type(a, R.id.input_search, "MOUNT");
        idle();
        assertEquals(4, titles(a).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Collections.singletonList("mountain"), titles(a));

        EditText search = a.findViewById(R.id.input_search);
        search.setText("收据");
        // The keyboard's search action applies the query at once, with no pause, and a tag name
        // matches the item that carries that tag.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Collections.singletonList("bill"), titles(a));
    }

    @Test
    public void emptyResultOffersToClearTheFilter() {
        type(a, R.id.input_search, "nothing-like-this");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("没有找到内容", text(a, R.id.empty_title));
        // The button on the no-results state clears the search field and shows every item again.
        click(a.findViewById(R.id.empty_retry));
        assertEquals(4, titles(a).size());
        assertEquals("", text(a, R.id.input_search));
    }

    @Test
    public void refreshPicksUpServerChanges() throws Exception {
        // Added on the server after the page loaded, so only the refresh menu entry can bring it
        // in.
        upload(c, "new.txt", new byte[] { 6 }, null);
        menu(a, "刷新列表");
        waitFor(() -> titles(a).size() == 5);
        assertEquals("new", titles(a).get(0));
        // The new ungrouped item comes first and raises the ungrouped chip's count to 2.
        assertEquals("未分组 2", chips(a).get(1));
    }

    @Test
    public void aboutShowsTheVersion() {
        menu(a, "关于总部");
        assertEquals("关于总部", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("总部 v1.0.3"));
    }
}
