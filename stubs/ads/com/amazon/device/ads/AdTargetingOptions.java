// Stand-in for the ad SDK's AdTargetingOptions: not the real SDK; DashboardActivity sets no options.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
