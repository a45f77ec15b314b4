package com.soltevo.jalil_palermo;

/**
 * The type of a screen's reference to a pending cache request. The screens only clear that
 * reference when the cache service goes away, so nothing implements it yet.
 */
public interface AudioCacheController {
}
