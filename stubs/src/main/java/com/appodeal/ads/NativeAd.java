// Stand-in for the Appodeal ads SDK (not available here): a native ad. None is ever loaded.
package com.appodeal.ads;

public interface NativeAd {
    String getTitle();

    String getCallToAction();

    String getDescription();
}
