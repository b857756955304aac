/*
 * Settings screen for choosing the reference picture used by the camera disabler. When the view is
 * created, it checks for a saved picture with verifyExistancePicture: with none, only the hint is
 * shown; otherwise the picture and the bottom buttons are shown. Each button forwards to
 * InterfaceMainActivity: OK selects the picture, Test opens the test screen, and both Change and
 * the take-picture button ask for a new picture. On Android M and later, it requests the CAMERA
 * permission at runtime, first showing a rationale dialog when the system asks for one; cancelling
 * that dialog pops the fragment. The action bar title is set here and restored in onDestroyView.
 */
package com.alvelix.solidalarmextpro.view.disablers.cameradisabler;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.view.main.InterfaceMainActivity;

public class SALSelectPictureFragment
        extends SherlockFragment
        implements View.OnClickListener {

    private InterfaceMainActivity activityInterface;
    private ImageButton btnTakePicture;
    private Button btnOk;
    private Button btnTest;
    private Button btnChange;
    private ImageView imgPicture;

    private LinearLayout layoutHint;
    private LinearLayout layoutBottom;

    public SALSelectPictureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_pictuselect, container, false);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.str_select_place);

        // The font is loaded from the assets each time the view is created and is applied to the
        // three text buttons.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");

        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setTypeface(tf);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityInterface.onCameraPictureSelected();
            }
        });

        btnTest = (Button) view.findViewById(R.id.btnTest);
        btnTest.setTypeface(tf);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityInterface.onCameraTestSelected();
            }
        });

        btnChange = (Button) view.findViewById(R.id.btnChange);
        btnChange.setTypeface(tf);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityInterface.onCameraPictureNeeded();
            }
        });

        // The image button and the Change button trigger the same request for a new picture.
        btnTakePicture = (ImageButton) view.findViewById(R.id.btnTakePicture);
        btnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityInterface.onCameraPictureNeeded();
            }
        });
        imgPicture = (ImageView) view.findViewById(R.id.imgPicture);

        layoutHint = (LinearLayout) view.findViewById(R.id.layoutHint);
        layoutBottom = (LinearLayout) view.findViewById(R.id.layoutBottom);

        Bitmap bmp = SALCameraDisablerFragment.verifyExistancePicture(getActivity());

        // With no saved picture, only the hint is visible, so OK, Test and Change cannot be used
        // until a picture exists.
        if (bmp == null) {
            layoutHint.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.GONE);
            imgPicture.setVisibility(View.GONE);
        } else {
            imgPicture.setImageBitmap(bmp);
            layoutHint.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.VISIBLE);
            imgPicture.setVisibility(View.VISIBLE);
        }

        // Runs on every view creation, so the permission is asked for again whenever the screen is
        // reopened without it.
        checkCameraPermission();
        return view;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkCameraPermission() {
        // The version test comes first, so checkSelfPermission, an API 23 method, is only called
        // on M or later through short-circuit evaluation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission(getActivity());
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission(final Activity activity) {
        // Android returns true here when the user has denied the permission before without
        // choosing not to be asked again.
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            Resources res = this.getResources();
            new AlertDialog.Builder(activity).setMessage(res.getText(R.string.auth_camera))
                    .setPositiveButton(res.getText(R.string.allow)
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request is made through the activity, so the result with
                                    // code 123987 goes to the activity's
                                    // onRequestPermissionsResult, not to this fragment.
                                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 123987);
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            activityInterface.popFragment();
                        }
                    })
                    .show();

        } else {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 123987);
        }

    }

    @Override
    public void onDestroyView() {
        // Puts back the main title that onCreateView replaced.
        getSherlockActivity().getSupportActionBar().setTitle(R.string.title_activity_main);
        super.onDestroyView();
    }

    @Override
    public void onClick(View btn) {
    }

    @Override
    public void onResume() {
        // Unlike the capture and test screens, this screen follows the sensor orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement InterfaceMainActivity, or this cast throws.
        activityInterface = (InterfaceMainActivity) getActivity();
        super.onAttach(activity);
    }
}
