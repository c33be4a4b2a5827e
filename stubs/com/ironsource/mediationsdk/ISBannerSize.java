/* Stand-in for the IronSource ad network SDK (not served, not rebuilt): a banner size. */
package com.ironsource.mediationsdk;

public class ISBannerSize {

    /**
     * No width or height here, unlike IronSource's BANNER, which is 320 by 50.
     */
    public static final ISBannerSize BANNER = new ISBannerSize();

    private ISBannerSize() {
    }
}
