package site.meltato.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static site.meltato.vault.Vault.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private static boolean inLibrary(MainActivity a) {
        return a.findViewById(R.id.items_container) != null;
    }

    @Test
    public void registerLandsInTheLibraryAndTheTokenIsSaved() {
        MainActivity a = open(null);
        click(a.findViewById(R.id.btn_switch));
        assertEquals("注册并开始使用", text(a, R.id.btn_submit));
        submit(a, newName(), "secret1");
        waitFor(() -> inLibrary(a));
        waitFor(() -> "还没有收藏".equals(text(a, R.id.empty_title)));
        assertNotNull(RuntimeEnvironment.getApplication()
                .getSharedPreferences("shicun_session", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void loginWithTheRightPasswordOpensTheLibrary() throws Exception {
        String user = registered();
        MainActivity a = open(null);
        submit(a, user, "secret1");
        waitFor(() -> inLibrary(a));
    }

    @Test
    public void badInputAndWrongPasswordShowTheirMessages() throws Exception {
        String user = registered();
        MainActivity a = open(null);
        submit(a, "  ", "secret1");
        assertEquals("请输入用户名", text(a, R.id.login_error));
        submit(a, user, "12345");
        assertEquals("密码至少需要 6 位", text(a, R.id.login_error));
        submit(a, user, "wrong-password");
        waitFor(() -> "用户名或密码不正确".equals(text(a, R.id.login_error)));
        assertEquals("登录", text(a, R.id.btn_submit));
    }

    @Test
    public void registeringATakenNameIsRefused() throws Exception {
        String user = registered();
        MainActivity a = open(null);
        click(a.findViewById(R.id.btn_switch));
        submit(a, user, "secret2");
        waitFor(() -> !text(a, R.id.login_error).isEmpty());
        assertEquals("这个用户名已经被注册了", text(a, R.id.login_error));
    }

    @Test
    public void unreachableServerReportsANetworkFailure() throws Exception {
        MainActivity a = open(null);
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int closedPort = s.getLocalPort();
        s.close();
        useApi(a, new ApiClient("http://127.0.0.1:" + closedPort + "/api"));
        submit(a, newName(), "secret1");
        waitFor(() -> "网络连接失败，请检查网络后重试".equals(text(a, R.id.login_error)));
    }

    @Test
    public void logoutRevokesTheOldToken() throws Exception {
        ApiClient c = account();
        MainActivity a = open(c.getToken());
        menu(a, "退出登录");
        positive();
        assertNotNull(a.findViewById(R.id.btn_submit));
        assertNull(RuntimeEnvironment.getApplication()
                .getSharedPreferences("shicun_session", Context.MODE_PRIVATE).getString("token", null));
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                c.listGroups();
            } catch (ApiClient.ApiException e) {
                assertEquals(401, e.status);
                return;
            }
            if (System.currentTimeMillis() > end) fail("old token still works");
            Thread.sleep(20);
        }
    }

    @Test
    public void a401DuringRefreshReturnsToLogin() throws Exception {
        ApiClient c = account();
        MainActivity a = open(c.getToken());
        c.logout();
        menu(a, "刷新列表");
        waitFor(() -> a.findViewById(R.id.login_error) != null);
        assertEquals("登录已过期，请重新登录", text(a, R.id.login_error));
    }
}
