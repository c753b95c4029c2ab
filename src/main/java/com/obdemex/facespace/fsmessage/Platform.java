package com.obdemex.facespace.fsmessage;

/**
 * The wearable companion app that the phone talks through.
 */
public enum Platform {
    /**
     * There are exactly three companions, and any other package has no constant.
     */
    GMS, GMS_CHINA, TIC
}
