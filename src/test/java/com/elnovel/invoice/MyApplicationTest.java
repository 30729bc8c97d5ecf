package com.elnovel.invoice;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void manifestNamesTheApplicationClass() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    }
}
