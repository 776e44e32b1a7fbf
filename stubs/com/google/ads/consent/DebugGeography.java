// Stand-in for the consent SDK's debug regions (not rebuilt here).
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_EEA
}
