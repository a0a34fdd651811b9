/*
 * Tests moving items with the row arrows, with drag and drop in reorder mode, and under a filter,
 * checking that each move reaches the server and that a refused order rolls back. A move shows on
 * screen at once and is synced afterwards, so waitServer polls until the server's order matches
 * and the more button no longer reads "同步中". The server lists items newest first, so the uploads
 * a, b, c appear as c, b, a.
 */
package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.meltato.vault.Vault.*;

import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReorderTest {

    /**
     * Reads the server's order as titles, straight from listItems.
     */
    private static List<String> serverTitles(ApiClient c) throws Exception {
        List<String> out = new ArrayList<>();
        for (ApiClient.Item it : c.listItems()) out.add(it.title);
        return out;
    }

    /** Waits until the server holds this order and the page has finished syncing it. */
    private static void waitServer(MainActivity a, ApiClient c, List<String> expected) {
        waitFor(() -> {
            try {
                // The check runs inside a waitFor lambda that cannot throw checked exceptions, so
                // a failed request is rethrown as an AssertionError.
                return !text(a, R.id.btn_more).equals("同步中") && serverTitles(c).equals(expected);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static ApiClient abc() throws Exception {
        ApiClient c = account();
        upload(c, "a.txt", new byte[] { 1 }, null);
        upload(c, "b.txt", new byte[] { 2 }, null);
        upload(c, "c.txt", new byte[] { 3 }, null);
        return c;
    }

    @Test
    public void upAndDownChangeTheServerOrder() throws Exception {
        ApiClient c = abc();
        MainActivity a = open(c.getToken());
        assertEquals(Arrays.asList("c", "b", "a"), titles(a));
        // The first row's up arrow is disabled.
        assertFalse(row(a, "c").findViewById(R.id.row_up).isEnabled());
        click(row(a, "c").findViewById(R.id.row_down));
        assertEquals(Arrays.asList("b", "c", "a"), titles(a));
        waitServer(a, c, Arrays.asList("b", "c", "a"));
        click(row(a, "a").findViewById(R.id.row_up));
        waitServer(a, c, Arrays.asList("b", "a", "c"));
    }

    @Test
    public void aRefusedOrderRollsBack() throws Exception {
        ApiClient c = abc();
        MainActivity a = open(c.getToken());
        // The server now holds an item the page has not loaded, so the order sent misses it.
        upload(c, "d.txt", new byte[] { 4 }, null);
        // The page sends an order for the three items it knows while the server holds four, so the
        // server refuses it; the page then restores c, b, a and the server keeps d first.
        click(row(a, "c").findViewById(R.id.row_down));
        waitToast("顺序保存失败：顺序与云端内容不一致，请刷新后重试");
        assertEquals(Arrays.asList("c", "b", "a"), titles(a));
        assertEquals(Arrays.asList("d", "c", "b", "a"), serverTitles(c));
    }

    @Test
    public void withAFilterOnlyTheVisibleItemsMove() throws Exception {
        ApiClient c = account();
        int g = c.createGroup("g").id;
        upload(c, "in1.txt", new byte[] { 1 }, g);
        upload(c, "out.txt", new byte[] { 2 }, null);
        upload(c, "in2.txt", new byte[] { 3 }, g);
        upload(c, "other.txt", new byte[] { 4 }, null);
        MainActivity a = open(c.getToken());
        // The server order is other, in2, out, in1; the group filter shows only in2 and in1, so
        // moving in2 down swaps the two of them in their own slots, giving other, in1, out, in2,
        // while out and other stay where they were.
        click(chip(a, "g 2"));
        assertEquals(Arrays.asList("in2", "in1"), titles(a));
        click(row(a, "in2").findViewById(R.id.row_down));
        waitServer(a, c, Arrays.asList("other", "in1", "out", "in2"));

        click(chip(a, "全部 4"));
        type(a, R.id.input_search, "o");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // "o" matches other and out, which sit in slots 0 and 2; moving other down swaps them
        // there, giving out, in1, other, in2.
        assertEquals(Arrays.asList("other", "out"), titles(a));
        click(row(a, "other").findViewById(R.id.row_down));
        waitServer(a, c, Arrays.asList("out", "in1", "other", "in2"));
    }

    @Test
    public void reorderModeFromMenuAndLongPressAndBackLeavesIt() throws Exception {
        ApiClient c = abc();
        MainActivity a = open(c.getToken());
        menu(a, "调整顺序（拖动排序）");
        // Reorder mode shows as the more button reading "完成" with the drag handles visible, and
        // clicking that button leaves the mode.
        assertEquals("完成", text(a, R.id.btn_more));
        assertEquals(View.VISIBLE, row(a, "c").findViewById(R.id.row_drag).getVisibility());
        click(a.findViewById(R.id.btn_more));
        assertEquals("⋯", text(a, R.id.btn_more));

        // A long press on a row also enters the mode, and back leaves it and hides the handles
        // again.
        assertTrue(row(a, "b").performLongClick());
        idle();
        assertEquals("完成", text(a, R.id.btn_more));
        a.onBackPressed();
        assertEquals("⋯", text(a, R.id.btn_more));
        assertEquals(View.INVISIBLE, row(a, "c").findViewById(R.id.row_drag).getVisibility());

        type(a, R.id.input_search, "b");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // While a search is active, reorder mode is refused with a toast.
        a.findViewById(R.id.btn_more).performClick();
        pick("调整顺序（拖动排序）");
        assertEquals("请先清空搜索条件，再调整顺序", toast());
    }

    @Test
    public void dragAndDropMovesARow() throws Exception {
        ApiClient c = abc();
        MainActivity a = open(c.getToken());
        menu(a, "调整顺序（拖动排序）");
        ViewGroup list = a.findViewById(R.id.items_container);
        View handle = row(a, "c").findViewById(R.id.row_drag);
        long now = SystemClock.uptimeMillis();
        // The touch on the handle comes first, then the container gets drag started, a location
        // just inside the top of the third row, and drag ended; dropping c there moves it to last
        // place.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0));
        View last = list.getChildAt(2);
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, last.getTop() + 1));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, 0));
        idle();
        assertEquals(Arrays.asList("b", "a", "c"), titles(a));
        waitServer(a, c, Arrays.asList("b", "a", "c"));
    }

    private static DragEvent drag(int action, float y) {
        // Builds a drag event at height y, with x fixed at 1 and the drop result set to true.
        return DragEvent.obtain(action, 1, y, 0, 0, 0, null, null, null, null, null, true);
    }
}
