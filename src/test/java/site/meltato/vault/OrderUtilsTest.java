/*
 * Unit tests, run without Robolectric, for the pure helpers in OrderUtils: merging a reordered
 * visible subset back into the full order, turning a title into a file name, splitting tag text,
 * and formatting sizes, kinds and dates.
 */
package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class OrderUtilsTest {

    @Test
    public void mergeKeepsHiddenItemsInPlace() {
        List<String> all = Arrays.asList("a", "x", "b", "y", "c");
        // Traced: the hidden x and y keep positions 1 and 3, and the visible slots 0, 2 and 4 take
        // c, a and b in turn.
        assertEquals(Arrays.asList("c", "x", "a", "y", "b"), OrderUtils.mergeVisibleOrder(all,
                Arrays.asList("a", "b", "c"), Arrays.asList("c", "a", "b")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mergeRefusesASuspectOrder() {
        List<String> all = Arrays.asList("a", "b", "c");
        // Each pair is the visible list and its proposed new order; the new order must be a
        // permutation of the visible list, and the visible list must lie within the full list, or
        // the merge throws IllegalArgumentException.
        Object[][] refused = {
                { Arrays.asList("a", "z"), Arrays.asList("z", "a") },      // visible not in all
                { Arrays.asList("a", "b"), Arrays.asList("a", "c") },      // another item
                { Arrays.asList("a", "b"), Arrays.asList("b") },           // one missing
                { Arrays.asList("a", "b"), Arrays.asList("b", "b") },      // a repeat
        };
        for (Object[] r : refused) {
            try {
                OrderUtils.mergeVisibleOrder(all, (List<String>) r[0], (List<String>) r[1]);
                // Reached only when the merge accepted the order without throwing.
                fail("accepted " + r[1]);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void fileNamesAreSafeAndKeepTheExtension() {
        // Each case is title, original name and expected file name: path and wildcard characters
        // and tabs become underscores, the original's extension is added unless already present,
        // trailing dots and spaces are trimmed, a blank title becomes "file", and a null name adds
        // nothing.
        String[][] cases = {
                { "photo", "IMG_1.JPG", "photo.JPG" },
                { "notes", "notes", "notes" },
                { "notes", null, "notes" },
                { "a/b:c*d?", "x.pdf", "a_b_c_d_.pdf" },
                { "report.pdf", "report.pdf", "report.pdf" },
                { "trip. ", "t.png", "trip.png" },
                { "  ", "x.txt", "file.txt" },
                { "tab\there", "x.apk", "tab_here.apk" },
        };
        for (String[] c : cases) assertEquals(c[0], c[2], OrderUtils.sanitizeFileName(c[0], c[1]));
        // extension takes only the text after the last dot; titleFromName drops only the last
        // extension, and a name that merely starts with a dot keeps it.
        assertEquals("pdf", OrderUtils.extension("a.b.pdf"));
        assertEquals("", OrderUtils.extension("README"));
        assertEquals("archive.tar", OrderUtils.titleFromName("archive.tar.gz"));
        assertEquals(".profile", OrderUtils.titleFromName(".profile"));
    }

    @Test
    public void tagsSplitOnBothCommasAndSpacesWithoutRepeats() {
        // Splits on full-width and ASCII commas and on whitespace, drops empty pieces, and keeps
        // only the first of each repeat.
        assertEquals(Arrays.asList("旅行", "工作"), OrderUtils.parseTags("旅行，工作, 旅行"));
        assertEquals(Arrays.asList("a", "b"), OrderUtils.parseTags("  a  b,,"));
        assertEquals(Arrays.asList(), OrderUtils.parseTags(" ， "));
    }

    @Test
    public void sizesAndLabels() {
        // Sizes below 1024 bytes are shown as a plain count, and larger ones with one decimal, as
        // in 1536 / 1024 = 1.5 KB; a negative size gets the unknown-size label, an unknown kind
        // gets the generic file label, and a zero time gives an empty date.
        assertEquals("512 B", OrderUtils.humanSize(512));
        assertEquals("1.5 KB", OrderUtils.humanSize(1536));
        assertEquals("2.0 MB", OrderUtils.humanSize(2L * 1024 * 1024));
        assertEquals("未知大小", OrderUtils.humanSize(-1));
        assertEquals("文件", OrderUtils.kindLabel("weird"));
        assertEquals("", OrderUtils.shortDate(0));
    }
}
