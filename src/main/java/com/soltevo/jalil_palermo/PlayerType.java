package com.soltevo.jalil_palermo;

/**
 * How the user prefers podcast episodes to be played.
 */
public enum PlayerType {
    STREAM
}
