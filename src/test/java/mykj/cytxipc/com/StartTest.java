package mykj.cytxipc.com;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import mykj.cytxipc.com.Activity.Login.LuLocalLoginActivity;
import mykj.cytxipc.com.Activity.Login.LuLoginActivity;
import mykj.cytxipc.com.Activity.SplashActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuDataCenter;

public class StartTest extends AppTestSupport {
    @Test
    public void splashOpensTabsWhichSendToLogin() {
        start(SplashActivity.class, new Intent());
        TabbarMainActivity main = startedActivity(TabbarMainActivity.class);
        startedActivity(LuLoginActivity.class);
        startedActivity(LuLocalLoginActivity.class);
        localLogin();
        assertTrue(LuDataCenter.getInstance().isLoadedDevice);
    }
}
