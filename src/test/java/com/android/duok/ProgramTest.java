package com.android.duok;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgramTest {
    @Test
    public void stringValuesNeverReadAsNull() {
        Program.setAppId(null);
        Program.setDeviceId(null);
        assertEquals("", Program.getAppId());
        assertEquals("", Program.getDeviceId());
    }
}
