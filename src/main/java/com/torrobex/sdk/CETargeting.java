package com.torrobex.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * One targeting condition: the request matches ads tagged with any of these values. A request
 * carries it as the tags "KEY:VALUE" (for example CE_CUE_POINT:PREROLL).
 */
public class CETargeting {
    final List<String> values = new ArrayList<String>();

    public CETargeting equal(String value) {
        values.add(value);
        return this;
    }
}
