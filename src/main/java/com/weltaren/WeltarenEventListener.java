package com.weltaren;

/**
 * Global listener set through Weltaren.init or setEventListener; it receives errors with no
 * per-request listener.
 */
public interface WeltarenEventListener {

    /**
     * Implement in order to do additional operations once Weltaren is fully initialized.
     */
    void onInitialized();

    void onError(WeltarenError error);

    void onShowVidget();

    void onCloseVidget();

}
