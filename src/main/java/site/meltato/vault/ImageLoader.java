/*
 * Loads item thumbnails into row ImageViews. Work runs on a small pool: the thumbnail is fetched
 * once from the server with the client's bearer token and kept in the given folder by item id, so
 * later loads read the disk; it is decoded scaled down to the view and set on the main thread only
 * if the view still shows that item. A failed fetch or decode leaves the view as it was.
 */
package site.meltato.vault;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private final File dir;
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    public ImageLoader(File dir) {
        this.dir = dir;
    }

    public void load(final ImageView view, final ApiClient.Item item, final ApiClient api) {
        if (view == null || item == null || item.id == null) return;
        final String id = item.id;
        // 记录视图当前显示的项目；行重建或复用后旧结果不再设置。
        view.setTag(id);
        final int target = targetSize(view);
        pool.execute(new Runnable() {
            @Override
            public void run() {
                File f = new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".img");
                try {
                    if (!f.isFile() || f.length() == 0) fetch(api, id, f);
                } catch (IOException e) {
                    return;
                }
                final Bitmap bmp = decode(f, target);
                if (bmp == null) {
                    // 解码失败的缓存删掉，下次重新获取。
                    f.delete();
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id.equals(view.getTag())) view.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /** The larger side the view will have: its laid-out size, else its layout params, else 96 px. */
    private static int targetSize(ImageView view) {
        int s = Math.max(view.getWidth(), view.getHeight());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (s <= 0 && lp != null) s = Math.max(lp.width, lp.height);
        return s > 0 ? s : 96;
    }

    private static void fetch(ApiClient api, String id, File target) throws IOException {
        String t = api.getToken();
        if (t == null || t.isEmpty()) throw new IOException("未登录");
        HttpURLConnection c = (HttpURLConnection) new URL(api.thumbUrl(id)).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Authorization", "Bearer " + t);
            if (c.getResponseCode() != 200) throw new IOException("缩略图不可用");
            File dirFile = target.getParentFile();
            if (dirFile != null && !dirFile.exists()) dirFile.mkdirs();
            File tmp = new File(dirFile, target.getName() + ".tmp");
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[16 * 1024];
                int n;
                while ((n = in.read(b)) != -1) out.write(b, 0, n);
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
            if (!tmp.renameTo(target)) {
                tmp.delete();
                throw new IOException("缩略图缓存失败");
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Halves the sample size while both sides stay at least target, so a 200x160 image for a
     * 48 px view decodes at 100x80.
     */
    private static Bitmap decode(File f, int target) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int sample = 1;
        while (o.outWidth / (sample * 2) >= target && o.outHeight / (sample * 2) >= target) sample *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), d);
    }
}
