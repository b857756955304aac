/*
 * Shows a landscape camera preview and compares live frames against a stored reference picture,
 * moving a bus image up the layout according to each comparison score. The reference bitmap comes
 * from SALCameraDisablerFragment.verifyExistancePicture, and its score data is computed once in
 * onCreateView. onPreviewFrame hands a frame to ImageUtil.ImageComparerTask only while canExecute
 * is true, and onImageCompared sets it back, so at most one comparison runs at a time. If no
 * reference picture exists, the listener is asked to show the alternative disable fragment
 * instead.
 */
package com.alvelix.solidalarmextpro.view.disablers.cameradisabler;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.view.disablers.InterfaceDisableAlarm;
import com.alvelix.widgets.CameraPreview;

public class SALCameraDisablerFragmentTest
        extends SherlockFragment
        implements Camera.PreviewCallback, ImageUtil.ImageCompareCallback {

    /**
     * Same file name that SALCapturePictureFragment writes its JPEG to.
     */
    public final static String PICTURE_FILENAME = "tmp.tmp";

    /**
     * A score above this one is a match.
     */
    static final int THRESHOLD = 70;

    InterfaceDisableAlarm listener;
    private CameraPreview viewCameraPreview;
    private ProgressBar prgBar;

    private ImageButton btnMath;
    private ImageView imgStatus;
    private ImageView imgBus;
    private RelativeLayout layout;
    private int maxMargin = 0;
    /**
     * Static, so it is shared by every instance: a new fragment starts its first animation from
     * wherever a previous one left the bus.
     */
    private static int oldProgress = 0;
    private ImageView imgCompare;

    /**
     * Score data of the reference picture, built once and passed to every comparer task.
     */
    private byte[] imgCompareHash;
    /**
     * Gate that lets only one frame be compared at a time; cleared in onPreviewFrame and set again
     * in onImageCompared.
     */
    private boolean canExecute = true;

    public SALCameraDisablerFragmentTest() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar is hidden for the full-screen preview and shown again in onDestroyView.
        getSherlockActivity().getSupportActionBar().hide();

        View view = inflater.inflate(R.layout.fragment_camera_disabler, container, false);
        btnMath = (ImageButton) view.findViewById(R.id.btnMath);
        // The button is hidden and the status icon is shown in its place.
        btnMath.setVisibility(View.GONE);
        imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
        imgStatus.setVisibility(View.VISIBLE);
        prgBar = (ProgressBar) view.findViewById(R.id.prgBar);
        prgBar.setProgress(0);
        imgBus = (ImageView) view.findViewById(R.id.imgBus);
        layout = (RelativeLayout) view.findViewById(R.id.layout);

        viewCameraPreview = (CameraPreview) view.findViewById(R.id.viewCameraPreview);
        viewCameraPreview.setPreviewCallback(this);
        imgCompare = (ImageView) view.findViewById(R.id.imgCompare);

        Bitmap bmp = SALCameraDisablerFragment.verifyExistancePicture(getActivity());

        if (bmp != null) {
            imgCompare.setImageBitmap(bmp);
            // The reference is processed and scored once here, so each frame comparison only has
            // to process the live frame.
            imgCompareHash = ImageUtil.calculateScore(ImageUtil.processImage(bmp));
        } else {
            listener.showAlternativeDisableFragment();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        getSherlockActivity().getSupportActionBar().show();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive while a comparison is still running are dropped.
        if(canExecute){
            canExecute = false;
            ImageUtil.ImageComparerTask converter = new ImageUtil.ImageComparerTask(camera, prgBar, imgCompareHash,this);
            converter.execute(data);
        }
    }

    @Override
    public void onResume() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onResume();
    }

    @Override
    public void onImageCompared(int score) {
        // Set again before the resumed check, so comparisons keep flowing even when the result is
        // not shown.
        canExecute = true;

        // The views are not updated unless the fragment is resumed.
        if(!this.isResumed()){
            return;
        }

        // Scores above 70 are clamped to 75, so the bus moves at most 75/70 of maxMargin.
        if(score > THRESHOLD){
            score = 75;
            imgStatus.setImageResource(R.drawable.icon_ok);
        }
        else{
            imgStatus.setImageResource(R.drawable.icon_notok);
        }

        // Recomputed on each result from the current view heights, so it follows the layout once
        // it has been measured.
        maxMargin = (layout.getHeight() - imgBus.getHeight());
        // Negative values move the bus up. For example, a 700 px layout with a 100 px bus gives
        // maxMargin 600: score 35 gives -300, and a clamped 75 gives -642.
        int progress = -score * maxMargin / THRESHOLD;


        // The animation starts from the previous position, so the bus slides instead of jumping.
        ObjectAnimator anim = ObjectAnimator.ofFloat(imgBus, "translationY", oldProgress, progress);
        anim.setDuration(500);
        anim.start();

        // Kept as the start point of the next animation.
        oldProgress = progress;
    }
}
