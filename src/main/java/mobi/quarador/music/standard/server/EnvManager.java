/*
 * Picks the active ServerConfig once and hands it out through static getters, and can wipe local
 * settings and restart the app. getEnv creates the config lazily via initialize and keeps it in
 * current for the rest of the process, so a changed debug choice only takes effect after a
 * restart. reset clears forum config and default preferences, detaches PubNub when it is in use,
 * and ends the process through restartApp.
 */
package mobi.quarador.music.standard.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pubnub.api.PubNub;

import mobi.quarador.music.articon.RealTimeMessageUtil;
import mobi.quarador.music.articon.UnsubAllCallback;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.FileUtil;

public final class EnvManager {
    private static ServerConfig current = null;

    public static synchronized void initialize() {
        ServerConfig s;
        // As written, the switch value is the literal release_env, so the ProductionServer case is
        // the one taken.
        switch ("release_env") {
            case "release_env": {
                s = new ProductionServer();
                break;
            }
            case "release_india_env": {
                s = new IndiaServer();
                break;
            }
            case "debug_env": {
                // In the debug branch the choice is read from the DebugEnv file. An empty value
                // becomes Production and is written back, so the next start reads the same choice.
                String env = FileUtil.loadStringFromFile("DebugEnv");
                if (TextUtils.isEmpty(env)) {
                    env = "Production";
                    FileUtil.saveStringToFile("DebugEnv", "Production");
                }
                if ("release_india_env".equals("release_env")) {
                    env = "India";
                }

                switch (env) {
                    case "Bugfix": {
                        s = new BugfixServer();
                        break;
                    }
                    case "Demo": {
                        s = new DemoServer();
                        break;
                    }
                    case "Production": {
                        s = new ProductionServer();
                        break;
                    }
                    case "Staging": {
                        s = new StageServer();
                        break;
                    }
                    case "India": {
                        s = new IndiaServer();
                        break;
                    }
                    case "Development":
                    // Development and any unrecognised saved name both fall through to DevServer.
                    default: {
                        s = new DevServer();
                        break;
                    }
                }
                // environmentName is set only in this debug branch, so it stays null in the other
                // cases.
                environmentName = env;
                break;
            }
            default: {
                s = new ProductionServer();
                break;
            }
        }
        current = s;
        new StringBuilder("createEnv - env: ").append(current);
    }

    public static void reset() {
        ForumConfigManager.reset();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance()).edit();
        editor.clear();
        // commit writes synchronously, so the cleared preferences are stored before the process is
        // ended later.
        editor.commit();

        // Each early return below hands this callback to invokeFinish, and the last path passes it
        // to UnsubAllCallback.
        RealTimeMessageUtil.FinishCallback finish = () -> restartApp();
        String token = MainActivity.getFcmToken();
        if (RemoteConfigHolder.config.notification.isPubnub == 0) {
            RealTimeMessageUtil.invokeFinish(finish);
            return;
        }

        PubNub pubNub = RealTimeMessageUtil.getPubNub();
        if (pubNub == null) {
            RealTimeMessageUtil.invokeFinish(finish);
            return;
        }

        // Subscriptions are dropped before the token check, so an empty token still leaves the
        // client unsubscribed.
        pubNub.unsubscribeAll();

        if (TextUtils.isEmpty(token)) {
            RealTimeMessageUtil.invokeFinish(finish);
            return;
        }

        // Remove all push channels registered for this device token
        com.pubnub.api.endpoints.push.ListPushProvisions removeAllPush = pubNub.auditPushChannelProvisions();
        removeAllPush.deviceId(token);
        removeAllPush.pushType(com.pubnub.api.enums.PNPushType.GCM);
        removeAllPush.async(new UnsubAllCallback(pubNub, token, finish));

    }

    private static void restartApp() {
        MainActivity.getInstance().finish();
        System.exit(0);
    }

    public static ServerConfig getEnv() {
        // Lazy init on first use; every static getter below goes through here.
        if (current == null) {
            initialize();
        }

        return current;
    }

    public static String environmentName;

    public static String getWebUrl() {
        return getEnv().getWebUrl();
    }

    public static String getApiUrl() {
        return getEnv().getApiUrl();
    }

    public static String getShortCode() {
        return getEnv().getShortCode();
    }

    public static String getArtistsChannel() {
        return getEnv().getArtistsChannel();
    }

}
