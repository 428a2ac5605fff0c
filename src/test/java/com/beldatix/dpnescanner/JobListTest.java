package com.beldatix.dpnescanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JobListTest extends ApiTest {

    @Test
    public void startAsksForSessionWithSavedSettings() throws Exception {
        JobList list = launch().get();
        assertEquals("U1", last("/NewSessionID/JSON").getString("sUser"));
        assertEquals("D1", last("/NewSessionID/JSON").getString("sDepartment"));
        assertEquals(true, last("/NewSessionID/JSON").has("sDeviceID"));
        assertEquals("D1", list.getTitle().toString());
    }
}
