// Stand-in for the UserVoice feedback SDK (not available here): the feedback site and the fields
// sent with a message.
package com.uservoice.uservoicesdk;

import java.util.Map;

public class Config {
    private final String site;
    private Map<String, String> customFields;

    public Config(String site) {
        this.site = site;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    @Override
    public String toString() {
        return "Config{site=" + site + ", customFields=" + customFields + "}";
    }
}
