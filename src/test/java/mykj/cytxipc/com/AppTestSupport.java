package mykj.cytxipc.com;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.View.LuCustomTextEditView;
import mykj.cytxipc.com.View.LuDialog;
import standin.cloud.CloudStandIn;

/**
 * The cloud stand-in runs in-process (HTTP on 8090, the relay on a free port; TestApplication points
 * the app at it) and each test starts with the permissions a user grants.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    public static final String LOCAL_PASSWORD = "secret77";
    protected static CloudStandIn cloud;
    protected Application app;

    /** The stand-in of this test JVM, started on first use (TestApplication needs it first). */
    public static CloudStandIn cloud() {
        if (cloud == null) {
            try {
                cloud = CloudStandIn.start(8090, 0, new File("stubs/cameras.csv"));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return cloud;
    }

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        // LuFileManager fixed its folders in the JVM's first test: every test keeps that storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(LuFileManager.IMAGE_FILE_PATH).getParentFile().getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** LuDialog is one dialog for the whole app: none is carried into the next test. */
    @After
    public void closeDialog() {
        LuDialog.getInstance().close();
        idle(0);
    }

    /** Waits for that toast. */
    public static void waitToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    public void waitToast(int id) {
        waitToast(app.getString(id));
    }

    /** Runs the main looper (its clock kept with real time) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intent of the screen the app starts next (waited for), not brought up. */
    public Intent startedIntent(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", () -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** That screen, brought up with the intent it was started with. */
    public <T extends Activity> T startedActivity(Class<T> cls) {
        return start(cls, startedIntent(cls));
    }

    /** Runs the main looper for that long on its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A user who changed the built-in password logs in locally: the app's own login screen. */
    public void localLogin() {
        LuDataCenter.getInstance().modifyLocalPassword(LOCAL_PASSWORD);
        mykj.cytxipc.com.Activity.Login.LuLocalLoginActivity login =
                start(mykj.cytxipc.com.Activity.Login.LuLocalLoginActivity.class, new Intent());
        type(login, R.id.account_editview, "X12345");
        type(login, R.id.pwd_editview, LOCAL_PASSWORD);
        click(login, R.id.login_button);
        waitUntil("local login", () -> LuDataCenter.getInstance().isLoadedDevice, 10000);
    }

    /** Logs in on LuLoginActivity's cloud form, which this build forwards past (its setupSubviews is not called). */
    public void cloudLogin(mykj.cytxipc.com.Activity.Login.LuLoginActivity login, String account, String pwd) {
        login.setupSubviews();
        type(login, R.id.account_editview, account);
        type(login, R.id.pwd_editview, pwd);
        ShadowToast.reset();
        click(login, R.id.login_button);
        waitToast(R.string.login_account_succeed);
        assertTrue(LuDataCenter.getInstance().isLogined());
    }

    /** A tap on that view, which its layout wires to the screen through android:onClick. */
    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof LuCustomTextEditView) ((LuCustomTextEditView) v).setText(text);
        else ((EditText) v).setText(text);
    }
}
