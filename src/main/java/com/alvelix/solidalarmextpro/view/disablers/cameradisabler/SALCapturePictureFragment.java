/*
 * Captures one camera preview frame and saves it as a JPEG in app-private storage under "tmp.tmp".
 * Each preview frame replaces lastCamera and lastData and enables the capture button. A click
 * hides the button, shows the progress bar and runs YuvImageConverterTask on the last stored
 * frame. When the task finishes, it shows a toast if saving failed, stops and frees the camera
 * preview, and pops the fragment through the activity interface. Orientation is forced to
 * landscape on resume and returned to full-sensor when the view is destroyed.
 */
package com.alvelix.solidalarmextpro.view.disablers.cameradisabler;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.view.main.InterfaceMainActivity;
import com.alvelix.widgets.CameraPreview;

import java.io.FileOutputStream;

public class SALCapturePictureFragment
        extends SherlockFragment
        implements View.OnClickListener, Camera.PreviewCallback {

    private InterfaceMainActivity activityInterface;
    private CameraPreview viewCameraPreview;
    private ProgressBar progressBar;
    private ImageButton btnCapture;

    /**
     * Latest preview frame and its camera; both stay null until the first onPreviewFrame call.
     */
    private Camera lastCamera = null;
    private byte[] lastData = null;

    public SALCapturePictureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().hide();

        View view = inflater.inflate(R.layout.fragment_camera_picturetaker, container, false);
        btnCapture = (ImageButton) view.findViewById(R.id.btnSave);
        // Disabled until onPreviewFrame has stored a frame, so a click cannot hand null data to
        // the task.
        btnCapture.setEnabled(false);
        btnCapture.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        viewCameraPreview = (CameraPreview) view.findViewById(R.id.viewCameraPreview);
        viewCameraPreview.setPreviewCallback(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        getSherlockActivity().getSupportActionBar().show();
        // Undoes the landscape lock set in onResume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement InterfaceMainActivity, or this cast throws.
        activityInterface = (InterfaceMainActivity) getActivity();
        super.onAttach(activity);
    }

    @Override
    public void onClick(View btn) {
        // The button is hidden so a second conversion cannot start while the first one is running.
        btnCapture.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        YuvImageConverterTask converter = new YuvImageConverterTask(lastCamera);
        converter.execute(lastData);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Overwritten on every callback, so a click saves the most recent frame.
        lastCamera = camera;
        lastData = data;
        btnCapture.setEnabled(true);
    }

    public class YuvImageConverterTask extends AsyncTask<byte[], Integer, Boolean> {

        private Camera camera;

        public YuvImageConverterTask(Camera camera){
            this.camera = camera;
        }

        @Override
        protected Boolean doInBackground(byte[]... params) {

            // Cloning copies only the varargs array, not the frame bytes, so data is the same
            // buffer the preview delivered.
            byte[] data = params.clone()[0];
            Boolean ret = false;

            // The format and size are read from the camera's current parameters and must describe
            // the frame's layout for the YuvImage below to be correct.
            Camera.Parameters parameters =  camera.getParameters();
            int imageFormat = parameters.getPreviewFormat();

            // Only NV21 preview frames can be turned into a JPEG here
            if (imageFormat == ImageFormat.NV21) {
                // Covers the whole frame, so the entire preview image is compressed.
                Rect rect = new Rect(0, 0, parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                YuvImage img = new YuvImage(data, ImageFormat.NV21, parameters.getPreviewSize().width, parameters.getPreviewSize().height, null);
                try {
                    // MODE_PRIVATE overwrites any earlier picture with the same name.
                    FileOutputStream outStream = getActivity().openFileOutput("tmp.tmp", Context.MODE_PRIVATE);
                    try {
                        // Quality 100 is the highest JPEG quality.
                        img.compressToJpeg(rect, 100, outStream);
                        outStream.flush();
                    } finally {
                        // The stream is closed even when compression throws; the outer catch then
                        // leaves ret false.
                        outStream.close();
                    }
                    // Only reached after the whole JPEG has been written and the stream closed.
                    ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            // On failure the user is told, but the fragment is still closed below.
            if(!ret){
                Toast.makeText(
                        getActivity(),
                        getText(R.string.str_cant_take_pic),
                        Toast.LENGTH_LONG).show();
            }
            // The camera is released before the fragment is popped.
            viewCameraPreview.stopPreviewAndFreeCamera();
            activityInterface.popFragment();

        }
    }

}
