/* Stand-in for the IronSource ad network SDK (not served, not rebuilt): the placement of a rewarded ad. */
package com.ironsource.mediationsdk.model;

/**
 * No reward name or amount here, unlike IronSource's placement.
 */
public class Placement {
}
