package mykj.cytxipc.com;

import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;

/**
 * The app as it starts after a user pointed its server address (the More tab's hidden row) at the
 * cloud stand-in: the setting is in place before LuBasicApplication.onCreate starts the SDK.
 */
public class TestApplication extends LuBasicApplication {
    @Override
    public void onCreate() {
        LuDefaultSetting.setServerAddress(this, "127.0.0.1:" + AppTestSupport.cloud().getRelayPort());
        super.onCreate();
    }
}
