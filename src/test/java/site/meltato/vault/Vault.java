/*
 * Runs MainActivity under Robolectric against one StoreServer per JVM, plus accounts created on
 * that server, and drives the activity through its views. The server is started on first use of
 * base(), which stores its address and data folder in the system properties vault.api and
 * vault.data so later calls and the activity find the same server. A test usually creates an
 * account with account() or registered(), starts the activity with open(), and then acts on it
 * through click, submit, menu, pick and positive. Each of those idles the main looper, so posted
 * work and dialogs settle before the test checks anything. The static controller, the user counter
 * and the two properties are shared by every test in the JVM.
 */
package site.meltato.vault;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import site.meltato.vault.stub.MediaStoreStandIn;
import site.meltato.vault.stub.PickedFilesProvider;
import site.meltato.vault.stub.StoreServer;

/** Test helper: one stand-in server per JVM, accounts, and driving MainActivity's views. */
final class Vault {
    /**
     * Keeps names from newName() distinct within the JVM even when the time part repeats.
     */
    private static final AtomicInteger users = new AtomicInteger();
    static ActivityController<MainActivity> controller;

    /** Starts the stand-in server once and points vault.api at it, before MainActivity loads. */
    static synchronized String base() {
        // The property works as the started-once flag, and synchronized keeps two callers from
        // starting two servers.
        String b = System.getProperty("vault.api");
        if (b == null) {
            try {
                File dir = Files.createTempDirectory("vault-store").toFile();
                // Port 0 lets the system choose a free port, and port() reads back the one
                // actually bound.
                StoreServer s = new StoreServer(0, dir);
                System.setProperty("vault.data", dir.getPath());
                b = "http://127.0.0.1:" + s.port() + "/api";
                System.setProperty("vault.api", b);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return b;
    }

    /** The server's stored bytes of an item. */
    static File stored(String itemId) {
        // Follows the server's <item id>.bin naming in its data folder, so it only points at real
        // data after base() has run.
        return new File(System.getProperty("vault.data"), itemId + ".bin");
    }

    static String newName() {
        // Example: a nanoTime ending in ...123456789 gives 456789, so the third call returns
        // "u456789_3".
        return "u" + System.nanoTime() % 1000000 + "_" + users.incrementAndGet();
    }

    /** A fresh account on the server, with its client. */
    static ApiClient account() throws Exception {
        ApiClient c = new ApiClient(base());
        // The token returned by register is set on the same client, so every later call from c is
        // made as the new account.
        c.setToken(c.register(newName(), "secret1").token);
        return c;
    }

    /** A fresh account on the server with the password secret1; returns its username. */
    static String registered() throws Exception {
        String user = newName();
        // The token is thrown away, so the account exists but nothing is logged in, which suits
        // tests that go through the login page.
        new ApiClient(base()).register(user, "secret1");
        return user;
    }

    /** Points the page's client at another server (MainActivity's api field). */
    static void useApi(MainActivity a, ApiClient c) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("api");
        f.setAccessible(true);
        f.set(a, c);
    }

    /** MainActivity's local cache of uploaded and downloaded files. */
    static File cacheDir(MainActivity a) {
        return new File(a.getExternalFilesDir(null), "vault-cache");
    }

    static ApiClient.Item upload(ApiClient c, String name, byte[] data, Integer groupId) throws Exception {
        // Sends the stream's length, a title derived from the file name by
        // OrderUtils.titleFromName, and a fixed application/octet-stream type.
        return c.upload(new ByteArrayInputStream(data), data.length, OrderUtils.titleFromName(name), name,
                "application/octet-stream", groupId, "", "", null);
    }

    /** Starts MainActivity with the given saved token (null: logged out) and waits for its first load. */
    static MainActivity open(String token) {
        return open(token, null);
    }

    static MainActivity open(String token, android.content.Intent intent) {
        // Called first so that vault.api is already set when the activity is created.
        base();
        // Registers both providers, so content URIs with these authorities resolve inside the
        // test.
        Robolectric.setupContentProvider(PickedFilesProvider.class, PickedFilesProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        if (token != null) {
            // commit writes synchronously, so the token is already stored when setup() creates the
            // activity.
            RuntimeEnvironment.getApplication().getSharedPreferences("shicun_session", Context.MODE_PRIVATE)
                    .edit().putString("token", token).commit();
        }
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        // setup() takes the activity through create, start and resume.
        final MainActivity a = controller.setup().get();
        // Only a logged-in start waits. The wait ends once the loading view is gone from the
        // layout or hidden.
        if (token != null) waitFor(() -> a.findViewById(R.id.loading) == null
                || a.findViewById(R.id.loading).getVisibility() == View.GONE);
        return a;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs tasks posted to the main thread, including results handed back by
            // background work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause gives background threads, such as network calls to the server, time to
                // finish.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        // performClick calls the listener even on a disabled view, so this check makes the test
        // fail where a user could not have pressed the control.
        assertTrue("not clickable", v.isEnabled());
        v.performClick();
        idle();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(MainActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Fills in the login page and submits it. */
    static void submit(MainActivity a, String user, String password) {
        type(a, R.id.input_username, user);
        type(a, R.id.input_password, password);
        click(a.findViewById(R.id.btn_submit));
    }

    static List<String> titles(MainActivity a) {
        List<String> out = new ArrayList<>();
        LinearLayout list = a.findViewById(R.id.items_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Expects every child of the list to contain a row_title TextView.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return out;
    }

    static View row(MainActivity a, String title) {
        LinearLayout list = a.findViewById(R.id.items_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // If two rows share a title, the first one in the list is returned.
            if (title.equals(((TextView) r.findViewById(R.id.row_title)).getText().toString())) return r;
        }
        // The message lists the titles that were present, which helps when a test fails.
        throw new AssertionError("no row " + title + " in " + titles(a));
    }

    static List<String> chips(MainActivity a) {
        List<String> out = new ArrayList<>();
        ViewGroup g = a.findViewById(R.id.group_chips);
        // Expects each direct child of group_chips to be a TextView.
        for (int i = 0; i < g.getChildCount(); i++) out.add(((TextView) g.getChildAt(i)).getText().toString());
        return out;
    }

    static TextView chip(MainActivity a, String label) {
        ViewGroup g = a.findViewById(R.id.group_chips);
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = (TextView) g.getChildAt(i);
            if (t.getText().toString().equals(label)) return t;
        }
        throw new AssertionError("no chip " + label + " in " + chips(a));
    }

    static AlertDialog dialog() {
        idle();
        // Idling first lets a dialog that is being posted appear. If none has appeared, this
        // returns the previously shown dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Opens the ⋯ menu and picks the entry with this label. */
    static void menu(MainActivity a, String label) {
        click(a.findViewById(R.id.btn_more));
        pick(label);
    }

    /** Clicks the list entry with this label in the latest dialog. */
    static void pick(String label) {
        AlertDialog d = dialog();
        // Only list-style dialogs have items. The first entry whose text matches exactly is
        // clicked.
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    static void positive() {
        // Clicks the button directly, with no enabled check, and then idles so its result is
        // handled.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text field of the latest text input dialog. */
    static EditText input() {
        // Searches the dialog's whole view tree, so it works whichever layout wraps the field.
        return firstEdit(dialog().getWindow().getDecorView());
    }

    private static EditText firstEdit(View v) {
        // Depth-first search that returns the first EditText found in child order, or null when
        // the tree has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static String toast() {
        // Returns null while no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String text) {
        // Waits for an exact match with the latest toast, so a different toast shown later keeps
        // it waiting until the timeout.
        waitFor(() -> text.equals(toast()));
    }

    /** Puts a file where the picked-files stand-in serves it, and returns its URI. */
    static android.net.Uri picked(String name, byte[] data) throws IOException {
        // A file with the same name is overwritten, because FileOutputStream truncates it.
        File f = new File(PickedFilesProvider.folder(RuntimeEnvironment.getApplication()), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return PickedFilesProvider.uriFor(name);
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Example: i = 2 and seed = 5 give 67. Larger values wrap through the byte cast, so i = 9
        // and seed = 0 give 279, stored as 23.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }
}
