package com.alvelix.solidalarmextpro.view.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alvelix.solidalarmextpro.view.disablers.cameradisabler.SALCameraDisablerFragmentTest;
import com.alvelix.solidalarmextpro.view.disablers.cameradisabler.SALCapturePictureFragment;
import com.alvelix.solidalarmextpro.view.disablers.cameradisabler.SALSelectPictureFragment;

/**
 * The picture screen of the camera disabler: shows the stored picture and opens the capture and
 * test screens above it, each on the back stack.
 */
public class MainActivity extends SherlockFragmentActivity implements InterfaceMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SALSelectPictureFragment()).commit();
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(android.R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void popFragment() {
        // The picture screen is the first one: with nothing below it, the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCameraPictureSelected() {
        finish();
    }

    @Override
    public void onCameraTestSelected() {
        showFragment(new SALCameraDisablerFragmentTest());
    }

    @Override
    public void onCameraPictureNeeded() {
        showFragment(new SALCapturePictureFragment());
    }
}
