package com.torletro.wonton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductActivationTest {

    @Test
    public void keyIsRefusedAndProductStaysUnactivated() {
        assertTrue(ProductActivation.isActivationEnabled());
        assertTrue(ProductActivation.checkProductCode("ABCD-EFGH-IJKL") < 0);
        assertFalse(ProductActivation.isActivated());
        assertEquals("nonCloud", ProductActivation.getProductType());
    }
}
