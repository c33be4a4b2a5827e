/* Stand-in for the IronSource ad network SDK (not served, not rebuilt): a failed load or show. */
package com.ironsource.mediationsdk.logger;

/**
 * No code or message here, unlike IronSource's error.
 */
public class IronSourceError {
}
