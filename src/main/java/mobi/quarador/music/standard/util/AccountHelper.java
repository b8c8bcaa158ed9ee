/*
 * Resolves an identifier for the current user and triggers profile and credit reloads through
 * ApiManager. getUserAccount caches the identifier in the account field. It falls back first to a
 * value saved in default shared preferences, then to the first Google account, then to the device
 * UUID. A non-empty member account name from ApiManager overrides it on every call. The static
 * credit methods all end in fetchCredit, which needs instance and its context set beforehand and
 * pushes the returned credit into the application's credit view model.
 */
package mobi.quarador.music.standard.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import io.swagger.client.billing.model.BillingGetUserCreditResponse;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.escapexAPI.callback.BoostListener;
import mobi.quarador.music.standard.application.SysApplication;

public final class AccountHelper {
  /**
   * Cached identifier, empty until the first getUserAccount call, and overwritten in memory
   * whenever ApiManager reports a member account.
   */
  private String account;

  public static AccountHelper instance;

  public static AccountHelper getInstance() {
    return instance;
  }

  public Context context;

  /**
   * Returns the name of the first "com.google" account when the permission check passes. It
   * returns an empty string, never null, when there is none or a SecurityException is thrown, so
   * callers test with isEmpty.
   */
  private String getGoogleAccount() {
    String userAccount = "";
    try {
      boolean hasPermission = PermissionHelper.hasPermissions(context, new String[] {});
      if (hasPermission) {
        Account gmailAccounts[] = AccountManager.get(context).getAccountsByType("com.google");
        if (gmailAccounts.length > 0) {
          userAccount = gmailAccounts[0].name;
        }
      }
    } catch (SecurityException ex) {
      Log.e("HelperUtil", "getGoogleAccount - SecurityException - ex: " + ex);
    }
    return userAccount;
  }

  /**
   * A saved preference value always wins; derivation and saving happen only when it is empty.
   * commit writes synchronously, so later launches read the same id. If both the Google account
   * and the UUID are empty, nothing is saved and the next call tries again.
   */
  private String resolveAccount() {
    String userAccount = PreferenceManager.getDefaultSharedPreferences(context).getString(
        "userAccount", "");

    if (TextUtils.isEmpty(userAccount)) {
      //generate and save
      userAccount = getGoogleAccount();
      if (TextUtils.isEmpty(userAccount)) {
        userAccount = SysApplication.getInstance().getDeviceUuid();
      }
      if (!TextUtils.isEmpty(userAccount)) {
        //save to field first
        account = userAccount;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userAccount", userAccount).commit();
      }
    }

    return userAccount;
  }

  /**
   * 先从ApiManager里面拿userAccount，如果可以取到，就更新本地account, 否则就取本地account.
   * 本地account通过resolveAccount从Google帐号或设备id生成
   */
  public final String getUserAccount() {
    if (TextUtils.isEmpty(account)) {
      account = resolveAccount();
    }
    // The member account replaces the field but is not written to preferences, so the saved local
    // id survives a logout.
    String memberAccount = ApiManager.getInstance().getAccountName();
    if (!TextUtils.isEmpty(memberAccount)) {
      account = memberAccount;
    }
    new StringBuilder("getUserAccount - memberAccount: ").append(memberAccount)
        .append(", userAccount: ")
        .append(account);
    return account;
  }

  public static void refreshCredit() {
    fetchCredit(null);
  }

  public static void fetchCredit(final BoostListener listener) {
    AccountHelper ah = AccountHelper.getInstance();
    // When no account is known or the user is not logged in, no request is sent and the listener
    // gets no callback at all.
    if (!TextUtils.isEmpty(ah.getUserAccount()) && SysApplication.isLogin) {
      ApiManager.getInstance().queryUserCredit(new ApiCallback() {
        @Override
        public void onSuccess(Object object) {
          // Any response of another type counts as a failure for the listener.
          if (object instanceof BillingGetUserCreditResponse) {
            BillingGetUserCreditResponse resp = (BillingGetUserCreditResponse) object;
            Long currentCredit = resp.getData().getUserCredit();
            new StringBuilder(1).append("getCredit: ").append(currentCredit);

            SysApplication.getInstance().creditViewModel.setHearts(currentCredit.doubleValue());

            if (listener != null) {
              listener.onSuccess();
            }
          } else {
            if (listener != null) {
              listener.onFailure();
            }
          }
        }

        @Override
        public void onFailure(Object object) {
          if (listener != null) {
            listener.onFailure();
          }
        }
      });
    }
  }

  /**
   * Reloads the user profile, then the user credit.
   */
  public static void resetCredit() {
    ApiManager.getInstance().getUserProfile(null);
    fetchCredit(null);
  }

  public static void refreshCreditWith(ApiCallback apiCallback) {
    // apiCallback only hears about the profile request; the credit fetch runs without a listener
    // and is not ordered after the profile result.
    ApiManager.getInstance().getUserProfile(apiCallback);
    fetchCredit(null);
  }
}
