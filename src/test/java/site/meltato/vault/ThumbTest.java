/*
 * Checks thumbnails on image rows: the bitmap is scaled down, a copy is cached on disk under the
 * "thumbs" directory as item id plus ".img", and rows of other kinds get none. Once the server's
 * stored file is deleted, a refresh can only draw the thumbnail from that disk copy.
 */
package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static site.meltato.vault.Vault.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ThumbTest {

    private static ImageView thumb(MainActivity a, String title) {
        return row(a, title).findViewById(R.id.row_thumb);
    }

    /**
     * Returns null while the thumb has no drawable; otherwise it expects a BitmapDrawable.
     */
    private static Bitmap shown(MainActivity a, String title) {
        BitmapDrawable d = (BitmapDrawable) thumb(a, title).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    @Test
    public void imageRowsShowAScaledThumbnailCachedOnDisk() throws Exception {
        ApiClient c = account();
        BufferedImage img = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
        // Fills the pixels with varied colours so the PNG encodes a real picture rather than a
        // blank one.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 160; y++) img.setRGB(x, y, x * 1000 + y);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ApiClient.Item it = upload(c, "sky.png", png.toByteArray(), null);
        upload(c, "clip.mp4", new byte[] { 1 }, null);
        upload(c, "notes.txt", new byte[] { 2 }, null);
        MainActivity a = open(c.getToken());

        waitFor(() -> shown(a, "sky") != null);
        // The 200 by 160 source is halved to 100 by 80, keeping its aspect ratio.
        assertEquals(100, shown(a, "sky").getWidth());
        assertEquals(80, shown(a, "sky").getHeight());
        assertTrue(new File(new File(a.getCacheDir(), "thumbs"), it.id + ".img").isFile());
        for (String t : new String[] { "clip", "notes" }) {
            // Rows that are not images keep the thumb view invisible and empty rather than gone.
            assertEquals(View.INVISIBLE, thumb(a, t).getVisibility());
            assertNull(thumb(a, t).getDrawable());
        }

        // With the server's copy gone, a refresh can only draw the thumbnail from the disk cache.
        assertTrue(stored(it.id).delete());
        // Keeps the old row so the wait can tell the rebuilt row apart from it.
        View before = row(a, "sky");
        menu(a, "刷新列表");
        waitFor(() -> row(a, "sky") != before && shown(a, "sky") != null);
        assertEquals(100, shown(a, "sky").getWidth());
    }
}
