package com.soltevo.carole_samaha;

/**
 * The kind of player a screen plays its tracks with.
 */
public enum PlayerType {
    /**
     * The only constant, so a PlayerType is STREAM or null.
     */
    STREAM
}
