package com.soltevo.jalil_palermo;

/**
 * The audio cache as its clients see it. AudioCacheService is the implementation; clients keep a
 * reference of this type while a cache request is pending.
 */
public interface AudioCacheController {
}
