package com.alvelix.solidalarmextpro.view.disablers.cameradisabler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.view.disablers.InterfaceDisableAlarm;

import java.io.IOException;
import java.io.InputStream;

/**
 * The camera disabler: the test screen, with the math button shown, that stops the alarm when a
 * frame matches the stored picture. With no stored picture it shows the math disabler at once.
 */
public class SALCameraDisablerFragment extends SALCameraDisablerFragmentTest {

    /**
     * The picture stored in the private file PICTURE_FILENAME, or null when there is none.
     */
    public static Bitmap verifyExistancePicture(Context context) {
        try {
            InputStream in = context.openFileInput(PICTURE_FILENAME);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (InterfaceDisableAlarm) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View btnMath = view.findViewById(R.id.btnMath);
        btnMath.setVisibility(View.VISIBLE);
        btnMath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showAlternativeDisableFragment();
            }
        });
        return view;
    }

    @Override
    public void onImageCompared(int score) {
        super.onImageCompared(score);
        if (score > THRESHOLD && isResumed()) {
            listener.onDisableAlarm();
        }
    }
}
