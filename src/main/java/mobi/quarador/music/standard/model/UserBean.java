/*
 * A user's id, account type, name and icon; name and icon are package-visible so SuperStarBean can
 * fall back to them.
 */
package mobi.quarador.music.standard.model;

public final class UserBean {

    private long userId;
    private int accountType;
    String name;
    String icon;

    @Override
    public String toString() {
        return "UserBean{" +
                "userId=" + userId +
                ", accountType=" + accountType +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
