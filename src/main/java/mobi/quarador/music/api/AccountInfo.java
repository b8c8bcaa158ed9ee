/*
 * Holds the account name, password and token from the login call; only the account name can be
 * read back, while the password and token are write-only here.
 */
package mobi.quarador.music.api;

/**
 * Keep information of the login API call
 */

public final class AccountInfo {
    private String accountName;
    private String password;
    private String token;

    public final String getAccountName() {
        return accountName;
    }

    public final void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setToken(String token) {
        this.token = token;
    }
}
