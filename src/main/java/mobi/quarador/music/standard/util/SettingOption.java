/*
 * Enum that declares no constants, so no instance exists and its fields are never set.
 */
package mobi.quarador.music.standard.util;

public enum SettingOption {
    ;

    String key;
    public String title;
    public String description;
    public int code;
    public int order;
    boolean enabled;
}
