package site.meltato.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.meltato.vault.Vault.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String APK = "application/vnd.android.package-archive";

    /** Published Downloads entries as {name, uri}. */
    private static List<Object[]> downloads(MainActivity a) {
        List<Object[]> out = new ArrayList<>();
        try (Cursor cur = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            while (cur.moveToNext()) {
                assertEquals(0, cur.getInt(cur.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
                out.add(new Object[] { cur.getString(cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)),
                        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cur.getLong(0)) });
            }
        }
        return out;
    }

    private static byte[] read(ContentResolver r, Uri uri) throws Exception {
        try (InputStream in = r.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static TextView button(MainActivity a, String title) {
        return row(a, title).findViewById(R.id.row_download);
    }

    @Test
    public void downloadSavesTheBytesAndASecondOneComesFromTheCache() throws Exception {
        ApiClient c = account();
        byte[] data = bytes(400000, 3);
        ApiClient.Item it = upload(c, "beach.jpg", data, null);
        ApiClient.ItemPatch p = new ApiClient.ItemPatch();
        p.setTitle = true;
        p.title = "海边: 日落?";
        c.updateItem(it.id, p);
        MainActivity a = open(c.getToken());
        button(a, "海边: 日落?").performClick();
        assertTrue(button(a, "海边: 日落?").getText().toString().startsWith("取消"));
        assertEquals("已开始下载，再点一次按钮可取消", toast());
        waitToast("已保存到手机「下载」目录");
        assertEquals("下载", button(a, "海边: 日落?").getText().toString());
        List<Object[]> saved = downloads(a);
        assertEquals(1, saved.size());
        assertTrue((String) saved.get(0)[0], ((String) saved.get(0)[0])
                .matches("海边_ 日落_-\\d{8}-\\d{6}-\\d{3}\\.jpg"));
        assertArrayEquals(data, read(a.getContentResolver(), (Uri) saved.get(0)[1]));

        // Without the server's copy, only the local cache can give the bytes.
        assertTrue(stored(it.id).delete());
        button(a, "海边: 日落?").performClick();
        assertEquals("正在从本机缓存保存到手机，不会消耗流量", toast());
        waitToast("已从本机缓存保存到手机「下载」目录，没有再消耗流量");
        saved = downloads(a);
        assertEquals(2, saved.size());
        assertArrayEquals(data, read(a.getContentResolver(), (Uri) saved.get(1)[1]));
    }

    @Test
    public void cancelLeavesNoEntryBehind() throws Exception {
        ApiClient c = account();
        byte[] data = bytes(200000, 1);
        ApiClient.Item it = upload(c, "big.bin", data, null);
        // The server's copy becomes a pipe, fed half now and half once the test has cancelled.
        File pipe = stored(it.id);
        assertTrue(pipe.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        CountDownLatch cancelling = new CountDownLatch(1);
        Thread feeder = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(data, 0, 100000);
                out.flush();
                cancelling.await();
                Thread.sleep(100);
                out.write(data, 100000, 100000);
            } catch (Exception ignored) { }
        });
        feeder.start();
        MainActivity a = open(c.getToken());
        click(button(a, "big"));
        waitFor(() -> button(a, "big").getText().toString().matches("取消 [1-8]\\d?%"));
        cancelling.countDown();
        click(button(a, "big"));
        assertEquals("已取消下载", toast());
        assertEquals("下载", button(a, "big").getText().toString());
        feeder.join(5000);
        File cache = cacheDir(a);
        waitFor(() -> cache.list().length == 0);
        assertEquals("已取消下载", toast());
        assertTrue(downloads(a).isEmpty());
    }

    @Test
    public void anItemDeletedOnTheServerReportsItIsGone() throws Exception {
        ApiClient c = account();
        ApiClient.Item it = upload(c, "gone.txt", new byte[] { 1 }, null);
        MainActivity a = open(c.getToken());
        c.deleteItem(it.id);
        click(button(a, "gone"));
        waitToast("下载失败：云端文件不存在了，可点「下载」重试");
        assertEquals("下载", button(a, "gone").getText().toString());
        assertTrue(downloads(a).isEmpty());
    }

    @Test
    public void apkWithoutPermissionAsksThenInstallsOnReturn() throws Exception {
        ApiClient c = account();
        byte[] apk = bytes(5000, 9);
        upload(c, "tool.apk", apk, null);
        MainActivity a = open(c.getToken());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        click(button(a, "tool"));
        waitToast("下载完成，请允许「总部」安装应用，返回后自动打开安装器");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:site.meltato.vault", settings.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, read(a.getContentResolver(), install.getData()));
        assertEquals(APK, a.getContentResolver().getType(install.getData()));
    }

    @Test
    public void apkWithPermissionOpensTheInstallerAtOnce() throws Exception {
        ApiClient c = account();
        upload(c, "tool.apk", bytes(100, 2), null);
        MainActivity a = open(c.getToken());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        click(button(a, "tool"));
        waitToast("下载完成，正在打开系统安装器");
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void apkProviderServesOnlyDownloadsReadOnly() throws Exception {
        MainActivity a = open(null);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File f = new File(dir, "app-1.apk");
        byte[] apk = bytes(2048, 5);
        Files.write(f.toPath(), apk);
        Uri uri = ApkProvider.uriFor(f);
        assertEquals(ApkProvider.AUTHORITY, uri.getAuthority());
        assertArrayEquals(apk, read(a.getContentResolver(), uri));
        assertEquals(APK, a.getContentResolver().getType(uri));

        File outside = new File(a.getFilesDir(), "secret.apk");
        Files.write(outside.toPath(), apk);
        try {
            a.getContentResolver().openInputStream(ApkProvider.uriFor(outside));
            throw new AssertionError("served a file outside Downloads");
        } catch (java.io.FileNotFoundException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
