package velverix.jni.connector;

/**
 * Told when the connector modules are loaded.
 */
public interface ConnectorCallback {
    void encryptModuleLoaded();
}
