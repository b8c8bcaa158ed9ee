// Stand-in for the IAS AVID ad-verification SDK, partner build torrobex (not available here).
package com.integralads.avid.library.torrobex.deferred;

public class AvidDeferredAdSessionListener {
    public void recordReadyEvent() {
    }
}
