// Stand-in for the IAS AVID ad-verification SDK, partner build torrobex (not available here).
package com.integralads.avid.library.torrobex.session;

public class ExternalAvidAdSessionContext {
    public ExternalAvidAdSessionContext(String partnerVersion, boolean isDeferred) {
    }
}
