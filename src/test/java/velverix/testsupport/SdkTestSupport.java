package velverix.testsupport;

import java.lang.reflect.Field;

/**
 * Shared test set-up: Robolectric gives every test a new application, so the SDK's static
 * singletons from the test before are dropped.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void resetSdkState() {
        setStatic("velverix.context.rule.ContextDatabase", "instance", null);
    }

    public static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(className + "." + fieldName, e);
        }
    }
}
