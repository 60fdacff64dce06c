package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs against the real libscecompanionutil (target/native, on java.library.path): the runner
 * keeps CompanionUtilTokenUtil out of Robolectric's instrumentation whatever the configuration, so
 * System.loadLibrary and the native methods stay real, and a missing library fails the test.
 */
@RunWith(CompanionUtilTokenUtilTest.NativeRunner.class)
public class CompanionUtilTokenUtilTest {

    public static class NativeRunner extends RobolectricTestRunner {
        public NativeRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass("com.ralverio.companionutil.CompanionUtilTokenUtil").build();
        }
    }

    @Test
    public void invertGivesConvertedTokenBack() {
        String token = "eyJ0.a-b_c~\u00e9\u4e2d";
        String converted = CompanionUtilTokenUtil.convert(token);
        assertNotEquals(token, converted);
        assertEquals(token, CompanionUtilTokenUtil.invert(converted));
    }
}
