/*
 * Static rules that MainActivity leans on: the badge word for an item kind, the sizes and dates on
 * the meta line, merging a reordered visible subset back into the full server order, and the file
 * and tag names derived from what the user typed or picked.
 */
package site.meltato.vault;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class OrderUtils {

    private OrderUtils() { }

    /** 类型标签文字；未知类型按普通文件显示。 */
    public static String kindLabel(String kind) {
        if ("image".equals(kind)) return "图片";
        if ("video".equals(kind)) return "视频";
        if ("apk".equals(kind)) return "安装包";
        return "文件";
    }

    /**
     * Bytes under 1 KB stay whole ("512 B"); larger sizes get one decimal in the biggest unit up
     * to GB, so 1,536 bytes reads "1.5 KB". A negative size is unknown.
     */
    public static String humanSize(long bytes) {
        if (bytes < 0) return "未知大小";
        if (bytes < 1024) return bytes + " B";
        String[] units = { "KB", "MB", "GB" };
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    /** 创建时间（毫秒）显示为日期；未知时为空。 */
    public static String shortDate(long createdAt) {
        if (createdAt <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(createdAt));
    }

    /**
     * Puts desiredVisible into the slots the visible items hold in all, leaving every hidden item
     * where it is: all [A, x, B, y, C] with visible [A, B, C] and desired [C, A, B] gives
     * [C, x, A, y, B]. Throws IllegalArgumentException when visible is not a subset of all or
     * desiredVisible is not a reordering of visible.
     */
    public static <T> List<T> mergeVisibleOrder(List<T> all, List<T> visible, List<T> desiredVisible) {
        List<T> rest = new ArrayList<>(visible);
        for (T t : desiredVisible) {
            if (!rest.remove(t)) throw new IllegalArgumentException("desired order is not a reordering of visible");
        }
        if (!rest.isEmpty()) throw new IllegalArgumentException("desired order is missing visible items");

        boolean[] used = new boolean[all.size()];
        List<Integer> slots = new ArrayList<>();
        for (T v : visible) {
            int slot = -1;
            for (int i = 0; i < all.size(); i++) {
                if (!used[i] && all.get(i).equals(v)) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) throw new IllegalArgumentException("visible item not in the full list");
            used[slot] = true;
            slots.add(slot);
        }
        slots.sort(null);

        List<T> merged = new ArrayList<>(all);
        for (int k = 0; k < slots.size(); k++) {
            merged.set(slots.get(k), desiredVisible.get(k));
        }
        return merged;
    }

    public static List<String> idsOf(List<ApiClient.Item> items) {
        List<String> ids = new ArrayList<>();
        for (ApiClient.Item it : items) ids.add(it.id);
        return ids;
    }

    /** 最后一个点之后的扩展名，没有时为空串。 */
    public static String extension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * A file name from the title with the original name's extension, e.g. title "photo" and
     * "IMG_1.jpg" give "photo.jpg", and "notes" with no extension stays "notes". Characters that
     * file systems refuse (/ \ : * ? " < > | and control characters) become "_"; a title that
     * already ends with the extension does not get it twice.
     */
    public static String sanitizeFileName(String title, String originalName) {
        String base = clean(title);
        String ext = clean(extension(originalName));
        if (base.isEmpty()) base = "file";
        if (ext.isEmpty() || base.toLowerCase(Locale.ROOT).endsWith("." + ext.toLowerCase(Locale.ROOT))) {
            return base;
        }
        return base + "." + ext;
    }

    private static String clean(String s) {
        if (s == null) return "";
        String c = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // 去掉结尾的点和空格，部分文件系统不接受。
        return c.replaceAll("[. ]+$", "");
    }

    /** 上传标题：去掉扩展名的文件名。 */
    public static String titleFromName(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        String t = (dot > 0) ? name.substring(0, dot).trim() : name.trim();
        return t.isEmpty() ? name.trim() : t;
    }

    /** 按中英文逗号和空白拆分标签，去掉空项和重复项。 */
    public static List<String> parseTags(String text) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        if (text != null) {
            for (String t : text.split("[,，\\s]+")) {
                if (!t.isEmpty()) tags.add(t);
            }
        }
        return new ArrayList<>(tags);
    }
}
