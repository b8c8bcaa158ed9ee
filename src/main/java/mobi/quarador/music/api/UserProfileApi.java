/*
 * Manages user-profile calls around the current session. Construction loads the saved server token
 * and last login type into SessionManager and reads the old account and converted package name
 * from default shared preferences. Callers that need a session are queued in a synchronized list
 * and a silent login is started. notifyCallbacks later drains the queue and delivers its argument
 * to each queued callback through onFailure. updateUserProfile sends the update through
 * ApiManager, stores the new display name and portrait locally, and syncs the profile through the
 * provider of the last login.
 */
package mobi.quarador.music.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import quarador.android.a637.R;

import io.swagger.client.member.model.MembershipUpdatedUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.BooleanCallbackAdapter;
import mobi.quarador.music.standard.util.BooleanCallbackAdapter2;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.account.AccountUploadHelper;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * User profile related API
 */

public final class UserProfileApi extends ApiBase {
    /**
     * Callbacks waiting for the silent login; iteration and clearing also lock the list itself,
     * which the synchronized wrapper alone does not cover.
     */
    final List<ApiCallback> callbacks = Collections.synchronizedList(new ArrayList<ApiCallback>());

    String oldAccount;
    String convertedPackageName;

    UserProfileApi() {
        SessionManager.INSTANCE.loadTokenFromPref();
        SessionManager.INSTANCE.loadLastLoginType();
        // Both values are empty strings when the keys were never saved.
        oldAccount = PreferenceManager.getDefaultSharedPreferences(SysApplication.getAppContext()).getString("Pref_Old_Account", "");
        convertedPackageName = PreferenceManager.getDefaultSharedPreferences(SysApplication.getAppContext()).getString("Pref_Converted_Package_Name", "");

    }

    final void enqueueCallback(ApiCallback callback) {
        // With no network the callback fails at once with a null error, is not queued, and no
        // silent login starts.
        if (!SysApplication.getInstance().isNetworkConnected()) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        if (callback != null && callbacks != null) {
            // Locking the list makes the add atomic with respect to the loop-and-clear in
            // notifyCallbacks.
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }

        // doSilentLogin is called once for every enqueue that reaches here, including when
        // callback is null.
        SessionManager.INSTANCE.doSilentLogin();
    }

    /**
     * Each queued callback receives data through onFailure, never onSuccess, and then the queue is
     * emptied. Callbacks added later wait for the next notify.
     */
    final void notifyCallbacks(Object data) {
        if (callbacks != null) {
            synchronized (callbacks) {
                for (ApiCallback callback : callbacks) {
                    callback.onFailure(data);
                }
                callbacks.clear();
            }
        }
    }

    @Override
    protected final void onResponseReceived() {
    }

    /**
     * send request to update member information
     *
     * @param user user to be updated
     */
    public final void updateUserProfile(final MembershipUpdatedUser user) {
        ApiManager.getInstance().updateUser(user, new ApiCallback() {
            @Override
            public final void onSuccess(Object data) {
                String nickName = user.getDisplayName();
                String myIcon = user.getPortraitUrl();
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(SysApplication.getInstance()).edit();

                // An empty or null value leaves the stored name or icon unchanged.
                if (!TextUtils.isEmpty(nickName))
                    prefs.putString("myNickName", nickName);
                if (!TextUtils.isEmpty(myIcon))
                    prefs.putString("myIcon", myIcon);
                // commit writes synchronously, so both values are stored before the provider sync
                // below starts.
                prefs.commit();

                // Shared result handler for both sync paths: true runs the pending login-success
                // action, and false shows the Oops toast.
                Function1<Boolean, Unit> doResult = new Function1<Boolean, Unit>() {
                    @Override
                    public final Unit invoke(Boolean b) {
                        if(b){
                            SysApplication.getInstance().runPendingLoginSuccess();
                        }else{
                            ToastUtil.makeToastFromResource(SysApplication.getInstance().getApplicationContext(), R.string.Oops, Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                };
                // sync the profile through the account type used for the last login
                switch (SessionManager.lastLoginType) {
                    case TYPE_PHONE:
                        SessionManager.getSessionAccountKit().syncUserProfile(new BooleanCallbackAdapter(doResult));
                        break;
                    case TYPE_SMS:
                        SessionManager.getSessionSms().syncUserProfile(new BooleanCallbackAdapter2(doResult));
                        break;
                    // Other login types skip the sync, so doResult never runs and neither the
                    // login-success action nor the toast follows.
                    default:
                        break;
                }
                // Posted right after the sync is started, without waiting for its result, whatever
                // the login type.
                EventBus.getDefault().post(new AccountUploadHelper());


            }

            @Override
            public final void onFailure(Object error) {
                ToastUtil.makeToastFromResource(SysApplication.getInstance().getApplicationContext(), R.string.Oops, Toast.LENGTH_SHORT).show();
                // Failure posts the same event, so listeners hear of every attempt, successful or
                // not.
                EventBus.getDefault().post(new AccountUploadHelper());
            }
        });
    }

    static String getCurrentToken() {
        return SessionManager.INSTANCE.getServerToken().token;
    }

    @Override
    protected final void requestWithCallbacks(ResultCallback successCallback, ResultCallback failureCallback) {
        // Both result callbacks are wrapped into one queued ApiCallback. Because notifyCallbacks
        // reaches it only through onFailure, failureCallback receives that data.
        enqueueCallback(new ApiCallback() {
            @Override
            public final void onSuccess(Object data) {
                // Either callback may be null, and its outcome is then ignored.
                if (successCallback != null) {
                    successCallback.onCallBack(data);
                }
            }

            @Override
            public final void onFailure(Object error) {
                if (failureCallback != null) {
                    failureCallback.onCallBack(error);
                }
            }
        });
    }
}
