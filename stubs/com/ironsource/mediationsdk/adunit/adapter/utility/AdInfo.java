/* Stand-in for the IronSource ad network SDK (not served, not rebuilt): what is known of an ad. */
package com.ironsource.mediationsdk.adunit.adapter.utility;

/**
 * Empty here, unlike IronSource's AdInfo, which carries data about the ad.
 */
public class AdInfo {
}
