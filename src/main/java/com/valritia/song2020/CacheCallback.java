package com.valritia.song2020;

/**
 * Marks a component that owns an audio cache. It declares no members.
 */
public interface CacheCallback {
}
