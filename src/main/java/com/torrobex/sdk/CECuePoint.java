package com.torrobex.sdk;

import java.util.List;

/**
 * Where an ad break plays in the content: type 1 pre-roll, 2-4 mid-roll (the mid params are the
 * times or percents), 5 post-roll.
 */
public class CECuePoint {
    private int type;
    private List<Long> midParams;

    public CECuePoint(int type, List<Long> midParams) {
        this.type = type;
        this.midParams = midParams;
    }

    public int getType() {
        return type;
    }

    public List<Long> getMidParams() {
        return midParams;
    }
}
