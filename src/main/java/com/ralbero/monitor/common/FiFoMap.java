/*
 * Bounded map that drops its earliest-inserted entry whenever an insert pushes the size past
 * maxSize.
 */
package com.ralbero.monitor.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 先进先出的有界map：按插入顺序保存，超过容量时先移除最早的记录
 */
public class FiFoMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public FiFoMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap asks this after each insert, so with maxSize 2 a third new key evicts the
        // first.
        return size() > maxSize;
    }
}
