/*
 * Maps one ad placement rule from JSON and gives it value equality over both fields.
 */
package mobi.quarador.music.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class AdRule {

    /**
     * Gson keeps this -1 default when the key is absent, so -1 marks a missing key unless the JSON
     * itself sends -1.
     */
    @Expose
    @SerializedName("start_position")
    public int startPosition = -1;

    @Expose
    @SerializedName("interval")
    public int interval = -1;

    /**
     * The constructor is private, so only Gson, through reflection, creates instances.
     */
    private AdRule() {
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof AdRule) {
            AdRule adRule = (AdRule) other;
            return startPosition == adRule.startPosition
                    && interval == adRule.interval;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Matches equals, so equal rules share a hash: (2, 5) hashes to 2*31+5 = 67.
        return startPosition * 31 + interval;
    }

    @Override
    public final String toString() {
        return "AdRule(startPosition=" + startPosition + ", interval=" + interval + ")";
    }
}
