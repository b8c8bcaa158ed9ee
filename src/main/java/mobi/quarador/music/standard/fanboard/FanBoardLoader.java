/*
 * Builds the fan board list from two EscapeXApi queries and passes it to the callback given at
 * construction. load runs on the calling thread. The board for the current environment name and
 * forum comes first, parsed from a JSON array. The signed-in user's own entry is appended last,
 * using the app's stored icon and nickname. complete is still reached when both queries return
 * empty text or fail to parse, in which case the list is empty.
 */
package mobi.quarador.music.standard.fanboard;

import android.text.TextUtils;

import java.util.ArrayList;

import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.server.EnvManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FanBoardLoader {
    private Callback callback;

    public FanBoardLoader(Callback callback) {
        this.callback = callback;
    }

    public final void load() {
        ArrayList<FanBoardEntry> list = new ArrayList<>();
        String fanBoard = EscapeXApi.queryFanboardList(EnvManager.getEnv().getEnvName(), SysApplication.forumId);
        if (!TextUtils.isEmpty(fanBoard)) {
            try {
                JSONArray fanboardArray = new JSONObject(fanBoard).getJSONArray("fanboard");
                // A JSONException midway stops the loop, so entries parsed before the bad element
                // stay in the list. Missing fields default to "new user", rank 99 and an empty
                // icon string.
                for (int i = 0, size = fanboardArray.length(); i < size; i++) {
                    JSONObject obj = fanboardArray.getJSONObject(i);
                    FanBoardEntry entry = new FanBoardEntry();
                    entry.nickName = obj.optString("nick_name", "new user");
                    entry.rank = obj.optInt("rank", 99);
                    entry.userIcon = obj.optString("user_icon");
                    list.add(entry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String myFanBoard = EscapeXApi.queryFanboard();
        if (!TextUtils.isEmpty(myFanBoard)) {
            try {
                FanBoardEntry entry = new FanBoardEntry();
                entry.rank = new JSONObject(myFanBoard).getJSONObject("userBoard").optInt("rank", 99);
                entry.userIcon = SysApplication.getInstance().getMyIcon();
                entry.nickName = SysApplication.getInstance().getMyNickName();
                list.add(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callback.complete(list);
    }

    public interface Callback {
        void complete(ArrayList<FanBoardEntry> fanBoardEntries);
    }
}
