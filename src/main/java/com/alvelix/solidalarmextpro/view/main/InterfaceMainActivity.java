package com.alvelix.solidalarmextpro.view.main;

/**
 * Navigation that the main activity offers the picture fragments.
 */
public interface InterfaceMainActivity {

    /**
     * Closes the fragment on top and shows the one below it.
     */
    void popFragment();

    /**
     * The stored picture is accepted.
     */
    void onCameraPictureSelected();

    /**
     * Opens the screen that scores camera frames against the stored picture.
     */
    void onCameraTestSelected();

    /**
     * Opens the camera to take a new picture.
     */
    void onCameraPictureNeeded();
}
