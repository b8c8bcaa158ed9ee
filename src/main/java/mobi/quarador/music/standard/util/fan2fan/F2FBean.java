/*
 * Holds one user entry: nick name, icon, id, account type and a super-fan flag, all set and read
 * through plain accessors. FanListAdapter reads these fields to draw a row. compareTo orders the
 * entries by nick name, so a list of beans can be sorted with Collections.sort.
 */
package mobi.quarador.music.standard.util.fan2fan;

/**
 * Beans sort by nick name. Beans without a nick name are ordered after those with one.
 */
public class F2FBean implements Comparable<F2FBean>{
    private String nick_name;
    private String user_icon;
    private long user_id;
    private int account_type;
    private boolean isSuperFan;

    public F2FBean() {
    }

    /**
     * Stored only by the one-argument constructor and read only by toString; the no-argument
     * constructor leaves it null.
     */
    private String notzztrigger;

    public F2FBean(String trigger) {
        notzztrigger = trigger;
    }
    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getUser_icon() {
        return user_icon;
    }

    public void setUser_icon(String user_icon) {
        this.user_icon = user_icon;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public int getAccount_type() {
        return account_type;
    }

    public void setAccount_type(int account_type) {
        this.account_type = account_type;
    }

    public boolean isSuperFan() {
        return isSuperFan;
    }

    public void setSuperFan(boolean superFan) {
        isSuperFan = superFan;
    }

    @Override
    public int compareTo(F2FBean another) {
        // Two null names compare equal, so sorting ["bob", null, "amy"] gives "amy", "bob", null.
        // Non-null names use String.compareTo, which is case-sensitive, so "Zed" sorts before
        // "amy".
        if (another.getNick_name() != null) {
            if (this.getNick_name() == null) {
                return 1;
            }
            return this.getNick_name().compareTo(another.getNick_name());
        } else {
            return this.getNick_name() == null ? 0 : -1;
        }

    }

    @Override
    public String toString() {
        return "F2FBean{" +
                "user_id=" + user_id +
                ", user_icon='" + user_icon + '\'' +
                ", notzztrigger='" + notzztrigger + '\'' +
                ", nick_name='" + nick_name + '\'' +
                ", account_type=" + account_type +
                ", isSuperFan=" + isSuperFan +
                '}';
    }
}
