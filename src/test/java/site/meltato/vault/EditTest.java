/*
 * Drives the item edit dialog and group management through a running MainActivity under
 * Robolectric. Each test creates a fresh account with the shared Vault helpers, opens the page
 * with that account's token, clicks real views, and then checks both the screen and the server
 * through ApiClient. Saves, deletes and group changes finish asynchronously, so a test waits for a
 * toast or a waitFor condition before reading the list or the server. Group chips are found by
 * their visible label, which includes the item count, so a chip's label changes as items move
 * between groups.
 */
package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.meltato.vault.Vault.*;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * Returns the account's one item as the server lists it, failing on any other count, so a test
     * also proves that nothing extra was created and nothing was left behind.
     */
    private static ApiClient.Item only(ApiClient c) throws Exception {
        List<ApiClient.Item> items = c.listItems();
        assertEquals(1, items.size());
        return items.get(0);
    }

    @Test
    public void editTitleNoteTagsAndGroup() throws Exception {
        ApiClient c = account();
        c.createGroup("旅行");
        // The last argument of upload is the group id; null leaves the item ungrouped.
        upload(c, "IMG_01.jpg", new byte[] { 1 }, null);
        MainActivity a = open(c.getToken());
        // Rows are found by title, and a title is the file name without its extension, so
        // "IMG_01.jpg" is listed as "IMG_01".
        click(row(a, "IMG_01").findViewById(R.id.row_edit));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.edit_title)).setText("  海边  ");
        ((EditText) d.findViewById(R.id.edit_note)).setText("夏天");
        ((EditText) d.findViewById(R.id.edit_tags)).setText("旅行，工作, 旅行");
        // For an ungrouped item the first chip is the one selected; clicking the second chip moves
        // the item into the only group created above.
        LinearLayout groupChips = d.findViewById(R.id.edit_group_chips);
        assertTrue(groupChips.getChildAt(0).isSelected());
        click(groupChips.getChildAt(1));
        // The chip row is looked up again instead of reusing groupChips, so the check holds even
        // if the dialog rebuilt its chips on the click.
        assertTrue(((LinearLayout) d.findViewById(R.id.edit_group_chips)).getChildAt(1).isSelected());
        click(d.findViewById(R.id.edit_save));
        waitToast("已保存");
        // The row only appears under the trimmed title once the save has reached the list, so this
        // wait also proves that the spaces were stripped.
        waitFor(() -> titles(a).contains("海边"));
        // The dialog closes only after a successful save; the empty-title test shows that it stays
        // open on a refusal.
        assertFalse(d.isShowing());

        ApiClient.Item it = only(c);
        // The tags text mixes a full-width comma, an ASCII comma and a repeat, yet the server
        // receives two distinct tags in first-seen order.
        assertEquals(Arrays.asList("旅行", "工作"), it.tags);
        assertEquals("夏天", it.note);
        assertEquals("旅行", it.groupLabel());
        TextView meta = row(a, "海边").findViewById(R.id.row_meta);
        // The meta line begins with the group label, then " · " and the size; one byte is shown as
        // "1 B".
        assertTrue(meta.getText().toString().startsWith("旅行 · 1 B"));
        // The detail line joins the tags, each prefixed with "#" and separated by a space, then "
        // · " and the note.
        assertEquals("#旅行 #工作 · 夏天",
                ((TextView) row(a, "海边").findViewById(R.id.row_detail)).getText().toString());
        // Index 2 holds the group's chip, whose label now counts the item moved into it.
        assertEquals("旅行 1", chips(a).get(2));
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        ApiClient c = account();
        upload(c, "keep.txt", new byte[] { 1 }, null);
        MainActivity a = open(c.getToken());
        click(row(a, "keep").findViewById(R.id.row_edit));
        AlertDialog d = dialog();
        EditText title = d.findViewById(R.id.edit_title);
        title.setText("   ");
        click(d.findViewById(R.id.edit_save));
        // A title of only spaces is refused with an error on the field itself, and the server
        // keeps the old title.
        assertEquals("标题不能为空", title.getError().toString());
        assertTrue(d.isShowing());
        assertEquals("keep", only(c).title);
    }

    @Test
    public void deleteRemovesTheItemAndItsCacheFile() throws Exception {
        ApiClient c = account();
        ApiClient.Item it = upload(c, "old.txt", new byte[] { 1 }, null);
        upload(c, "stay.txt", new byte[] { 2 }, null);
        MainActivity a = open(c.getToken());
        // The cache file is created by hand, named by item id plus ".bin", so the test can prove
        // that deleting the item also removes it.
        File cached = new File(cacheDir(a), it.id + ".bin");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        click(row(a, "old").findViewById(R.id.row_edit));
        AlertDialog edit = dialog();
        click(edit.findViewById(R.id.edit_delete));
        // The delete button first opens a confirmation, and nothing is removed until it is
        // accepted.
        positive();
        waitToast("已删除");
        // Exactly the other item must remain in the list.
        waitFor(() -> titles(a).equals(Arrays.asList("stay")));
        assertFalse(cached.exists());
        assertEquals("stay", only(c).title);
    }

    @Test
    public void deletingAnItemAlreadyGoneCountsAsGone() throws Exception {
        ApiClient c = account();
        ApiClient.Item it = upload(c, "gone.txt", new byte[] { 1 }, null);
        MainActivity a = open(c.getToken());
        // Deletes the item on the server only, so the page still shows a row for it.
        c.deleteItem(it.id);
        click(row(a, "gone").findViewById(R.id.row_edit));
        click(dialog().findViewById(R.id.edit_delete));
        positive();
        // Deleting an item that is already gone counts as success and refreshes the list instead
        // of showing an error; with nothing left, the empty library title appears.
        waitToast("项目已不存在，列表已刷新");
        waitFor(() -> "还没有收藏".equals(text(a, R.id.empty_title)));
    }

    @Test
    public void createRenameAndDeleteGroups() throws Exception {
        ApiClient c = account();
        upload(c, "x.txt", new byte[] { 1 }, null);
        MainActivity a = open(c.getToken());
        click(chip(a, "＋ 新建分组"));
        // A blank name is refused with an error on the input, and a second attempt in the same
        // dialog goes through.
        input().setText("  ");
        positive();
        assertEquals("名称不能为空", input().getError().toString());
        input().setText("工作");
        positive();
        waitFor(() -> chips(a).contains("工作"));
        assertEquals("工作", c.listGroups().get(0).name);
        click(chip(a, "工作"));
        // Selecting the new group, which has no items, shows the empty-group message rather than
        // the empty-library one.
        assertEquals("这个分组还是空的", text(a, R.id.empty_title));

        // A long press on a group chip opens its actions; the "管理分组" menu entry reaches the same
        // delete action through a list of groups.
        assertTrue(chip(a, "工作").performLongClick());
        pick("重命名");
        input().setText("资料");
        positive();
        waitFor(() -> chips(a).contains("资料"));

        menu(a, "管理分组");
        pick("资料");
        pick("删除分组");
        positive();
        // With no groups left, only the all chip and the new-group chip remain, and the item loses
        // its group on the server.
        waitFor(() -> chips(a).equals(Arrays.asList("全部 1", "＋ 新建分组")));
        assertTrue(c.listGroups().isEmpty());
        assertNull(only(c).groupId);
    }

    @Test
    public void deletingAGroupMovesItsItemsToUngrouped() throws Exception {
        ApiClient c = account();
        int g = c.createGroup("旧").id;
        upload(c, "x.txt", new byte[] { 1 }, g);
        MainActivity a = open(c.getToken());
        // The group is selected before it is deleted, yet the list still shows its item
        // afterwards.
        click(chip(a, "旧 1"));
        assertTrue(chip(a, "旧 1").performLongClick());
        pick("删除分组");
        positive();
        waitToast("分组已删除，里面的内容已移到未分组");
        waitFor(() -> chips(a).equals(Arrays.asList("全部 1", "＋ 新建分组")));
        assertEquals(Arrays.asList("x"), titles(a));
        assertNull(only(c).groupId);
    }
}
