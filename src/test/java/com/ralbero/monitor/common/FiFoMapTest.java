package com.ralbero.monitor.common;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class FiFoMapTest {
    @Test
    public void dropsOldestEntryPastItsSize() {
        Map<Long, String> map = new FiFoMap<Long, String>(2);
        map.put(1L, "a");
        map.put(2L, "b");
        map.put(3L, "c");
        assertEquals(Arrays.asList(2L, 3L), new ArrayList<Long>(map.keySet()));
    }
}
