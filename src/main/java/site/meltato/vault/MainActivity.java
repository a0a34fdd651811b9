/*
 * Runs a personal cloud store client in one activity with two pages: a login/register page and a
 * library page. The library lists items, filters them by group and search text, reorders them,
 * edits and deletes them, and manages groups, with each server call made through ApiClient on the
 * single-thread io executor. Picked or shared files upload one at a time on a dedicated thread
 * that copies each stream into a local cache file as it sends. Downloads run on a two-thread pool
 * that reuses that cache by item id, writes to the public Downloads folder and, for APKs, opens
 * the system installer. Results return through runOnUiThread and are dropped when
 * sessionGeneration has changed since the work began, so logout, re-login or a 401 voids every
 * in-flight callback at once. View fields are null whenever their page is not shown, and many
 * methods check that before touching the UI.
 */
package site.meltato.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {

    /**
     * Base address given to every ApiClient built here, including the short-lived client that
     * revokes an old token after logout.
     */
    private static final String API_BASE = System.getProperty("vault.api", "https://vault.example/api");
    /**
     * Preference file holding the saved token and the last username; a non-empty saved token sends
     * onCreate straight to the library page.
     */
    private static final String PREFS = "shicun_session";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_USERNAME = "username";
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; they only need to
     * differ from each other.
     */
    private static final int REQUEST_PICK = 4101;
    private static final int REQUEST_STORAGE = 4102;
    /**
     * MIME type forced onto downloads judged to be APKs, so the Downloads entry and the installer
     * intent both carry it.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";
    // Integer 用法：null=全部，-1=未分组。
    private static final int GROUP_NONE = -1;

    /**
     * Created in onCreate; api holds the current bearer token and is shared by the io executor,
     * the upload thread and the download threads.
     */
    private ApiClient api;
    private SharedPreferences prefs;
    private ImageLoader imageLoader;
    /**
     * One thread runs auth, refresh, reorder, edit, delete and group calls in submission order; it
     * is shut down only when the activity is finishing. An idle thread ends after a few seconds, so
     * an instance left behind by a configuration change holds none.
     */
    private final ExecutorService io = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // token/sessionGeneration 从主线程之外读取：必须 volatile 防止工作线程看到旧值。
    private volatile String token = "";
    private volatile int sessionGeneration = 0;
    /**
     * Bumped by refreshAll on the main thread; a refresh result is applied only if no newer
     * refresh started after it, so a slow old response cannot overwrite a newer list.
     */
    private int refreshSeq = 0;

    // ---- 登录页 ----
    private View loginView;
    private EditText usernameInput;
    private TextView loginSubtitle;
    private TextView loginTitle;
    private EditText passwordInput;
    private TextView loginError;
    private TextView loginButton;
    private TextView loginSwitch;
    /**
     * registerMode selects which API call submitAuth makes; authBusy blocks a second submit and
     * the mode switch while a request is in flight.
     */
    private boolean registerMode = false;
    private boolean authBusy = false;

    // ---- 资料库页 ----
    private View libraryView;
    private LinearLayout groupChips;
    private LinearLayout itemsContainer;
    private LinearLayout uploadStatus;
    private ProgressBar uploadProgress;
    private TextView uploadText;
    private LinearLayout emptyBox;
    private LinearLayout emptyContent;
    private EditText searchInput;
    private TextView statsText;
    private TextView btnMore;
    private TextView emptyTitle;
    private TextView emptyDesc;
    private TextView emptyRetry;
    private ProgressBar loading;
    private ScrollView scrollView;
    private TextView btnUpload;

    // ---- 数据 ----
    private final List<ApiClient.Group> groups = new ArrayList<>();
    /**
     * allItems holds the full server order; visibleItems is the subset after group and search
     * filtering, rebuilt by applyFilter, and row indices, moveItem and drag indices all refer to
     * it.
     */
    private final List<ApiClient.Item> allItems = new ArrayList<>();
    private final List<ApiClient.Item> visibleItems = new ArrayList<>();
    // null=全部，-1=未分组，正数=分组ID。
    private Integer currentGroupId = null;
    private String searchQuery = "";
    /**
     * Reorder mode shows drag handles; applyFilter turns it off whenever a search is active or
     * fewer than two rows are visible.
     */
    private boolean reorderMode = false;
    /**
     * True from the optimistic local reorder until the server answers; while set, moves, drags,
     * group switches and the top button are refused or disabled.
     */
    private boolean committingOrder = false;
    /**
     * loadingItems makes renderContent show only the spinner; loadError, when allItems is empty,
     * selects the failure empty state and turns the empty-state button into a reload.
     */
    private boolean loadingItems = false;
    private String loadError = null;

    // ---- 拖拽 ----
    private boolean dragging = false;
    /**
     * dragIndex is where the dragged item started and dragTargetIndex the row under the finger,
     * both indices into dragItems, a copy of visibleItems taken at drag start; -1 and null mean no
     * drag.
     */
    private int dragIndex = -1;
    private int dragTargetIndex = -1;
    private List<ApiClient.Item> dragItems = null;

    // ---- 上传队列（同一时间只跑一个上传线程）----
    private static final class UploadRequest {
        /**
         * Content URI to read when this request reaches the worker; it is also what gets handed
         * back to pendingShareUris on a 401.
         */
        final Uri uri;
        // 入队时捕获，保证切换分组不影响已入队的上传目标。
        final Integer groupId;
        UploadRequest(Uri uri, Integer groupId) {
            this.uri = uri;
            this.groupId = groupId;
        }
    }

    /**
     * Guards uploadQueue, uploading, uploadHasCurrent, uploadThread and uploadRunId, which both
     * the main thread and the upload thread change.
     */
    private final Object uploadLock = new Object();
    private final ArrayDeque<UploadRequest> uploadQueue = new ArrayDeque<>();
    /**
     * uploading spans from batch start until the worker finds the queue empty or stops;
     * uploadHasCurrent is true only while one file is being processed.
     */
    private boolean uploading = false;
    private boolean uploadHasCurrent = false;
    // 正在上传的文件；会话过期时与队列一起交回 pendingShareUris。
    private Uri uploadCurrentUri = null;
    private Thread uploadThread = null;
    /**
     * Bumped on every new batch and every reset, so a worker from an earlier run sees a mismatch,
     * exits its loop and skips its closing bookkeeping.
     */
    private int uploadRunId = 0;
    /**
     * Session generation the running batch belongs to, -1 when none; the failure banner is shown
     * only when it matches the current session.
     */
    private volatile int uploadGeneration = -1;
    /**
     * Progress and result figures written by the worker and read by updateUploadBanner; volatile
     * so the main thread sees current values without taking the lock.
     */
    private volatile int uploadDoneCount = 0;
    private volatile int uploadPercent = -1;
    private volatile long uploadSent = 0L;
    private volatile long uploadTotal = -1L;
    private volatile String uploadCurrentName = "";
    private volatile int uploadFailureCount = 0;
    private volatile String uploadFirstFailure = "";

    // 登录前收到的分享文件，登录成功后自动上传。
    private final List<Uri> pendingShareUris = new ArrayList<>();

    // ---- 下载：同时最多 2 个下载线程；已下载文件缓存在本机 ----
    private static final class DownloadTask {
        /**
         * itemId is copied out of the item so map keys and row lookups do not depend on the item
         * object later.
         */
        final ApiClient.Item item;
        final String itemId;
        final String fileName;
        final String mime;
        final File cacheFile;
        /**
         * Decided when the task is built; runDownload checks the cache file again before relying
         * on it.
         */
        final boolean fromCache;
        /**
         * cancelled, connection and percent are shared between the UI thread and the download
         * thread; percent stays -1 until a transfer reports progress, then ranges 0 to 100.
         */
        volatile boolean cancelled = false;
        volatile HttpURLConnection connection = null;
        volatile int percent = -1;

        DownloadTask(ApiClient.Item item, String fileName, String mime,
                     File cacheFile, boolean fromCache) {
            this.item = item;
            this.itemId = item.id;
            this.fileName = fileName;
            this.mime = mime;
            this.cacheFile = cacheFile;
            this.fromCache = fromCache;
        }

        /**
         * Sets the flag first so copy loops stop at their next buffer, then disconnects any live
         * connection so a blocked read fails rather than waiting out the 180 s read timeout.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                try { c.disconnect(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Holds cached uploads and downloads as <key>.bin plus dl-/up- temp files; set once in
     * onCreate.
     */
    private File cacheDir = null;
    /**
     * Two threads, so a third download waits in the executor queue while its row already shows the
     * cancel label.
     */
    private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(2);
    /**
     * Maps item id to its live task; an entry means the row's button cancels. Workers remove with
     * remove(id, task) so a finished task clears only its own entry, never a newer task for the
     * same id.
     */
    private final Map<String, DownloadTask> activeDownloads = new ConcurrentHashMap<>();
    // Android 8+ 安装未知来源 APK：允许后需要回到应用继续安装。
    private Uri pendingInstallUri = null;

    // ---- 搜索：输入停顿后执行 ----
    private final Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through uiHandler or the editor action; it bails out once
            // showLogin has nulled searchInput.
            if (searchInput == null) return;
            String q = searchInput.getText().toString().trim();
            // Skips refiltering when the trimmed text is unchanged, for example after typing only
            // a trailing space.
            if (!q.equals(searchQuery)) {
                searchQuery = q;
                applyFilter();
            }
        }
    };

    /**
     * Builds the API client, preferences, thumbnail loader and download cache folder, then chooses
     * the page: an empty saved token shows login, otherwise the token is installed and the library
     * loads. The launching intent is handled last, so a share that started the app is either
     * queued for upload or parked until login; a page recreated from saved state (rotation) skips
     * it, since getIntent still returns that share.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(API_BASE);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        imageLoader = new ImageLoader(new File(getCacheDir(), "thumbs"));
        // 下载缓存放应用专属外部目录，卸载时随应用清除。
        File ext = getExternalFilesDir(null);
        // Falls back to internal storage when external app storage is unavailable.
        File base = (ext != null) ? ext : getFilesDir();
        cacheDir = new File(base, "vault-cache");
        // A failed mkdirs is not fatal here; runDownload and uploadFileWithCache try to create the
        // folder again before use.
        if (!cacheDir.exists()) cacheDir.mkdirs();
        // Deletes leftover files whose names match the dl-/up- prefixes or .part/.tmp suffixes
        // used by transfers.
        cleanupStaleCacheTemps();
        token = prefs.getString(PREF_TOKEN, "");
        if (token == null) token = "";
        // ApiClient receives null rather than an empty string while logged out.
        api.setToken(token.isEmpty() ? null : token);

        if (token.isEmpty()) {
            showLogin(null);
        } else {
            // 有已保存的 token：启动第一个请求前递增会话世代。
            sessionGeneration++;
            enterLibrary();
        }
        // setIntent 不会跨重建保留：旋转等重建时不再处理同一次分享。
        if (savedInstanceState == null) handleIncomingIntent(getIntent());
    }

    /**
     * Resumes an APK install that waited on the unknown-sources permission. The pending URI is
     * cleared before the check, so a refusal leads to a single toast rather than a prompt on every
     * later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 从「允许安装未知应用」系统设置页返回后，自动继续下载安装流程。
        if (pendingInstallUri != null) {
            Uri uri = pendingInstallUri;
            pendingInstallUri = null;
            if (!getPackageManager().canRequestPackageInstalls()) {
                toast("未获得安装权限，安装包已保存在「下载」目录");
                return;
            }
            launchInstaller(uri);
        }
    }

    /**
     * Handles shares that arrive while this activity already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
    }

    /**
     * Back first leaves reorder mode and re-renders without handles; the libraryView check keeps
     * this from applying on the login page.
     */
    @Override
    public void onBackPressed() {
        if (libraryView != null && reorderMode) {
            // 排序模式下返回键先退出排序。
            reorderMode = false;
            updateReorderUi();
            renderContent();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Always stops the search debounce and every download, and shuts down this instance's download
     * pool. Only a finishing activity also bumps the session generation, stops io and interrupts
     * the upload thread; a configuration change leaves the upload worker running.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacks(searchTask);
        cancelAllActiveDownloads();
        downloadExecutor.shutdownNow();
        // 退出应用时中断上传线程；Activity 旋转等瞬时重建不应中断上传。
        if (isFinishing()) {
            // Bumping the generation makes every pending runOnUiThread callback from io or the
            // upload thread return early.
            sessionGeneration++;
            io.shutdownNow();
            Thread t;
            synchronized (uploadLock) {
                t = uploadThread;
                uploadQueue.clear();
                // A new run id means the interrupted worker's closing bookkeeping is skipped.
                uploadRunId++;
                uploading = false;
                uploadHasCurrent = false;
                uploadThread = null;
                uploadGeneration = -1;
            }
            if (t != null) t.interrupt();
        }
        super.onDestroy();
    }

    // =====================================================================
    // 登录页
    // =====================================================================

    private void showLogin(String error) {
        // Nulls every library view reference first, since renderContent, updateReorderUi,
        // updateUploadBanner and others treat a null view as the library page being gone. Then
        // inflates a fresh login page, restores the last username and moves focus to the password.
        libraryView = null;
        groupChips = null;
        itemsContainer = null;
        uploadStatus = null;
        emptyBox = null;
        emptyContent = null;
        searchInput = null;
        statsText = null;
        btnMore = null;
        btnUpload = null;
        uploadText = null;
        emptyTitle = null;
        emptyDesc = null;
        emptyRetry = null;
        uploadProgress = null;
        loading = null;
        scrollView = null;
        // 登录态失效时停止旧搜索任务，避免重新登录后立即触发旧文本过滤。
        uiHandler.removeCallbacks(searchTask);

        // A new view is inflated each time, so no state from an earlier login page carries over.
        loginView = LayoutInflater.from(this).inflate(R.layout.view_login, null);
        setContentView(loginView);
        bindLoginViews();
        // Starts in login mode with every control enabled.
        authBusy = false;
        setAuthMode(false);
        String saved = prefs.getString(PREF_USERNAME, "");
        // With a remembered username, the cursor goes straight to the password field.
        if (saved != null && !saved.isEmpty()) {
            usernameInput.setText(saved);
            passwordInput.requestFocus();
        }
        if (error != null && !error.isEmpty()) {
            showLoginError(error);
        }
    }

    /**
     * Looks up the login widgets and wires the submit button, the mode switch and the keyboard
     * Done action to submitAuth.
     */
    private void bindLoginViews() {
        loginTitle = loginView.findViewById(R.id.login_title);
        loginSubtitle = loginView.findViewById(R.id.login_subtitle);
        usernameInput = loginView.findViewById(R.id.input_username);
        passwordInput = loginView.findViewById(R.id.input_password);
        loginError = loginView.findViewById(R.id.login_error);
        loginButton = loginView.findViewById(R.id.btn_submit);
        loginSwitch = loginView.findViewById(R.id.btn_switch);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { submitAuth(); }
        });
        loginSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode switch is ignored during a request so the button label stays matched to
                // the call in flight.
                if (authBusy) return;
                setAuthMode(!registerMode);
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitAuth();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * registerMode is stored even with no page shown; otherwise title, subtitle and switch text
     * are swapped, any error is cleared and busy styling is reapplied.
     */
    private void setAuthMode(boolean register) {
        registerMode = register;
        if (loginView == null) return;
        loginTitle.setText(register ? "创建你的账号" : "总部");
        loginSubtitle.setText(register
                ? "注册后，你的图片、视频和文件会保存在自己的空间里。"
                : "把图片、视频和文件收进来，随时取回。");
        loginSwitch.setText(register ? "已有账号？返回登录" : "还没有账号？注册一个");
        hideLoginError();
        applyAuthBusyUi();
    }

    /**
     * The button label depends on both authBusy and registerMode, four combinations; inputs and
     * the switch are disabled and dimmed while busy.
     */
    private void applyAuthBusyUi() {
        if (loginButton == null) return;
        loginButton.setEnabled(!authBusy);
        loginButton.setAlpha(authBusy ? 0.6f : 1.0f);
        loginButton.setText(authBusy
                ? (registerMode ? "正在注册…" : "登录中…")
                : (registerMode ? "注册并开始使用" : "登录"));
        usernameInput.setEnabled(!authBusy);
        passwordInput.setEnabled(!authBusy);
        loginSwitch.setEnabled(!authBusy);
        loginSwitch.setAlpha(authBusy ? 0.5f : 1.0f);
    }

    /**
     * Does nothing when the login page is not shown.
     */
    private void showLoginError(String message) {
        if (loginError != null) {
            loginError.setText(message);
            loginError.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoginError() {
        if (loginError != null) {
            loginError.setText("");
            loginError.setVisibility(View.GONE);
        }
    }

    /**
     * Validates locally before any network call: a non-empty username and a password of at least 6
     * characters, so 5 characters is rejected at once. Then calls register or login on io and
     * posts the result back, discarding it if the login page has been replaced meanwhile.
     */
    private void submitAuth() {
        if (authBusy || loginView == null || usernameInput == null) return;
        String username = usernameInput.getText().toString().trim();
        // The password is not trimmed, so spaces count toward the six-character minimum.
        String password = passwordInput.getText().toString();

        if (username.isEmpty()) {
            showLoginError("请输入用户名");
            usernameInput.requestFocus();
            return;
        }
        if (password.length() < 6) {
            showLoginError("密码至少需要 6 位");
            passwordInput.requestFocus();
            return;
        }

        authBusy = true;
        hideLoginError();
        applyAuthBusyUi();
        // The mode is captured now, so the request made and the mode the result is read against
        // cannot diverge.
        final boolean wantRegister = registerMode;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiClient.AuthResult res = wantRegister
                            ? api.register(username, password)
                            : api.login(username, password);
                    // token 和 prefs 在主线程写入，避免与退出登录并发修改。
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 登录页已不在时丢弃结果，避免操作空视图。
                            if (loginView == null) return;
                            authBusy = false;
                            applyAuthBusyUi();
                            // The token is installed before the generation bump and the resets, so
                            // the first refresh from enterLibrary uses the new token.
                            token = res.token;
                            api.setToken(token);
                            prefs.edit().putString(PREF_TOKEN, token)
                                    .putString(PREF_USERNAME, username).apply();
                            // 每次登录/注册后递增世代，旧 token 请求不能修改新会话。
                            sessionGeneration++;
                            // Clears data and upload state left from any earlier session before
                            // the library is built.
                            resetDataState();
                            resetUploadStateForNewSession();
                            enterLibrary();
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loginView == null) return;
                            authBusy = false;
                            applyAuthBusyUi();
                            // A server error without a message falls back to a generic failure
                            // text.
                            showLoginError(e.getMessage() == null ? "操作失败，请稍后再试" : e.getMessage());
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loginView == null) return;
                            authBusy = false;
                            applyAuthBusyUi();
                            showLoginError("网络连接失败，请检查网络后重试");
                        }
                    });
                }
            }
        });
    }

    // =====================================================================
    // 资料库页
    // =====================================================================

    private void enterLibrary() {
        // Mirror of showLogin: nulls the login view references, so auth callbacks and
        // onSessionExpired see the login page as gone.
        loginView = null;
        usernameInput = null;
        passwordInput = null;
        loginTitle = null;
        loginSubtitle = null;
        loginError = null;
        loginButton = null;
        loginSwitch = null;

        libraryView = LayoutInflater.from(this).inflate(R.layout.view_library, null);
        setContentView(libraryView);
        bindLibraryViews();

        // 先显示加载状态，再拉取数据。
        loadingItems = true;
        loadError = null;
        updateReorderUi();
        updateUploadBanner();
        renderContent();
        // refreshAll returns at once if the token is empty; otherwise it starts the first fetch
        // with the spinner.
        refreshAll(true);

        // 登录前收到的分享文件在会话建立后开始上传。
        if (!pendingShareUris.isEmpty()) {
            // Copied and cleared before enqueueing, because enqueueUploads may put URIs back into
            // pendingShareUris when an older session's batch is still running.
            ArrayList<Uri> list = new ArrayList<>(pendingShareUris);
            pendingShareUris.clear();
            enqueueUploads(list);
        }
    }

    /**
     * Finds the library widgets and wires the top button, upload, the empty-state action,
     * debounced search and the drag listener.
     */
    private void bindLibraryViews() {
        groupChips = libraryView.findViewById(R.id.group_chips);
        itemsContainer = libraryView.findViewById(R.id.items_container);
        uploadStatus = libraryView.findViewById(R.id.upload_status);
        uploadProgress = libraryView.findViewById(R.id.upload_progress);
        uploadText = libraryView.findViewById(R.id.upload_text);
        emptyBox = libraryView.findViewById(R.id.empty_box);
        emptyContent = libraryView.findViewById(R.id.empty_content);
        emptyTitle = libraryView.findViewById(R.id.empty_title);
        emptyDesc = libraryView.findViewById(R.id.empty_desc);
        emptyRetry = libraryView.findViewById(R.id.empty_retry);
        loading = libraryView.findViewById(R.id.loading);
        searchInput = libraryView.findViewById(R.id.input_search);
        statsText = libraryView.findViewById(R.id.stats_text);
        btnMore = libraryView.findViewById(R.id.btn_more);
        btnUpload = libraryView.findViewById(R.id.btn_upload);
        scrollView = libraryView.findViewById(R.id.scroll);

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In reorder mode the top button just leaves the mode; each move was already
                // committed when made, so nothing is sent here.
                if (reorderMode) {
                    if (committingOrder) return;
                    reorderMode = false;
                    updateReorderUi();
                    renderContent();
                } else {
                    showMoreMenu();
                }
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { openPicker(); }
        });
        emptyRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onEmptyAction(); }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reschedules the task, so filtering runs 160 ms after the last change.
                uiHandler.removeCallbacks(searchTask);
                uiHandler.postDelayed(searchTask, 160);
            }
        });
        // Enter 键也立即执行搜索，不等待延迟任务。
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    uiHandler.removeCallbacks(searchTask);
                    // Runs the task directly, on the same main thread the handler would use.
                    searchTask.run();
                    return true;
                }
                return false;
            }
        });
        // 拖拽结束（包括系统取消）时清理拖拽状态。
        itemsContainer.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // ACTION_DRAG_STARTED returns dragging, so the container accepts only drags begun
                // by startDrag; later events for a drag arrive only after that acceptance.
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        return dragging;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // The y value is in container coordinates, the same space as the child
                        // tops that updateDragTarget compares it with.
                        if (dragging) updateDragTarget(event.getY());
                        return true;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // ENDED arrives whether the drop landed or was cancelled, so the commit
                        // happens here rather than on ACTION_DROP.
                        finishDrag();
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    // =====================================================================
    // 数据加载
    // =====================================================================

    private void resetDataState() {
        // Returns list, filter, reorder and drag state to defaults. Bumping refreshSeq discards
        // any refresh still in flight even within the same session generation.
        allItems.clear();
        visibleItems.clear();
        groups.clear();
        currentGroupId = null;
        searchQuery = "";
        reorderMode = false;
        committingOrder = false;
        loadingItems = false;
        loadError = null;
        dragging = false;
        dragIndex = -1;
        dragTargetIndex = -1;
        dragItems = null;
        refreshSeq++;
        uiHandler.removeCallbacks(searchTask);
    }

    private void resetUploadStateForNewSession() {
        // Drops queued uploads and zeroes counters under the lock. The new run id makes a running
        // worker quit at its next loop check and skip its closing bookkeeping; the thread is not
        // interrupted, so a file already being sent keeps going until that call returns.
        synchronized (uploadLock) {
            uploadQueue.clear();
            uploadRunId++;
            uploading = false;
            uploadHasCurrent = false;
            uploadThread = null;
            uploadGeneration = -1;
            uploadDoneCount = 0;
            uploadPercent = -1;
            uploadSent = 0L;
            uploadTotal = -1L;
            uploadCurrentName = "";
            uploadFailureCount = 0;
            uploadFirstFailure = "";
        }
    }

    private void showMoreMenu() {
        // labels and actions are parallel lists, so the clicked index picks the matching Runnable;
        // a new entry has to be added to both at the same position.
        List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        labels.add("调整顺序（拖动排序）");
        actions.add(new Runnable() { @Override public void run() { startReorderMode(); } });
        labels.add("新建分组");
        actions.add(new Runnable() { @Override public void run() { showCreateGroupDialog(); } });
        labels.add("管理分组");
        actions.add(new Runnable() { @Override public void run() { showGroupManager(); } });
        labels.add("刷新列表");
        actions.add(new Runnable() { @Override public void run() { refreshAll(false); } });
        labels.add("关于总部");
        actions.add(new Runnable() { @Override public void run() { showAbout(); } });
        labels.add("退出登录");
        actions.add(new Runnable() { @Override public void run() { confirmLogout(); } });

        new AlertDialog.Builder(this)
                .setTitle("更多操作")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is range-checked before running the action.
                        if (which >= 0 && which < actions.size()) {
                            actions.get(which).run();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Static information dialog with a single dismiss button.
     */
    private void showAbout() {
        new AlertDialog.Builder(this)
                .setTitle("关于总部")
                .setMessage(
                        "总部 v1.0.3\n"
                                + "你的私人云端收藏夹\n\n"
                                + "服务器：https://vault.example\n\n"
                                + "支持保存图片、视频、安装包和其他文件，并可分组、加标签备注、调整顺序、"
                                + "重新下载到手机。应用与视频会显示真实预览；APK 下载完成后会直接打开系统"
                                + "安装器。上传或下载过的文件会在本机保留一份缓存，再次下载时无需重复消耗流量。")
                .setPositiveButton("好", null)
                .show();
    }

    /**
     * Asks for confirmation; only the positive button runs doLogout.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录？")
                .setMessage("退出后需要重新输入账号密码，云端内容不会丢失。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { doLogout(); }
                })
                .show();
    }

    private void doLogout() {
        // The token is read before it is cleared, so the server can be told to revoke it after the
        // UI has already switched.
        final String oldToken = api.getToken();
        // 退出时清除未上传分享文件，避免登录下一个账号时误上传。
        pendingShareUris.clear();
        // Downloads are cancelled and the generation bumped before showLogin, so no callback from
        // the old session updates the new page.
        cancelAllActiveDownloads();
        pendingInstallUri = null;
        // 递增会话世代并清除 token，旧 token 请求不再修改当前界面状态。
        sessionGeneration++;
        token = "";
        api.setToken(null);
        prefs.edit().remove(PREF_TOKEN).apply();
        resetDataState();
        resetUploadStateForNewSession();
        showLogin(null);

        // 后台通知服务端注销旧 token，失败时忽略。
        if (oldToken != null && !oldToken.isEmpty()) {
            // A separate ApiClient with the old token is used because the shared client already
            // holds null; running on its own thread keeps it from queuing behind io work, and
            // failures are ignored.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient tmp = new ApiClient(API_BASE);
                        tmp.setToken(oldToken);
                        tmp.logout();
                    } catch (Exception ignored) { }
                }
            }, "shicun-logout").start();
        }
    }

    // API 返回 401 时回到登录页；已入队的上传项留待重新登录后继续。
    private void onSessionExpired(String message) {
        // Unlike doLogout, the file in flight and the queued uploads are moved to
        // pendingShareUris so they resume after the next login. The upload thread is interrupted,
        // downloads are cancelled and all session data is reset before the login page appears
        // with the given or default message.
        if (loginView != null) return; // 已经在登录页，避免重复提示。
        cancelAllActiveDownloads();
        pendingInstallUri = null;
        List<Uri> retry = new ArrayList<>();
        Thread t;
        synchronized (uploadLock) {
            if (uploadHasCurrent) retry.add(uploadCurrentUri);
            while (!uploadQueue.isEmpty()) retry.add(uploadQueue.poll().uri);
            uploadQueue.clear();
            t = uploadThread;
            uploadRunId++;
            uploading = false;
            uploadHasCurrent = false;
            uploadThread = null;
            uploadGeneration = -1;
            uploadDoneCount = 0;
            uploadPercent = -1;
            uploadSent = 0L;
            uploadTotal = -1L;
            uploadCurrentName = "";
            uploadFailureCount = 0;
            uploadFirstFailure = "";
        }
        // The interrupt happens outside the lock so the worker can take uploadLock on its way out.
        if (t != null) t.interrupt();
        pendingShareUris.addAll(retry);

        sessionGeneration++;
        token = "";
        api.setToken(null);
        prefs.edit().remove(PREF_TOKEN).apply();
        resetDataState();
        showLogin(message == null || message.isEmpty() ? "登录已过期，请重新登录" : message);
    }

    /**
     * Fetches groups, then items, on io and swaps both lists in together on the main thread. A
     * result is dropped unless the session generation and refreshSeq both still match, so only the
     * newest refresh of the current session lands; refresh #3 finishing after #4 began is ignored.
     * The spinner is forced only when asked or when nothing is shown yet.
     */
    private void refreshAll(boolean showSpinner) {
        if (token.isEmpty()) return;
        final int gen = sessionGeneration;
        final int seq = ++refreshSeq;
        if (showSpinner || allItems.isEmpty()) {
            loadingItems = true;
            loadError = null;
            renderContent();
        }
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Groups are fetched first; a failure in either call goes to the same handlers
                    // and leaves both lists untouched.
                    final List<ApiClient.Group> newGroups = api.listGroups();
                    final List<ApiClient.Item> newItems = api.listItems();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || seq != refreshSeq || token.isEmpty()) return;
                            groups.clear();
                            groups.addAll(newGroups);
                            allItems.clear();
                            allItems.addAll(newItems);
                            loadingItems = false;
                            loadError = null;
                            applyDataChange();
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || seq != refreshSeq || token.isEmpty()) return;
                            loadingItems = false;
                            // A 401 ends the session instead of showing an error state.
                            if (e.status == 401) {
                                onSessionExpired("登录已过期，请重新登录");
                                return;
                            }
                            // With nothing on screen the error becomes the empty-state message
                            // with a reload button; otherwise the old list stays and only a toast
                            // is shown.
                            if (allItems.isEmpty()) {
                                loadError = e.getMessage() == null ? "加载失败，请稍后再试" : e.getMessage();
                                renderContent();
                            } else {
                                // 刷新失败时保留旧列表，只提示错误。
                                toast("刷新失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()));
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || seq != refreshSeq || token.isEmpty()) return;
                            loadingItems = false;
                            if (allItems.isEmpty()) {
                                loadError = "网络连接失败，请检查网络后重试";
                                renderContent();
                            } else {
                                toast("网络连接失败，请检查网络后重试");
                            }
                        }
                    });
                }
            }
        });
    }

    /** 数据变化后重建分组栏并重新筛选。 */
    private void applyDataChange() {
        // 选中的分组已不存在时回到全部；没有任何分组时「未分组」也回到全部。
        if (currentGroupId != null && currentGroupId != GROUP_NONE) {
            // Linear scan over groups comparing each id to the unboxed currentGroupId.
            boolean exists = false;
            for (ApiClient.Group g : groups) {
                if (g.id == currentGroupId) {
                    exists = true;
                    break;
                }
            }
            if (!exists) currentGroupId = null;
        } else if (currentGroupId != null && currentGroupId == GROUP_NONE && groups.isEmpty()) {
            currentGroupId = null;
        }
        // Chips are rebuilt before filtering so counts and the highlighted chip reflect the new
        // lists.
        rebuildGroupChips();
        applyFilter();
    }

    /** 数据变化或筛选条件变化后重新筛选。 */
    private void applyFilter() {
        // 有搜索关键字时退出排序模式：可见子集不等于完整列表。
        if (!searchQuery.isEmpty() && reorderMode) {
            reorderMode = false;
        }
        // Rebuilds visibleItems in allItems order, keeping items in the selected group (null
        // groupId for the ungrouped filter, an equal id otherwise) whose title, note, tags or
        // original name contain the query.
        visibleItems.clear();
        // Lowercasing with Locale.ROOT keeps matching independent of the device language; the
        // query "Trip" becomes "trip" and matches a note "Summer trip".
        String q = searchQuery.toLowerCase(Locale.ROOT);
        for (ApiClient.Item it : allItems) {
            if (currentGroupId != null) {
                boolean inGroup;
                if (currentGroupId == GROUP_NONE) {
                    inGroup = (it.groupId == null);
                } else {
                    inGroup = (it.groupId != null && it.groupId.equals(currentGroupId));
                }
                if (!inGroup) continue;
            }
            if (!q.isEmpty() && !matches(it, q)) continue;
            visibleItems.add(it);
        }
        // Reordering needs at least two visible rows; a filter that leaves one or none turns it
        // off.
        if (reorderMode && visibleItems.size() < 2) {
            reorderMode = false;
        }
        updateReorderUi();
        renderContent();
    }

    /**
     * Case-insensitive substring test over four fields; q must already be lowercased with
     * Locale.ROOT. Null fields are skipped, so an item with all four null never matches a
     * non-empty query.
     */
    private boolean matches(ApiClient.Item it, String q) {
        if (it.title != null && it.title.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (it.note != null && it.note.toLowerCase(Locale.ROOT).contains(q)) return true;
        String tag = it.tagsText();
        if (tag != null && tag.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (it.originalName != null && it.originalName.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    // =====================================================================
    // 列表
    // =====================================================================

    private void updateReorderUi() {
        // Three states for the top button: syncing while committingOrder, done in reorder mode,
        // the menu glyph otherwise; it is disabled only while syncing.
        if (btnMore == null) return;
        // 提交顺序时禁用顶部操作，避免并发提交造成顺序旧数据覆盖。
        btnMore.setText(committingOrder ? "同步中" : (reorderMode ? "完成" : "⋯"));
        btnMore.setEnabled(!committingOrder);
        btnMore.setAlpha(committingOrder ? 0.5f : 1.0f);
    }

    /**
     * Counts items per group id and ungrouped items in one pass over allItems, then adds chips in
     * a fixed order: all, ungrouped (only when groups exist), one per group, and a create chip.
     * Counts come from the loaded items; items in groups 3, 3 and null give 2 on group 3 and 1 on
     * ungrouped.
     */
    private void rebuildGroupChips() {
        if (groupChips == null) return;
        groupChips.removeAllViews();
        Map<Integer, Integer> counts = new HashMap<>();
        int noneCount = 0;
        for (ApiClient.Item it : allItems) {
            if (it.groupId == null) noneCount++;
            else {
                Integer c = counts.get(it.groupId);
                counts.put(it.groupId, (c == null ? 0 : c) + 1);
            }
        }
        TextView all = makeChip(allItems.isEmpty() ? "全部" : "全部 " + allItems.size(),
                currentGroupId == null);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { selectGroup(null); }
        });
        groupChips.addView(all);

        // 有分组后才显示「未分组」入口；无分组时它与「全部」结果相同。
        if (!groups.isEmpty()) {
            // Built unselected, with its selection set on the next line.
            TextView none = makeChip(noneCount > 0 ? "未分组 " + noneCount : "未分组", false);
            none.setSelected(currentGroupId != null && currentGroupId == GROUP_NONE);
            none.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectGroup(GROUP_NONE); }
            });
            groupChips.addView(none);
        }

        for (final ApiClient.Group g : groups) {
            Integer c = counts.get(g.id);
            // A group with no loaded items shows its bare name without a count.
            String label = g.name + (c != null && c > 0 ? " " + c : "");
            TextView chip = makeChip(label, currentGroupId != null && currentGroupId == g.id);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { selectGroup(g.id); }
            });
            // A long press on a group chip opens its rename/delete choices.
            chip.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showGroupActions(g);
                    return true;
                }
            });
            groupChips.addView(chip);
        }

        TextView add = makeAddChip("＋ 新建分组");
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showCreateGroupDialog(); }
        });
        groupChips.addView(add);
    }

    /**
     * Builds a pill TextView whose text color follows the selected state through a color state
     * list; padding and margin go through dp so they scale with density.
     */
    private TextView makeChip(String text, boolean selected) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setSingleLine(true);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(14), dp(8), dp(14), dp(8));
        t.setBackgroundResource(R.drawable.bg_chip);
        t.setTextColor(getResources().getColorStateList(R.color.chip_text, getTheme()));
        t.setSelected(selected);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Same pill with the add background and a fixed color, never shown as selected.
     */
    private TextView makeAddChip(String text) {
        TextView t = makeChip(text, false);
        t.setBackgroundResource(R.drawable.bg_chip_add);
        t.setTextColor(getColor(R.color.accent_dark));
        t.setSelected(false);
        return t;
    }

    /**
     * Refused while an order is being committed so visibleItems does not change under it.
     * Reselecting the current choice is a no-op: null is compared by identity and ids with equals,
     * since currentGroupId is boxed.
     */
    private void selectGroup(Integer groupId) {
        if (committingOrder) {
            toast("正在同步顺序，请稍候");
            return;
        }
        if (groupId == null ? currentGroupId == null : groupId.equals(currentGroupId)) return;
        currentGroupId = groupId;
        // 退出排序模式，拖拽目标按当前分组重新计算。
        if (reorderMode) reorderMode = false;
        rebuildGroupChips();
        applyFilter();
        // A new filter starts at the top of the list.
        if (scrollView != null) scrollView.scrollTo(0, 0);
    }

    // =====================================================================
    // 空状态 / 可见列表渲染
    // =====================================================================

    // 空态按钮复用：加载失败时是「重新加载」，筛选空集时是「清除筛选」。
    private void onEmptyAction() {
        // loadError takes priority and makes the button a reload. Otherwise the button appears
        // only for a filtered-empty view, and it clears both search and group.
        if (loadError != null) {
            refreshAll(true);
            return;
        }
        // 筛选空集时清除条件，并同步搜索输入框。
        searchQuery = "";
        // setText fires the TextWatcher, which schedules searchTask; since searchQuery is already
        // empty, that task finds no change and does nothing.
        if (searchInput != null) searchInput.setText("");
        currentGroupId = null;
        rebuildGroupChips();
        applyFilter();
    }

    /**
     * Chooses one of four states in order: spinner while loading, empty library (error or welcome
     * text), filtered-empty, or the list. Every call removes and rebuilds all rows, so anything
     * kept on a row view, such as drag alpha, is lost.
     */
    private void renderContent() {
        if (libraryView == null) return; // 尚未进入资料库页时不渲染。

        // 重建列表时结束进行中的拖拽，避免旧行视图残留透明度或标记。
        if (dragging) {
            dragging = false;
            dragIndex = -1;
            dragTargetIndex = -1;
            dragItems = null;
        }

        if (statsText != null) {
            // The item count is the full library size, not the filtered count.
            statsText.setText(allItems.isEmpty() ? "你的私人收藏夹" : "共 " + allItems.size() + " 项");
        }

        itemsContainer.removeAllViews();

        if (loadingItems) {
            scrollView.setVisibility(View.GONE);
            emptyBox.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            emptyContent.setVisibility(View.GONE);
            return;
        }
        loading.setVisibility(View.GONE);

        if (allItems.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            emptyBox.setVisibility(View.VISIBLE);
            emptyContent.setVisibility(View.VISIBLE);
            if (loadError != null) {
                emptyTitle.setText("暂时加载不出来");
                emptyDesc.setText(loadError);
                emptyRetry.setVisibility(View.VISIBLE);
                emptyRetry.setText("重新加载");
            } else {
                emptyTitle.setText("还没有收藏");
                emptyDesc.setText("点右下角「上传」，把图片、视频和文件收进来。\n也可以在其他应用里分享文件到总部。");
                emptyRetry.setVisibility(View.GONE);
            }
            return;
        }

        if (visibleItems.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            emptyBox.setVisibility(View.VISIBLE);
            emptyContent.setVisibility(View.VISIBLE);
            if (!searchQuery.isEmpty()) {
                emptyTitle.setText("没有找到内容");
                emptyDesc.setText("换个关键词试试，或清除搜索条件。");
            } else {
                emptyTitle.setText("这个分组还是空的");
                emptyDesc.setText("点右下角「上传」，或切换到其他分组看看。");
            }
            emptyRetry.setVisibility(View.VISIBLE);
            emptyRetry.setText("清除筛选");
            return;
        }

        emptyBox.setVisibility(View.GONE);
        emptyContent.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        itemsContainer.setVisibility(View.VISIBLE);

        int count = visibleItems.size();
        // Row positions and counts are passed in so each row can enable or disable its up/down
        // buttons.
        for (int i = 0; i < count; i++) {
            ApiClient.Item it = visibleItems.get(i);
            View row = buildRow(it, i, count);
            itemsContainer.addView(row);
        }
    }

    /**
     * Inflates one row and tags it with the item id; startDrag and updateDownloadRowNow find rows
     * by that tag. index and count are positions in visibleItems.
     */
    private View buildRow(final ApiClient.Item it, final int index, final int count) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_row, itemsContainer, false);
        row.setTag(it.id);

        final TextView badge = row.findViewById(R.id.row_badge);
        final ImageView thumb = row.findViewById(R.id.row_thumb);
        final TextView title = row.findViewById(R.id.row_title);
        TextView meta = row.findViewById(R.id.row_meta);
        TextView detail = row.findViewById(R.id.row_detail);
        final TextView drag = row.findViewById(R.id.row_drag);
        TextView download = row.findViewById(R.id.row_download);
        TextView edit = row.findViewById(R.id.row_edit);
        TextView up = row.findViewById(R.id.row_up);
        TextView down = row.findViewById(R.id.row_down);

        // A null kind is treated as a generic file for both the label and the badge colors.
        String kind = (it.kind == null) ? "file" : it.kind;
        badge.setText(OrderUtils.kindLabel(kind));
        if ("image".equals(kind)) {
            badge.setBackgroundResource(R.drawable.bg_badge_image);
            badge.setTextColor(getColor(R.color.accent_dark));
        } else if ("video".equals(kind)) {
            badge.setBackgroundResource(R.drawable.bg_badge_video);
            badge.setTextColor(getColor(R.color.violet));
        } else if ("apk".equals(kind)) {
            badge.setBackgroundResource(R.drawable.bg_badge_apk);
            badge.setTextColor(getColor(R.color.amber_text));
        } else {
            badge.setBackgroundResource(R.drawable.bg_badge_file);
            badge.setTextColor(getColor(R.color.muted));
        }

        if (it.hasThumb) {
            // hasThumb 只表示有预览，具体解码由 ImageLoader 决定。
            thumb.setVisibility(View.VISIBLE);
            imageLoader.load(thumb, it, api);
        } else {
            // INVISIBLE rather than GONE keeps the thumbnail's space so text columns line up
            // across rows.
            thumb.setVisibility(View.INVISIBLE);
        }

        String t = (it.title == null || it.title.trim().isEmpty()) ? "未命名收藏" : it.title.trim();
        title.setText(t);

        // The meta line joins group label, size and date with dots; the separator after the group
        // is added only when a label exists, so an ungrouped item starts with its size.
        StringBuilder ms = new StringBuilder();
        String groupLabel = it.groupLabel();
        if (groupLabel != null && !groupLabel.isEmpty()) ms.append(groupLabel);
        if (ms.length() > 0) ms.append(" · ");
        ms.append(OrderUtils.humanSize(it.size));
        String date = OrderUtils.shortDate(it.createdAt);
        if (date != null && !date.isEmpty()) {
            ms.append(" · ").append(date);
        }
        meta.setText(ms.toString());

        String tags = it.tagsText() == null ? "" : it.tagsText();
        // Runs of whitespace in the note, newlines included, collapse to single spaces so it fits
        // one line.
        String note = it.note == null ? "" : it.note.replaceAll("\\s+", " ").trim();
        String extra;
        if (!tags.isEmpty() && !note.isEmpty()) extra = tags + " · " + note;
        else extra = tags.isEmpty() ? note : tags;
        detail.setText(extra);
        detail.setVisibility(extra.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        // The drag handle is visible only in reorder mode and dimmed and disabled while an order
        // is committing.
        drag.setVisibility(reorderMode ? View.VISIBLE : View.INVISIBLE);
        drag.setEnabled(!committingOrder);
        drag.setAlpha(committingOrder ? 0.4f : 1.0f);
        if (reorderMode) {
            drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A drag starts on finger down, and the handle consumes every touch event it
                    // receives.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (!committingOrder) startDrag(it);
                    }
                    return true;
                }
            });
        } else {
            drag.setOnTouchListener(null);
        }

        // ---- 下载：进行中时按钮显示进度，点击取消 ----
        final DownloadTask activeDownloadTask = activeDownloads.get(it.id);
        // An active download shows its cancel label, with a percent once one is known.
        download.setText(activeDownloadTask == null ? "下载" : downloadLabel(activeDownloadTask));
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onDownloadClicked(it); }
        });

        // ---- 编辑：分组、标题、标签和备注 ----
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { showEditDialog(it); }
        });

        // Up/down move within visibleItems; the first row cannot go up and the last cannot go
        // down, so with 3 rows, index 2 has only up.
        boolean canUp = index > 0 && !committingOrder;
        boolean canDown = index < count - 1 && !committingOrder;
        up.setEnabled(canUp);
        up.setAlpha(canUp ? 1.0f : 0.3f);
        down.setEnabled(canDown);
        down.setAlpha(canDown ? 1.0f : 0.3f);
        up.setOnClickListener(new View.OnClickListener() {
            // The index is captured when the row is built; moveItem checks it again against the
            // current list.
            @Override
            public void onClick(View v) { moveItem(index, index - 1); }
        });
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { moveItem(index, index + 1); }
        });

        // 长按整行进入排序。
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Same preconditions as startReorderMode; returning false lets the long press fall
                // through when they fail.
                if (reorderMode || committingOrder) return false;
                if (visibleItems.size() < 2) return false;
                if (!searchQuery.isEmpty()) return false;
                startReorderMode();
                return true;
            }
        });

        return row;
    }

    // =====================================================================
    // 排序 / 拖拽
    // =====================================================================

    private void startReorderMode() {
        // Preconditions: not already reordering or committing, no search text, at least two
        // visible items; every check after the first explains its refusal in a toast.
        if (reorderMode || committingOrder) return;
        if (!searchQuery.isEmpty()) {
            toast("请先清空搜索条件，再调整顺序");
            return;
        }
        if (visibleItems.size() < 2) {
            toast("至少要有两个项目才能调整顺序");
            return;
        }
        reorderMode = true;
        updateReorderUi();
        renderContent();
        toast("拖动每行右侧的「≡」调整顺序，完成后点右上角「完成」");
    }

    /** 把一项移到新位置并提交；提交期间不接受新的移动。 */
    private void moveItem(int from, int to) {
        // Builds the desired visible order by remove-then-insert on a copy; moving 0 to 2 in [A,
        // B, C] gives [B, C, A]. Out-of-range or equal indices do nothing.
        if (committingOrder) return;
        if (from < 0 || to < 0 || from >= visibleItems.size() || to >= visibleItems.size()) return;
        if (from == to) return;
        List<ApiClient.Item> desired = new ArrayList<>(visibleItems);
        ApiClient.Item moved = desired.remove(from);
        desired.add(to, moved);
        commitOrder(desired);
    }

    /** 乐观更新 allItems 后提交；失败时回滚。 */
    private void commitOrder(List<ApiClient.Item> desiredVisible) {
        // Merges the desired visible order into the full list through OrderUtils, applies it
        // locally at once, and sends the ids of the whole merged list. previous keeps a copy for
        // rollback; an IllegalArgumentException from the merge aborts before any state changes.
        if (committingOrder) return;
        final List<ApiClient.Item> previous = new ArrayList<>(allItems);
        List<ApiClient.Item> merged;
        try {
            merged = OrderUtils.mergeVisibleOrder(allItems, visibleItems, desiredVisible);
        } catch (IllegalArgumentException e) {
            // visibleItems 与 allItems 不一致时刷新视图，不提交可疑顺序。
            renderContent();
            return;
        }
        final List<ApiClient.Item> visibleCopy = new ArrayList<>(desiredVisible);
        final List<String> ids = OrderUtils.idsOf(merged);
        // The generation is captured so a reply arriving after logout or re-login is ignored.
        final int gen = sessionGeneration;

        allItems.clear();
        allItems.addAll(merged);
        visibleItems.clear();
        visibleItems.addAll(visibleCopy);
        // 丢弃提交前已发出的刷新结果，旧顺序不会覆盖乐观更新。
        refreshSeq++;
        // Set before rendering so rows are drawn with moves, drags and the top button disabled.
        committingOrder = true;
        updateReorderUi();
        renderContent();

        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    api.reorder(ids);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success only clears the flag; the local order already matches what
                            // was sent, so no refresh is needed.
                            if (gen != sessionGeneration) return;
                            committingOrder = false;
                            updateReorderUi();
                            renderContent();
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration) return;
                            committingOrder = false;
                            allItems.clear();
                            // Rollback restores allItems; visibleItems is recomputed from it by
                            // applyDataChange below.
                            allItems.addAll(previous);
                            if (e.status == 401) {
                                onSessionExpired("登录已过期，请重新登录");
                                return;
                            }
                            Toast.makeText(MainActivity.this,
                                    "顺序保存失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                            updateReorderUi();
                            applyDataChange();
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration) return;
                            committingOrder = false;
                            allItems.clear();
                            allItems.addAll(previous);
                            toast("顺序保存失败：网络连接失败，已恢复原来的顺序");
                            updateReorderUi();
                            applyDataChange();
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a system drag of the row for this item, copying visibleItems into dragItems and
     * setting both start and target to the item's index. If the platform refuses or throws, the
     * drag state is rolled back so the container rejects the drag.
     */
    @SuppressWarnings("deprecation")
    private void startDrag(ApiClient.Item it) {
        if (!reorderMode || committingOrder) return;
        if (searchQuery != null && !searchQuery.isEmpty()) return;
        int from = visibleItems.indexOf(it);
        if (from < 0) return;

        View row = null;
        // Finds the row by its id tag; if the item has no row after a rebuild, nothing starts.
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View c = itemsContainer.getChildAt(i);
            if (c.getTag() != null && c.getTag().equals(it.id)) {
                row = c;
                break;
            }
        }
        if (row == null) return;

        // Set before the call so the container's ACTION_DRAG_STARTED check sees dragging as true.
        dragging = true;
        dragItems = new ArrayList<>(visibleItems);
        dragIndex = from;
        dragTargetIndex = from;

        try {
            boolean started = row.startDragAndDrop(
                    ClipData.newPlainText("shicun-item", it.id),
                    new View.DragShadowBuilder(row),
                    null,
                    0);
            if (!started) {
                dragging = false;
                dragItems = null;
                dragIndex = -1;
                dragTargetIndex = -1;
            }
        } catch (RuntimeException e) {
            dragging = false;
            dragItems = null;
            dragIndex = -1;
            dragTargetIndex = -1;
        }
    }

    /**
     * Estimates the row under y from the first row's top and the row pitch (second top minus
     * first, or one row height plus 10 dp with a single row), rounded to the nearest index and
     * clamped to dragItems. With firstTop 0 and pitch 200, y 290 gives floor(1.45 + 0.5) = 1 and y
     * 310 gives 2.
     */
    private void updateDragTarget(float y) {
        if (dragItems == null || dragItems.isEmpty()) return;
        int n = itemsContainer.getChildCount();
        if (n == 0) return;

        View first = itemsContainer.getChildAt(0);
        int rowH;
        int firstTop = first.getTop();
        if (n > 1) {
            rowH = itemsContainer.getChildAt(1).getTop() - firstTop;
        } else {
            rowH = first.getHeight() + dp(10);
        }
        // A zero or negative pitch, possible before layout, would break the division, so the
        // update is skipped.
        if (rowH <= 0) return;

        int newTarget = (int) Math.floor((y - firstTop) / rowH + 0.5f);
        int max = dragItems.size() - 1;
        if (newTarget < 0) newTarget = 0;
        if (newTarget > max) newTarget = max;
        // Unchanged targets skip the alpha pass below.
        if (newTarget == dragTargetIndex) return;

        dragTargetIndex = newTarget;
        // 轻量反馈：仅半透明显示目标行，避免每次移动都重建列表。
        for (int i = 0; i < n; i++) {
            View c = itemsContainer.getChildAt(i);
            // Only the target row is dimmed, and not when it is the starting row.
            c.setAlpha((i == newTarget && newTarget != dragIndex) ? 0.45f : 1.0f);
        }
    }

    /**
     * Runs on every drag end. Returns at once when no drag is active, including one already
     * cleared by renderContent. State is cleared before committing, so the render commitOrder
     * triggers sees no drag; then the item moves within the snapshot, e.g. from 3 to 1, or the
     * list re-renders when nothing moved.
     */
    private void finishDrag() {
        if (!dragging) return;
        int from = dragIndex;
        int to = dragTargetIndex;
        List<ApiClient.Item> snapshot = dragItems;

        dragging = false;
        dragIndex = -1;
        dragTargetIndex = -1;
        dragItems = null;

        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            itemsContainer.getChildAt(i).setAlpha(1.0f);
        }

        if (snapshot != null && from >= 0 && to >= 0 && from != to
                && from < snapshot.size() && to < snapshot.size()) {
            ApiClient.Item moved = snapshot.remove(from);
            snapshot.add(to, moved);
            commitOrder(snapshot);
        } else {
            // 还原半透明。
            renderContent();
        }
    }

    // =====================================================================
    // 上传
    // =====================================================================

    private void openPicker() {
        // Opens the system document picker for any type with multiple selection; results return
        // through onActivityResult under REQUEST_PICK.
        if (token.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            toast("没有找到系统文件选择器");
        }
    }

    /**
     * Collects picked URIs from ClipData for multiple selection or getData for one, asks to keep
     * read permission on each, then queues them. Providers that do not offer persistable
     * permission throw here; that is ignored and the upload relies on the grant that came with the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri u : uris) {
            try {
                getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) { }
        }
        enqueueUploads(uris);
    }

    /** 从其他应用的「分享」进入时上传收到的文件。 */
    private void handleIncomingIntent(Intent intent) {
        // Only SEND and SEND_MULTIPLE are handled; any other action returns before the intent is
        // replaced, leaving it as it was.
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Uri u : list) {
                    if (u != null) uris.add(u);
                }
            }
        }
        if (uris.isEmpty()) {
            // 某些分享只提供 ClipData，没有 EXTRA_STREAM。
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
            }
        }
        // 清除 intent 动作；旋转等重建由 onCreate 的 savedInstanceState 判断，不重复处理同一次分享。
        setIntent(new Intent(MainActivity.this, MainActivity.class));
        if (uris.isEmpty()) return;
        // Before login the URIs wait in pendingShareUris; enterLibrary enqueues them after
        // sign-in.
        if (token.isEmpty()) {
            pendingShareUris.addAll(uris);
            toast("登录后会自动上传分享的文件");
        } else {
            enqueueUploads(uris);
        }
    }

    /** 入队上传任务，并必要时启动唯一工作线程。上传目标在入队时捕获分组。 */
    private void enqueueUploads(List<Uri> uris) {
        // Each URI is tagged with the group in view now, null for all or ungrouped, so switching
        // groups later does not move queued files. With no batch running, counters reset, a new
        // run id is taken and a worker thread starts after the lock is released. A batch of this
        // session just gets the URIs appended; one from another generation sends them to
        // pendingShareUris.
        if (uris == null || uris.isEmpty()) return;
        // Without a token the files are parked and the login page is shown with an explanation.
        if (token.isEmpty()) {
            pendingShareUris.addAll(uris);
            showLogin("请先登录，登录后会自动继续上传");
            return;
        }
        final int gen = sessionGeneration;
        final Integer groupId = (currentGroupId == null || currentGroupId == GROUP_NONE)
                ? null : currentGroupId;

        // 同一批次内重复 URI 只上传一次。
        LinkedHashSet<Uri> dedup = new LinkedHashSet<>(uris);
        if (dedup.isEmpty()) return;

        Thread startThread = null;
        boolean startedNew = false;
        synchronized (uploadLock) {
            if (!uploading) {
                // 启动一批新上传，清空上一批结果。
                uploadFailureCount = 0;
                uploadFirstFailure = "";
                uploadDoneCount = 0;
                uploadPercent = -1;
                uploadSent = 0L;
                uploadTotal = -1L;
                uploadCurrentName = "";
                uploadHasCurrent = false;
                uploadGeneration = gen;
                for (Uri u : dedup) {
                    uploadQueue.add(new UploadRequest(u, groupId));
                }
                uploading = true;
                startedNew = true;
                final int runId = ++uploadRunId;
                startThread = new Thread(new Runnable() {
                    @Override
                    public void run() { uploadWorker(gen, runId); }
                }, "shicun-upload");
                uploadThread = startThread;
            } else {
                if (uploadGeneration != gen) {
                    // 正在运行的是旧会话的上传，先放进待上传列表。
                    pendingShareUris.addAll(dedup);
                    return;
                }
                for (Uri u : dedup) {
                    uploadQueue.add(new UploadRequest(u, groupId));
                }
            }
        }
        // The thread is started and the banner refreshed outside the lock; the appended case posts
        // the banner through the generation check instead.
        if (startedNew && startThread != null) {
            startThread.start();
            updateUploadBanner();
        } else {
            postUploadBanner(gen);
        }
    }

    /**
     * Loop of the single upload thread: takes one request at a time under the lock, resolves name,
     * type and size, streams the content through uploadFileWithCache with progress updates, and
     * counts failures. It stops on interrupt, a changed generation or token, a stale run id, or a
     * 401, which hands the current and queued URIs back for after re-login. A finished batch with
     * any success triggers a list refresh.
     */
    private void uploadWorker(int gen, int runId) {
        boolean finishedAll = false;
        boolean anySucceeded = false;
        String firstFailure = null;
        int fails = 0;
        // Captured once; the loop ends as soon as the live token differs, so one batch never spans
        // two logins.
        final String sessionToken = token;

        while (!Thread.currentThread().isInterrupted()) {
            if (gen != sessionGeneration || sessionToken == null || sessionToken.isEmpty()
                    || !sessionToken.equals(token)) {
                break;
            }

            UploadRequest req;
            synchronized (uploadLock) {
                // runId 校验避免旧线程在 token 切换竞态下接管新队列。
                if (runId != uploadRunId) {
                    break;
                }
                req = uploadQueue.poll();
                if (req == null) {
                    uploading = false;
                    uploadHasCurrent = false;
                    uploadThread = null;
                    finishedAll = true;
                    break;
                }
                // Marked under the lock so the banner counts this file as current together with
                // the queue it was taken from.
                uploadHasCurrent = true;
                uploadCurrentUri = req.uri;
            }

            // 进入新文件前先发一次进度更新，把准备状态显示给用户。
            uploadCurrentName = "正在准备…";
            uploadPercent = -1;
            uploadSent = 0L;
            uploadTotal = -1L;
            postUploadBanner(gen);

            // The metadata query runs here on the worker since it calls into the content provider.
            final FileMeta meta = resolveFileMeta(req.uri);
            uploadCurrentName = meta.name;
            uploadPercent = 0;
            uploadSent = 0L;
            uploadTotal = meta.size;
            postUploadBanner(gen);

            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(req.uri);
                if (in == null) throw new IOException("无法读取这个文件");

                // A one-element array lets the anonymous listener keep the last post time across
                // calls.
                final long[] lastPost = new long[] { 0L };
                ApiClient.UploadListener listener = new ApiClient.UploadListener() {
                    @Override
                    public void onProgress(long sent, long total) {
                        long now = System.currentTimeMillis();
                        // 约 180ms 节流刷新 UI；完成时强制刷新，避免进度条停在 99%。
                        boolean done = total > 0 && sent >= total;
                        if (!done && (now - lastPost[0]) < 180) return;
                        lastPost[0] = now;
                        uploadSent = sent;
                        uploadTotal = total;
                        if (total > 0) {
                            // Sent 5,000 of total 20,000 gives 25%; the product is computed in
                            // long, and min caps any overshoot at 100.
                            uploadPercent = (int) Math.min(100, (sent * 100L) / total);
                        } else {
                            // With an unknown total the banner shows bytes sent instead of a
                            // percent.
                            uploadPercent = -1;
                        }
                        postUploadBanner(gen);
                    }
                };

                // 上传时边发送边写本机缓存，再次下载可直接使用。
                // 仅服务端确认后才转正；失败/取消的半截数据一律丢弃。
                uploadFileWithCache(in, meta, req.groupId, listener);
                anySucceeded = true;
            } catch (ApiClient.ApiException e) {
                // A 401 drains the queue into a retry list and posts a handoff; onSessionExpired
                // then finds the queue empty and no current file, so each URI is re-added once.
                if (e.status == 401) {
                    final List<Uri> retry = new ArrayList<>();
                    retry.add(req.uri);
                    synchronized (uploadLock) {
                        uploadHasCurrent = false;
                        while (!uploadQueue.isEmpty()) {
                            retry.add(uploadQueue.poll().uri);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration) return;
                            pendingShareUris.addAll(retry);
                            onSessionExpired("登录已过期，请重新登录");
                        }
                    });
                    break;
                }
                fails++;
                if (firstFailure == null) {
                    firstFailure = meta.name + "：" + (e.getMessage() == null ? "上传失败" : e.getMessage());
                }
            } catch (IOException e) {
                // IO errors after an interrupt or a session change are stop signals, not file
                // failures.
                if (Thread.currentThread().isInterrupted() || gen != sessionGeneration) {
                    break;
                }
                fails++;
                if (firstFailure == null) {
                    firstFailure = meta.name + "：" + (e.getMessage() == null || e.getMessage().isEmpty()
                            ? "网络或读取错误" : e.getMessage());
                }
            } catch (SecurityException e) {
                fails++;
                if (firstFailure == null) {
                    firstFailure = meta.name + "：没有读取权限";
                }
            } finally {
                // Runs for every attempted file, including one that hit a 401, so the done count
                // reaches the number of files tried.
                if (in != null) {
                    try { in.close(); } catch (Exception ignored) { }
                }
                synchronized (uploadLock) {
                    uploadDoneCount++;
                    uploadHasCurrent = false;
                    uploadPercent = -1;
                    uploadSent = 0L;
                    uploadTotal = -1L;
                }
                postUploadBanner(gen);
            }
        }

        synchronized (uploadLock) {
            // 收尾前确认本线程仍是当前运行轮次。
            if (runId == uploadRunId) {
                // The failure summary is published only when the queue ran dry; a stopped run
                // leaves those fields as they were.
                if (finishedAll) {
                    uploadFailureCount = fails;
                    uploadFirstFailure = (firstFailure == null) ? "" : firstFailure;
                }
                uploading = false;
                uploadHasCurrent = false;
                uploadThread = null;
                uploadPercent = -1;
                uploadSent = 0L;
                uploadTotal = -1L;
            }
        }

        // A stopped or stale run posts nothing; a finished one refreshes the list when something
        // uploaded and redraws the banner.
        if (gen == sessionGeneration && finishedAll) {
            // 有文件上传成功时刷新列表，显示新增项。
            if (anySucceeded) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != sessionGeneration) return;
                        refreshAll(false);
                    }
                });
            }
            postUploadBanner(gen);
        }
    }

    /**
     * Callable from any thread; the generation and page checks drop banner updates from an old
     * session or while the login page is shown.
     */
    private void postUploadBanner(final int gen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gen != sessionGeneration) return;
                if (libraryView == null) return;
                updateUploadBanner();
            }
        });
    }

    /**
     * Reads queue-related state under the lock, then shows one of three banners: progress while a
     * batch runs, a failure summary after a finished batch of this session, or nothing.
     */
    private void updateUploadBanner() {
        if (uploadStatus == null) return;
        boolean uploading;
        boolean hasCurrent;
        int done;
        int pending;
        synchronized (uploadLock) {
            uploading = this.uploading;
            hasCurrent = this.uploadHasCurrent;
            done = this.uploadDoneCount;
            pending = uploadQueue.size();
        }

        if (uploading) {
            uploadStatus.setVisibility(View.VISIBLE);
            uploadProgress.setVisibility(View.VISIBLE);
            // Between files, before the next is taken, only a generic line is shown.
            if (!hasCurrent) {
                uploadText.setText(done > 0 ? "正在处理上传结果…" : "正在上传…");
                return;
            }

            // 第 N 个 = 已完成文件数 + 当前正在传的这个。
            int current = done + 1;
            // Total is done plus current plus queued; 2 done, 1 current and 3 queued shows 3/6.
            // Files added mid-batch raise the total.
            int total = Math.max(1, pending + done + 1);
            if (current > total) current = total;
            String name = (uploadCurrentName == null || uploadCurrentName.isEmpty())
                    ? "准备中…" : ellipsize(uploadCurrentName, 26);
            String suffix;
            // A percent is preferred; with an unknown size the bytes sent so far are shown.
            if (uploadPercent >= 0) {
                suffix = " " + uploadPercent + "%";
            } else if (uploadSent > 0) {
                suffix = " " + OrderUtils.humanSize(uploadSent);
            } else {
                suffix = "";
            }
            uploadText.setText("正在上传 " + current + "/" + total + "：" + name + suffix);
            return;
        }

        if (uploadFailureCount > 0 && uploadGeneration == sessionGeneration) {
            uploadStatus.setVisibility(View.VISIBLE);
            uploadProgress.setVisibility(View.GONE);
            String detail = (uploadFirstFailure == null || uploadFirstFailure.isEmpty())
                    ? "" : "：" + uploadFirstFailure;
            uploadText.setText("有 " + uploadFailureCount + " 个文件上传失败" + detail);
        } else {
            uploadStatus.setVisibility(View.GONE);
            uploadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults used when the provider gives no name, type or size; a size of -1 means unknown.
     */
    private static final class FileMeta {
        String name = "未命名文件";
        String mime = "application/octet-stream";
        long size = -1;
    }

    /** 解析文件名、MIME 和大小。 */
    private FileMeta resolveFileMeta(Uri uri) {
        // Queries the provider's display name and size, each optional; any query failure keeps the
        // defaults. MIME comes from the resolver and falls back to the extension when it is
        // missing or the generic octet-stream.
        FileMeta m = new FileMeta();
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIdx >= 0 && !c.isNull(nameIdx)) {
                            String n = c.getString(nameIdx);
                            if (n != null && !n.trim().isEmpty()) m.name = n.trim();
                        }
                        int sizeIdx = c.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIdx >= 0 && !c.isNull(sizeIdx)) m.size = c.getLong(sizeIdx);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) { }

        String mime = null;
        try { mime = getContentResolver().getType(uri); } catch (Exception ignored) { }
        if (mime == null || mime.isEmpty() || "application/octet-stream".equals(mime)) {
            mime = guessMime(m.name);
        }
        m.mime = mime;

        if (m.name == null || m.name.trim().isEmpty()) {
            String seg = uri.getLastPathSegment();
            if (seg != null && !seg.trim().isEmpty()) {
                int slash = seg.lastIndexOf('/');
                m.name = (slash >= 0) ? seg.substring(slash + 1) : seg;
            }
            if (m.name == null || m.name.trim().isEmpty()) m.name = "未命名文件";
        }
        return m;
    }

    /**
     * Maps the lowercased extension through the platform MIME table; no extension or no match
     * gives octet-stream.
     */
    private String guessMime(String name) {
        String ext = OrderUtils.extension(name).toLowerCase(Locale.ROOT);
        if (!ext.isEmpty()) {
            MimeTypeMap map = MimeTypeMap.getSingleton();
            String m = map.getMimeTypeFromExtension(ext);
            if (m != null && !m.isEmpty()) return m;
        }
        return "application/octet-stream";
    }

    // =====================================================================
    // 下载
    // =====================================================================

    /** 下载请求待权限结果使用。 */
    private ApiClient.Item pendingDownload = null;

    /**
     * A second tap on an active item cancels instead of restarting. Before API 29, writing to
     * public Downloads needs the storage permission, so the item is parked in pendingDownload and
     * the request resumes in onRequestPermissionsResult.
     */
    private void onDownloadClicked(ApiClient.Item it) {
        if (it == null || it.id == null) return;
        DownloadTask dt = activeDownloads.get(it.id);
        if (dt != null) {
            // 下载中再次点击即取消。
            cancelDownload(dt);
            return;
        }
        if (token.isEmpty()) return;

        // API 29+ 使用 MediaStore，不再需要存储权限。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingDownload = it;
                requestPermissions(new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
                return;
            }
        }
        startDownload(it);
    }

    /**
     * Resumes the parked download only when granted, still logged in and not already active; the
     * parked item is cleared either way so a later grant does not replay it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        ApiClient.Item pending = pendingDownload;
        pendingDownload = null;
        if (granted && pending != null) {
            if (!token.isEmpty() && !activeDownloads.containsKey(pending.id)) startDownload(pending);
        } else if (!granted) {
            toast("没有存储权限，无法保存到手机的「下载」目录");
        }
    }

    // ---- 下载：后台下载与取消 ----

    private void startDownload(ApiClient.Item it) {
        // Builds the task on the main thread: cache check, default MIME, a file name from the
        // title capped at 60 characters plus the original name, and a millisecond timestamp so
        // repeated saves do not clash. If the sanitized name is photo.jpg, the saved name is
        // photo-<stamp>.jpg; notes becomes notes-<stamp>.
        if (token.isEmpty() || it == null || it.id == null) return;
        if (activeDownloads.containsKey(it.id)) return;

        File cf = cacheFile(it.id);
        boolean cached = isCacheValid(cf, it);
        String mime = it.mime;
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
        String baseTitle = (it.title == null || it.title.trim().isEmpty()) ? "总部文件" : it.title.trim();
        if (baseTitle.length() > 60) baseTitle = baseTitle.substring(0, 60);
        String fileName = OrderUtils.sanitizeFileName(baseTitle, it.originalName);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        int dot = fileName.lastIndexOf('.');
        // dot > 0 means a name starting with its only dot keeps that whole name and gets the stamp
        // at the end.
        if (dot > 0) fileName = fileName.substring(0, dot) + "-" + stamp + fileName.substring(dot);
        else fileName = fileName + "-" + stamp;
        // The APK type is forced here so both the Downloads entry and the installer intent use it.
        if ("apk".equals(it.kind) || fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            mime = APK_MIME;
        }

        final DownloadTask task = new DownloadTask(it, fileName, mime, cf, cached);
        final int gen = sessionGeneration;
        // putIfAbsent closes the gap between the containsKey check above and the insert.
        if (activeDownloads.putIfAbsent(it.id, task) != null) return;
        updateDownloadRowNow(it.id);

        try {
            downloadExecutor.execute(new Runnable() {
                @Override
                public void run() { runDownload(task, gen); }
            });
            toast(cached
                    ? "正在从本机缓存保存到手机，不会消耗流量"
                    : "已开始下载，再点一次按钮可取消");
        } catch (RejectedExecutionException e) {
            activeDownloads.remove(it.id, task);
            updateDownloadRowNow(it.id);
            toast("下载服务不可用，请重新打开应用后再试");
        }
    }

    /** 用户主动取消下载。 */
    private void cancelDownload(DownloadTask dt) {
        // remove(id, dt) succeeds only if dt is still the registered task, so a task that already
        // finished or was replaced gives no toast.
        if (dt == null) return;
        if (activeDownloads.remove(dt.itemId, dt)) {
            dt.cancel();
            updateDownloadRowNow(dt.itemId);
            toast("已取消下载");
        }
    }

    /** 登录失效、退出登录或 Activity 销毁时取消所有下载。 */
    private void cancelAllActiveDownloads() {
        // Cancels each task and empties the map; workers then find their entry gone and post no
        // outcome.
        for (DownloadTask dt : activeDownloads.values()) {
            if (dt != null) dt.cancel();
        }
        activeDownloads.clear();
    }

    /**
     * Cancel label, with the percent added once the task reports one.
     */
    private String downloadLabel(DownloadTask dt) {
        if (dt == null) return "下载";
        if (dt.percent >= 0) return "取消 " + dt.percent + "%";
        return "取消";
    }

    // ---- 本地缓存：已上传/已下载文件按 item id 保留在手机 ----

    /** 缓存文件名里的 item id 不可信，先清洗再拼路径。 */
    private String safeCacheKey(String itemId) {
        // Replaces every character outside letters, digits, underscore and hyphen, so "../a b"
        // becomes "___a_b" and cannot name a path outside cacheDir; an id that ends up empty maps
        // to a fixed key.
        String id = (itemId == null) ? "" : itemId.replaceAll("[^A-Za-z0-9_-]", "_");
        return id.isEmpty() ? "item" : id;
    }

    /** 某项资料的缓存文件。 */
    private File cacheFile(String itemId) {
        // One file per item id, named <key>.bin inside cacheDir; null when there is no folder or
        // id.
        if (cacheDir == null || itemId == null) return null;
        return new File(cacheDir, safeCacheKey(itemId) + ".bin");
    }

    /**
     * 判断本地缓存是否可用。
     *
     * 只凭大小判断，文件名只影响保存时使用的展示名。
     */
    private boolean isCacheValid(File f, ApiClient.Item it) {
        // Only the length is checked. With a known item size they must be equal, so 999 bytes for
        // a 1,000-byte item is rejected; with size 0 or unknown any non-empty file passes.
        if (f == null || !f.isFile()) return false;
        long len = f.length();
        if (len <= 0) return false;
        if (it != null && it.size > 0) {
            // 已知大小：必须完全相等。
            return len == it.size;
        }
        // 大小未知：非空即可。
        return true;
    }

    private void deleteCacheFile(String itemId) {
        // Removes the cached copy, if any, for a deleted or vanished item.
        File f = cacheFile(itemId);
        if (f != null) f.delete();
    }

    /** 启动时删除上次未完成留下的临时文件。 */
    private void cleanupStaleCacheTemps() {
        // Matches the temp names used by runDownload (dl-…part) and uploadFileWithCache (up-…tmp).
        if (cacheDir == null || !cacheDir.isDirectory()) return;
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith("dl-") || name.startsWith("up-")
                    || name.endsWith(".part") || name.endsWith(".tmp")) {
                f.delete();
            }
        }
    }

    /**
     * Lets download workers update a row on the main thread.
     */
    private void postDownloadRowUpdate(final String itemId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() { updateDownloadRowNow(itemId); }
        });
    }

    /** 更新单行下载按钮状态，避免为进度刷新整张列表。 */
    private void updateDownloadRowNow(String itemId) {
        // Updates only the button text of the row tagged with this id; items without a built row
        // are skipped, and buildRow reads the same map when it draws them.
        if (itemsContainer == null || itemId == null) return;
        DownloadTask dt = activeDownloads.get(itemId);
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View row = itemsContainer.getChildAt(i);
            if (row == null || !itemId.equals(row.getTag())) continue;
            TextView t = row.findViewById(R.id.row_download);
            if (t != null) t.setText(dt == null ? "下载" : downloadLabel(dt));
            return;
        }
    }

    /**
     * Maps done/total onto a slice of 0-100 as offset + done*span/total, clamped; offset 90, span
     * 10 and 512 of 1,024 bytes gives 95. A post happens only when the integer percent changes, so
     * 64 KiB chunks of a large file do not flood the main thread.
     */
    private void updateTaskPercent(DownloadTask dt, long done, long total,
                                   int offset, int span) {
        if (dt == null || total <= 0) return;
        if (done < 0) done = 0;
        if (done > total) done = total;
        int p = offset + (int) (done * span / total);
        if (p < 0) p = 0;
        if (p > 100) p = 100;
        if (p == dt.percent) return;
        dt.percent = p;
        postDownloadRowUpdate(dt.itemId);
    }

    /** 下载流程：可复用缓存时只写公共目录；否则先拉到缓存，再写公共目录。 */
    private void runDownload(final DownloadTask task, final int gen) {
        // Ends in one outcome: cancelled, ok or failed. A valid cache file is copied straight to
        // Downloads over 0-100%; otherwise the server copy goes to a .part file over 0-90%, is
        // written to Downloads over 90-100%, and is then renamed into the cache. Each outcome
        // removes the map entry only if this task still owns it, so a cancel or logout that
        // already removed it gets no toast.
        boolean ok = false;
        boolean cancelled = false;
        boolean useCache = false;
        String failMsg = null;
        int failStatus = 0;
        Uri savedUri = null;

        // A task cancelled while queued, or from an old session, never reaches the network.
        if (task.cancelled || gen != sessionGeneration || token.isEmpty()) {
            cancelled = true;
            ok = false;
        } else {
            // 仅当缓存通过大小校验时才跳过网络下载。
            useCache = task.fromCache && isCacheValid(task.cacheFile, task.item);
            File temp = null;
            try {
                if (gen != sessionGeneration || token.isEmpty()) {
                    // Carries 401 so the failure path ends the session.
                    throw new DownloadError("请先登录", 401);
                }
                if (useCache) {
                    task.percent = 0;
                    postDownloadRowUpdate(task.itemId);
                } else {
                    if (cacheDir == null) throw new DownloadError("本机存储不可用");
                    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                        throw new DownloadError("本机缓存不可用");
                    }
                    // .part 仅保存到 App 私有目录，不会出现在系统 Downloads 里。
                    temp = new File(cacheDir, "dl-" + safeCacheKey(task.itemId)
                            + "-" + System.nanoTime() + ".part");
                    downloadToTemp(task, temp);
                    // 下载本身占 0-90%，剩余 90-100% 为写入 Downloads 的阶段。
                    if (task.percent < 90) {
                        task.percent = 90;
                        postDownloadRowUpdate(task.itemId);
                    }
                }

                if (task.cancelled) {
                    cancelled = true;
                } else {
                    File sourceForPublic = useCache ? task.cacheFile : temp;
                    int writeOffset = useCache ? 0 : 90;
                    int writeSpan = useCache ? 100 : 10;
                    savedUri = saveToPublicDownloads(task, sourceForPublic, writeOffset, writeSpan);

                    if (task.cancelled) {
                        cancelled = true;
                    } else {
                        if (!useCache && sourceForPublic != null) {
                            // If the cache rename fails, the temp is deleted below and the public
                            // copy still counts as success.
                            if (commitCacheFile(temp, task.cacheFile)) {
                                temp = null;  // 缓存已转正，不再清理。
                            }
                        }
                        if (temp != null) temp.delete();
                        ok = true;
                    }
                }
            } catch (DownloadError e) {
                // Errors caused by a cancel, such as a disconnect breaking the read, are reported
                // as cancellation.
                if (task.cancelled || gen != sessionGeneration) {
                    cancelled = true;
                } else {
                    failMsg = e.getMessage();
                    failStatus = e.status;
                }
            } catch (IOException e) {
                if (task.cancelled || gen != sessionGeneration || Thread.currentThread().isInterrupted()) {
                    cancelled = true;
                } else {
                    failMsg = (e.getMessage() == null || e.getMessage().isEmpty())
                            ? "网络或存储错误" : e.getMessage();
                }
            } catch (SecurityException e) {
                if (task.cancelled || gen != sessionGeneration) {
                    cancelled = true;
                } else {
                    failMsg = "没有权限保存到手机的「下载」目录";
                }
            } finally {
                // Any failure or cancel removes the partial download file.
                if (!ok && temp != null) temp.delete();
            }
        }

        if (cancelled) {
            if (activeDownloads.remove(task.itemId, task)) {
                postDownloadRowUpdate(task.itemId);
            }
            return;
        }
        if (ok) {
            if (activeDownloads.remove(task.itemId, task)) {
                final Uri finalUri = savedUri;
                final boolean fromCacheFinal = useCache;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != sessionGeneration) return;
                        updateDownloadRowNow(task.itemId);
                        // An APK save opens the installer instead of a toast; before API 29 the
                        // URI comes from ApkProvider, after that from MediaStore.
                        if (isApkTask(task) && finalUri != null) {
                            openInstallerAfterDownload(finalUri);
                            return;
                        }
                        toast(fromCacheFinal
                                ? "已从本机缓存保存到手机「下载」目录，没有再消耗流量"
                                : "已保存到手机「下载」目录");
                    }
                });
            }
            return;
        }
        if (activeDownloads.remove(task.itemId, task)) {
            final String msg = (failMsg == null || failMsg.isEmpty()) ? "请稍后再试" : failMsg;
            final int status = failStatus;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gen != sessionGeneration) return;
                    updateDownloadRowNow(task.itemId);
                    if (status == 401) {
                        onSessionExpired("登录已过期，请重新登录");
                    } else {
                        toast("下载失败：" + msg + "，可点「下载」重试");
                    }
                }
            });
        }
    }

    /** 从服务器下载到私有临时文件，并校验大小。 */
    private void downloadToTemp(DownloadTask task, File target) throws IOException {
        // Sends an authenticated GET and publishes the connection on the task so cancel can
        // disconnect it. Status 401, 404 and any other non-2xx become DownloadError carrying that
        // status.
        String authToken = api.getToken();
        if (authToken == null || authToken.isEmpty()) {
            throw new DownloadError("请先登录", 401);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(api.downloadUrl(task.itemId)).openConnection();
            task.connection = conn;
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(180000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            // Identity encoding keeps the received byte count comparable with the stored size.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            if (code == 401) {
                throw new DownloadError("登录已过期，请重新登录", 401);
            }
            if (code == 404) {
                throw new DownloadError("云端文件不存在了", 404);
            }
            if (code < 200 || code >= 300) {
                throw new DownloadError("服务器返回错误（" + code + "）", code);
            }

            long contentLength = -1L;
            try {
                contentLength = conn.getContentLengthLong();
            } catch (Exception ignored) { }
            // Progress total prefers Content-Length, then the item size; with neither, no percent
            // is posted until the write phase.
            long total = contentLength > 0 ? contentLength : task.item.size;
            if (total <= 0) total = -1L;

            task.percent = 0;
            postDownloadRowUpdate(task.itemId);
            InputStream in = conn.getInputStream();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(target);
                byte[] buffer = new byte[64 * 1024];
                long received = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked before each buffer is written.
                    if (task.cancelled) throw new IOException("已取消");
                    out.write(buffer, 0, n);
                    received += n;
                    updateTaskPercent(task, received, total, 0, 90);
                }
                out.flush();
            } finally {
                if (out != null) {
                    try { out.close(); } catch (Exception ignored) { }
                }
                try { in.close(); } catch (Exception ignored) { }
            }

            // 已知大小时必须完全一致。
            if (task.item.size > 0) contentLength = task.item.size;
            if (contentLength > 0 && target.length() != contentLength) {
                throw new DownloadError("下载的文件不完整，请重试");
            }
        } finally {
            task.connection = null;
            if (conn != null) conn.disconnect();
        }
    }

    /** 将本地缓存写入手机「下载」目录。 */
    @SuppressWarnings("deprecation")
    private Uri saveToPublicDownloads(DownloadTask task, File source,
                                      int writePercentOffset, int writePercentSpan)
            throws IOException {
        // On API 29 and later writes through MediaStore; before that writes a .part file in the
        // public Downloads folder and renames it over any file of the same name. Progress uses the
        // source file's length. Any failure or cancel removes the partial file; only APK saves
        // return a URI.
        long expectedTotal = source.length();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return QDownloads.save(this, task, source, expectedTotal,
                    writePercentOffset, writePercentSpan);
        }
        File pubDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!pubDir.exists() && !pubDir.mkdirs()) {
            throw new IOException("无法访问手机的「下载」目录");
        }
        File tmp = new File(pubDir, task.fileName + ".part");
        File dst = new File(pubDir, task.fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            copyToStream(task, source, out, expectedTotal, writePercentOffset, writePercentSpan);
            out.flush();
        } catch (Throwable t) {
            if (out != null) try { out.close(); } catch (Exception ignored) { }
            tmp.delete();
            throw t;
        }
        try { out.close(); } catch (Exception ignored) { }
        if (task.cancelled) {
            tmp.delete();
            throw new IOException("已取消");
        }
        if (dst.exists()) //noinspection ResultOfMethodCallIgnored
            dst.delete();
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("无法保存到「下载」目录");
        }
        // Non-APK saves on older systems return null, since nothing opens them afterwards.
        return isApkTask(task) ? ApkProvider.uriFor(dst) : null;
    }

    /**
     * An APK when the item's kind says so or the saved name ends with .apk, in any case.
     */
    private static boolean isApkTask(DownloadTask task) {
        if (task == null || task.item == null) return false;
        if ("apk".equals(task.item.kind)) return true;
        return task.fileName != null
                && task.fileName.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    /** 已下载完成的 APK 尝试打开系统安装器。 */
    private void openInstallerAfterDownload(Uri uri) {
        // A null URI means there is nothing to hand the installer; the file is still saved.
        if (uri == null) {
            toast("已保存到手机「下载」目录");
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            // 未知来源安装权限需要用户先在系统设置授权，返回后继续安装。
            pendingInstallUri = uri;
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivity(settings);
                toast("下载完成，请允许「总部」安装应用，返回后自动打开安装器");
            } catch (Exception e) {
                pendingInstallUri = null;
                toast("已保存到「下载」目录，请到系统设置允许「总部」安装未知应用后再试");
            }
            return;
        }
        launchInstaller(uri);
    }

    /**
     * Opens ACTION_VIEW with the APK type and a read grant. Before API 29 it also grants read
     * access to each activity that can handle the intent; any failure falls back to a toast saying
     * the file was saved.
     */
    private void launchInstaller(Uri uri) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_MIME);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData so the read-grant flag covers it there as well.
            install.setClipData(ClipData.newRawUri("安装包", uri));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                for (ResolveInfo info : getPackageManager().queryIntentActivities(install, 0)) {
                    if (info == null || info.activityInfo == null) continue;
                    grantUriPermission(info.activityInfo.packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            startActivity(install);
            toast("下载完成，正在打开系统安装器");
        } catch (ActivityNotFoundException e) {
            toast("已保存到「下载」目录，但系统没有可用的安装器");
        } catch (Exception e) {
            toast("已保存到「下载」目录，但无法打开安装器："
                    + (e.getMessage() == null ? "未知错误" : e.getMessage()));
        }
    }

    /**
     * Copies source to out in 64 KiB chunks, checking cancel before each write and reporting
     * progress on the base/span slice. Only the input is closed here; the caller owns out.
     */
    private void copyToStream(DownloadTask task, File source, OutputStream out,
                              long expectedTotal, int basePercent, int spanPercent) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (task.cancelled) throw new IOException("已取消");
                out.write(buffer, 0, n);
                copied += n;
                updateTaskPercent(task, copied, expectedTotal, basePercent, spanPercent);
            }
        } finally {
            try { in.close(); } catch (Exception ignored) { }
        }
    }

    /** 将完整下载的 temp 文件改名为缓存文件；失败时由调用方删除 temp。 */
    private static boolean commitCacheFile(File temp, File dst) {
        // Replaces any existing cache file by delete then rename within cacheDir; returns false
        // instead of throwing.
        if (temp == null || dst == null) return false;
        try {
            if (dst.exists()) //noinspection ResultOfMethodCallIgnored
                dst.delete();
            return temp.renameTo(dst);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- 上传：从内容源发送数据，并写入本机缓存 ----

    /**
     * 边上传边写入本地缓存。
     *
     * 临时文件直到服务器返回成功才会改名为缓存文件。
     */
    private void uploadFileWithCache(InputStream source, FileMeta meta, Integer groupId,
                                     ApiClient.UploadListener listener)
            throws IOException, ApiClient.ApiException {
        // Wraps the source so every byte the upload reads is also written to up-<nanos>.tmp. After
        // a successful response the temp becomes the cache file for the returned id only if
        // caching never failed and its length equals the uploaded size. The finally block closes
        // the cache stream and deletes the temp unless it was renamed, so errors leave no file
        // behind.
        File tmp = null;
        OutputStream cacheOut = null;
        CachingInputStream cin = null;
        boolean committed = false;
        try {
            InputStream sendStream = source;
            // Without a cache folder the source is sent unwrapped and no cache is produced.
            if (cacheDir != null) {
                try {
                    if (!cacheDir.exists()) cacheDir.mkdirs();
                    tmp = new File(cacheDir, "up-" + System.nanoTime() + ".tmp");
                    cacheOut = new FileOutputStream(tmp);
                    cin = new CachingInputStream(source, cacheOut);
                    sendStream = cin;
                } catch (IOException ignored) {
                    // 本机缓存不可用时照常上传，只是这次不产生缓存。
                    if (cacheOut != null) {
                        try { cacheOut.close(); } catch (Exception ignored2) { }
                        cacheOut = null;
                    }
                    if (tmp != null) {
                        tmp.delete();
                        tmp = null;
                    }
                    cin = null;
                }
            }

            // The title passed is derived from the file name; the group is the one captured when
            // the file was queued.
            ApiClient.Item uploaded = api.upload(sendStream, meta.size,
                    OrderUtils.titleFromName(meta.name), meta.name, meta.mime,
                    groupId, "", "", listener);

            // 上传成功后提交缓存，后续下载可复用。
            if (cin != null) {
                // finish flushes and closes the cache stream before the length check, so
                // tmp.length() counts every written byte.
                cin.finish();
                if (!cin.failed() && uploaded != null && uploaded.id != null) {
                    File dst = cacheFile(uploaded.id);
                    // A server size of 0 falls back to the temp length itself, so only a non-empty
                    // temp is required.
                    long expected = uploaded.size > 0 ? uploaded.size : tmp.length();
                    if (dst != null && tmp.length() > 0 && tmp.length() == expected) {
                        if (dst.exists()) dst.delete();
                        committed = tmp.renameTo(dst);
                    }
                }
            }
        } finally {
            if (cin != null) {
                // finish does nothing on a second call, so this is a no-op after the success path.
                cin.finish();
            } else if (cacheOut != null) {
                try { cacheOut.close(); } catch (Exception ignored) { }
            }
            if (!committed && tmp != null) {
                tmp.delete();
            }
        }
    }

    /**
     * 将上传数据一边发送一边写入本机缓存。
     *
     * 写缓存失败不会中断上传。
     */
    private static final class CachingInputStream extends FilterInputStream {
        /**
         * Copies bytes as they pass: both read methods forward to the wrapped stream and write
         * what came back to cacheOut; FilterInputStream's read(byte[]) goes through the
         * three-argument read, so it is covered too. Once a write fails or the cache is closed,
         * reads still pass through but nothing more is cached, and failed() reports it.
         */
        private final OutputStream cacheOut;
        private volatile boolean cacheFailed = false;
        private boolean cacheClosed = false;

        CachingInputStream(InputStream delegate, OutputStream cacheOut) {
            super(delegate);
            this.cacheOut = cacheOut;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A single byte is cached only when the read did not hit end of stream.
            if (b >= 0) writeCache(new byte[] { (byte) b }, 0, 1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) writeCache(b, off, n);
            return n;
        }

        private void writeCache(byte[] b, int off, int n) {
            // After a failure or close, later reads skip the cache entirely.
            if (cacheFailed || cacheClosed) return;
            try {
                cacheOut.write(b, off, n);
            } catch (IOException e) {
                // 缓存写失败只影响缓存，不中断上传。
                cacheFailed = true;
                closeCache();
            }
        }

        /** 上传结束后刷新并关闭缓存输出流。 */
        void finish() {
            // Flush failure also marks the cache failed, so a truncated file is never committed.
            if (cacheClosed) return;
            if (!cacheFailed) {
                try { cacheOut.flush(); } catch (IOException ignored) { cacheFailed = true; }
            }
            closeCache();
        }

        boolean failed() {
            return cacheFailed;
        }

        /**
         * Idempotent close; errors from close are ignored because the flag already decides whether
         * the cache is used.
         */
        private void closeCache() {
            if (cacheClosed) return;
            cacheClosed = true;
            try { cacheOut.close(); } catch (IOException ignored) { }
        }
    }

    /** 下载错误携带 HTTP 状态码，401 会触发重新登录。 */
    private static class DownloadError extends IOException {
        /**
         * A status of 0 means no HTTP status; runDownload ends the session when it is 401.
         */
        final int status;
        DownloadError(String msg) { this(msg, 0); }
        DownloadError(String msg, int status) {
            super(msg);
            this.status = status;
        }
    }

    private static final class QDownloads {
        /**
         * Saves through MediaStore.Downloads, available from API 29. The entry is inserted with
         * IS_PENDING set, and the flag is cleared only after a full copy; any failure or cancel
         * deletes the entry.
         */
        static Uri save(MainActivity act, DownloadTask task, File source, long expectedTotal,
                        int basePercent, int spanPercent) throws IOException {
            ContentResolver resolver = act.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, task.fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, task.mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = null;
            try {
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            } catch (Exception ignored) { }
            if (uri == null) {
                throw new IOException("无法在「下载」目录创建文件");
            }
            OutputStream out = null;
            try {
                out = resolver.openOutputStream(uri);
                if (out == null) throw new IOException("无法写入「下载」目录");
                act.copyToStream(task, source, out, expectedTotal, basePercent, spanPercent);
                out.flush();
            } catch (Throwable t) {
                try { if (out != null) out.close(); } catch (Exception ignored) { }
                // A failed copy removes the half-written entry before rethrowing.
                try { resolver.delete(uri, null, null); } catch (Exception ignored) { }
                throw t;
            }
            try { out.close(); } catch (Exception ignored) { }
            try {
                // A cancel arriving during the copy is caught here, so the pending entry is
                // deleted instead of published.
                if (task.cancelled) {
                    throw new IOException("已取消");
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri;
            } catch (Throwable t) {
                try { resolver.delete(uri, null, null); } catch (Exception ignored) { }
                throw t;
            }
        }
    }

    /** 重建分组选择器按钮，selectedGroup[0] 保存当前选中的分组 ID。 */
    private void populateEditGroupChips(final LinearLayout container, final Integer[] selectedGroup) {
        // Redraws every chip on each click rather than toggling one; the one-element array is the
        // shared selection the save handler reads.
        container.removeAllViews();
        // 未分组。
        TextView none = makeChip("未分组", selectedGroup[0] == null);
        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGroup[0] = null;
                populateEditGroupChips(container, selectedGroup);
            }
        });
        container.addView(none);
        for (final ApiClient.Group g : groups) {
            // Unboxes only after the null check.
            boolean isSel = (selectedGroup[0] != null && selectedGroup[0] == g.id);
            TextView chip = makeChip(g.name, isSel);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedGroup[0] = g.id;
                    populateEditGroupChips(container, selectedGroup);
                }
            });
            container.addView(chip);
        }
    }

    // =====================================================================
    // 编辑项（标签/备注）
    // =====================================================================

    private void showEditDialog(final ApiClient.Item it) {
        // Prefills title, note, comma-joined tags and group from the item; save sends a patch that
        // sets all four fields at once. Save is disabled during the request; success closes the
        // dialog and refreshes, a 401 closes it and ends the session, and other errors re-enable
        // save.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null);
        final EditText editTitleInput = dialogView.findViewById(R.id.edit_title);
        final EditText noteInput = dialogView.findViewById(R.id.edit_note);
        final EditText tagsInput = dialogView.findViewById(R.id.edit_tags);
        final LinearLayout editGroupChips = dialogView.findViewById(R.id.edit_group_chips);
        TextView editDelete = dialogView.findViewById(R.id.edit_delete);
        TextView editCancel = dialogView.findViewById(R.id.edit_cancel);
        TextView editSave = dialogView.findViewById(R.id.edit_save);

        editTitleInput.setText(it.title == null ? "" : it.title);

        noteInput.setText(it.note != null ? it.note : "");
        // 多个标签用逗号和空格分隔显示。
        StringBuilder btag = new StringBuilder();
        if (it.tags != null) {
            for (String t : it.tags) {
                if (btag.length() > 0) btag.append(", ");
                btag.append(t);
            }
        }
        tagsInput.setText(btag.toString());

        final Integer[] editSelectedGroup = new Integer[] { it.groupId };
        populateEditGroupChips(editGroupChips, editSelectedGroup);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        editCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss(); }
        });

        // 删除入口在编辑弹窗内。
        editDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteItem(it, dialog);
            }
        });

        editSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newTitle = editTitleInput.getText().toString().trim();
                // An empty title keeps the dialog open with a field error; no request is sent.
                if (newTitle.isEmpty()) {
                    editTitleInput.setError("标题不能为空");
                    editTitleInput.requestFocus();
                    return;
                }
                // 标题、备注、标签和分组一并提交。
                final ApiClient.ItemPatch patch = new ApiClient.ItemPatch();
                patch.setTitle = true;
                patch.title = newTitle;
                patch.setNote = true;
                patch.note = noteInput.getText().toString().trim();
                patch.setTags = true;
                // Tags are parsed back out of the comma-separated text.
                patch.tags = OrderUtils.parseTags(tagsInput.getText().toString());
                patch.setGroup = true;
                // A null selection moves the item to ungrouped.
                patch.groupId = editSelectedGroup[0];

                final int gen = sessionGeneration;
                editSave.setEnabled(false);
                editSave.setAlpha(0.6f);
                io.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            api.updateItem(it.id, patch);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply for an old session or after logout leaves the dialog
                                    // alone.
                                    if (gen != sessionGeneration || token.isEmpty()) return;
                                    dialog.dismiss();
                                    toast("已保存");
                                    refreshAll(false);
                                }
                            });
                        } catch (ApiClient.ApiException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (gen != sessionGeneration) return;
                                    if (e.status == 401) {
                                        dialog.dismiss();
                                        onSessionExpired("登录已过期，请重新登录");
                                        return;
                                    }
                                    editSave.setEnabled(true);
                                    editSave.setAlpha(1.0f);
                                    toast("保存失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()));
                                }
                            });
                        } catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (gen != sessionGeneration) return;
                                    editSave.setEnabled(true);
                                    editSave.setAlpha(1.0f);
                                    toast("保存失败：网络连接失败，请检查网络后重试");
                                }
                            });
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void confirmDeleteItem(final ApiClient.Item it, final AlertDialog parent) {
        // Shows at most 36 title characters plus an ellipsis, so a 40-character title is cut to
        // 36.
        String title = (it.title == null) ? "" : it.title;
        String shown = title.length() > 36 ? (title.substring(0, 36) + "…") : title;
        new AlertDialog.Builder(this)
                .setTitle("删除这个项目？")
                .setMessage("「" + shown + "」\n删除后云端原文件也会被移除，无法恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes the edit dialog before the delete request starts.
                        if (parent != null) parent.dismiss();
                        deleteItem(it);
                    }
                })
                .show();
    }

    private void deleteItem(final ApiClient.Item it) {
        // Success and a 404 both cancel any download for the item and delete its cache file before
        // refreshing.
        final int gen = sessionGeneration;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    api.deleteItem(it.id);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            // 删除后取消对应下载并删除本地缓存，避免残留孤立文件。
                            DownloadTask dt = activeDownloads.remove(it.id);
                            if (dt != null) dt.cancel();
                            deleteCacheFile(it.id);
                            toast("已删除");
                            refreshAll(false);
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            if (e.status == 401) {
                                onSessionExpired("登录已过期，请重新登录");
                                return;
                            }
                            if (e.status == 404) {
                                // 目标已不在服务器时取消对应下载并刷新列表。
                                DownloadTask dt = activeDownloads.remove(it.id);
                                if (dt != null) dt.cancel();
                                deleteCacheFile(it.id);
                                toast("项目已不存在，列表已刷新");
                                refreshAll(false);
                            } else {
                                toast("删除失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()));
                            }
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("删除失败：网络连接失败，请检查网络后重试");
                        }
                    });
                }
            }
        });
    }

    // =====================================================================
    // 分组管理
    // =====================================================================

    private void showCreateGroupDialog() {
        // The shared input dialog rejects empty names, so createGroup always receives trimmed,
        // non-empty text.
        showTextInputDialog("新建分组", "", "例如：旅行、工作资料", "创建", new TextDialogListener() {
            @Override
            public void onConfirm(String name) { createGroup(name); }
        });
    }

    private void createGroup(final String name) {
        // On success only a toast is shown and the list refreshed; the new group comes back with
        // the refresh.
        final int gen = sessionGeneration;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    api.createGroup(name);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("已创建分组「" + name + "」");
                            refreshAll(false);
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            if (e.status == 401) {
                                onSessionExpired("登录已过期，请重新登录");
                                return;
                            }
                            toast("创建分组失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()));
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("创建分组失败：网络连接失败，请检查网络后重试");
                        }
                    });
                }
            }
        });
    }

    private void showGroupManager() {
        // Labels show each group's server-side itemCount when positive; the clicked index is
        // checked against the current size since groups may be replaced while the dialog is open.
        if (groups.isEmpty()) {
            toast("还没有分组，可以先新建一个");
            return;
        }
        final String[] labels = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            ApiClient.Group g = groups.get(i);
            labels[i] = g.name + (g.itemCount > 0 ? "（" + g.itemCount + " 项）" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle("管理分组")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < groups.size()) {
                            showGroupActions(groups.get(which));
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showGroupActions(final ApiClient.Group g) {
        // Index 0 renames; any other index deletes.
        new AlertDialog.Builder(this)
                .setTitle(g.name)
                .setItems(new String[] { "重命名", "删除分组" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showTextInputDialog("重命名分组", g.name, "分组名称", "保存", new TextDialogListener() {
                                @Override
                                public void onConfirm(String name) { renameGroup(g.id, name); }
                            });
                        } else {
                            confirmDeleteGroup(g);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void renameGroup(final int groupId, final String name) {
        // The rename shows up after the refresh, which rebuilds the chips.
        final int gen = sessionGeneration;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    api.renameGroup(groupId, name);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("已重命名为「" + name + "」");
                            refreshAll(false);
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            if (e.status == 401) {
                                onSessionExpired("登录已过期，请重新登录");
                                return;
                            }
                            toast("重命名失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()));
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("重命名失败：网络连接失败，请检查网络后重试");
                        }
                    });
                }
            }
        });
    }

    private void confirmDeleteGroup(final ApiClient.Group g) {
        // Confirmation only; deleteGroup makes the request.
        new AlertDialog.Builder(this)
                .setTitle("删除分组「" + g.name + "」？")
                .setMessage("分组里的内容不会被删除，会移到「未分组」。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { deleteGroup(g); }
                })
                .show();
    }

    private void deleteGroup(final ApiClient.Group g) {
        final int gen = sessionGeneration;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    api.deleteGroup(g.id);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("分组已删除，里面的内容已移到未分组");
                            // Clears the selection when the deleted group is shown;
                            // applyDataChange would also fall back to all once the refreshed
                            // groups lack it.
                            if (currentGroupId != null && currentGroupId == g.id) {
                                currentGroupId = null;
                            }
                            refreshAll(false);
                        }
                    });
                } catch (ApiClient.ApiException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            if (e.status == 401) {
                                onSessionExpired("登录已过期，请重新登录");
                                return;
                            }
                            // A group already gone on the server counts as deleted, so the list is
                            // just refreshed.
                            if (e.status == 404) {
                                // 分组已不存在时直接刷新列表。
                                refreshAll(false);
                                return;
                            }
                            toast("删除分组失败：" + (e.getMessage() == null ? "请稍后再试" : e.getMessage()));
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != sessionGeneration || token.isEmpty()) return;
                            toast("删除分组失败：网络连接失败，请检查网络后重试");
                        }
                    });
                }
            }
        });
    }

    // =====================================================================
    // 通用输入弹窗
    // =====================================================================

    private interface TextDialogListener {
        /**
         * Receives the trimmed, non-empty text from showTextInputDialog.
         */
        void onConfirm(String text);
    }

    /**
     * The positive button's listener is replaced in onShow so an empty entry keeps the dialog
     * open, since AlertDialog's own handler dismisses on any button click. Input is single-line,
     * capped at 60 characters and trimmed, with the cursor placed at the end.
     */
    private void showTextInputDialog(String title, String initial, String hint,
                                     String confirmText, final TextDialogListener listener) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setText(initial == null ? "" : initial);
        input.setSelection(input.getText().length());
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });

        FrameLayout box = new FrameLayout(this);
        int pad = dp(20);
        box.setPadding(pad, dp(8), pad, 0);
        box.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(box)
                .setPositiveButton(confirmText, null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = input.getText().toString().trim();
                        if (text.isEmpty()) {
                            // 空输入不提交。
                            input.setError("名称不能为空");
                            input.requestFocus();
                            return;
                        }
                        listener.onConfirm(text);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
        // Asks for the soft keyboard to show with the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        input.requestFocus();
    }

    // =====================================================================
    // 工具
    // =====================================================================

    private void toast(String msg) {
        // Every message here uses the long duration.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private int dp(int v) {
        // Converts dp to pixels, rounded; 14 dp at density 2.75 is 38.5, which rounds to 39.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    private String ellipsize(String s, int max) {
        // Keeps the first max characters and appends an ellipsis; a 30-character name with max 26
        // shows 26 characters plus the ellipsis.
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + "…";
    }
}
