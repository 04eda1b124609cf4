/*
 * Stand-in for the Papaya social SDK's PPYSNSRegion: the social network region the SDK is set
 * up for.
 */
package com.papaya.social;

public enum PPYSNSRegion {
    GLOBAL
}
