// Stand-in for the ad SDK's AdProperties: not the real SDK; this stand-in never loads an ad, so it has no members.
package com.amazon.device.ads;

public class AdProperties {
}
