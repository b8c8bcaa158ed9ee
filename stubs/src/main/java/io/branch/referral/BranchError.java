// Stand-in for the Branch deep-link and attribution SDK (not available here): why no referral
// data came.
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
