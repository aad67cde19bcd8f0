// Stand-in for the ad SDK's AdError: not the real SDK; DashboardActivity reads nothing from it, so it has no members.
package com.amazon.device.ads;

public class AdError {
}
