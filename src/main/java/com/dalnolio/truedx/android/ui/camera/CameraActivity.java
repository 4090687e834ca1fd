/*
 * Shows a live camera preview sized to a fixed 16:9 ratio and lets the user take one picture that
 * becomes the boot logo. Tapping the capture button hides it and calls
 * CameraPreview.startCaptureProcessing; CameraPreview then calls finishCapture with the picture,
 * or errorSettingCamera. A picture is passed to ImageUtil.createBootLogoBitmap, the result is set
 * to RESULT_OK and the activity finishes. The camera is opened in onResume and released in
 * onPause.
 */
package com.dalnolio.truedx.android.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnolio.truedx.android.R;
import com.dalnolio.truedx.android.utils.ImageUtil;

/**
 *
 * update boot logo
 *
 */
public class CameraActivity extends AppCompatActivity implements  View.OnClickListener, CameraPreview.CaptureInterface {

    private CameraPreview mCameraPreview;
    /**
     * Hidden while a capture runs; finishCapture shows it again.
     */
    private View mImgCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera);

        mCameraPreview = new CameraPreview(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int winw = size.x, winh = size.y, w, h;

        // camw and camh become 1920 and 1080, so the preview follows this ratio, not one read from
        // the camera.
        int camw = Integer.parseInt("1920");
        int camh = Integer.parseInt("1920x1080".substring(5));

        // stretch one side of the preview so it keeps the camera ratio
        if (size.x * camw < size.y * camh)
        {
            // With a 1080x2340 window, 1080*1920=2,073,600 is below 2340*1080=2,527,200, so h=2340
            // and w=1080*2340/1920=1316 after integer division, which is wider than the screen.
            w = camh * winh / camw;
            h = winh;
        }
        else
        {
            // With a 1080x1920 window both products are equal, so this branch keeps w=1080 and
            // gives h=1920*1080/1080=1920.
            w = winw;
            h = camw * winw / camh;
        }

        LinearLayout ln = (LinearLayout)this.findViewById(R.id.lnCamera);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ln.getLayoutParams();
        params.width = w;
        params.height = h;
        // Centering makes an oversized preview overflow equally on both sides.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ln.setLayoutParams(params);
        ln.addView(mCameraPreview, new LinearLayout.LayoutParams(w, h));

        mImgCapture = findViewById(R.id.imgCapure);
        mImgCapture.setOnClickListener(this);
        mImgCapture.setVisibility(View.VISIBLE);
        // Runs in onCreate, before onResume calls openCamera.
        mCameraPreview.changeCameraSettings(false);
    }




    @Override
    protected void onResume() {
        super.onResume();

        if (mCameraPreview != null) {
            mCameraPreview.openCamera();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED, unlike the RESULT_OK set after a finished capture.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }



    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * handle button press event
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.imgCapure) {
            mImgCapture.setVisibility(View.INVISIBLE);
            doAutoCapture();
        }
    }


    @Override
    public void finishCapture(Bitmap picture) {
        mImgCapture.setVisibility(View.VISIBLE);

        // A null picture keeps the activity open, so the user can try again with the button
        // already shown.
        if (picture == null) {
            Toast.makeText(this, "Please focus before taking picture", Toast.LENGTH_SHORT).show();
            return;
        }

        ImageUtil.createBootLogoBitmap(picture);

        setResult(RESULT_OK);

        // The isFinishing check stops finish from being called a second time.
        if(!isFinishing()){
            finish();
        }
    }

    @Override
    public void errorSettingCamera() {
        Toast.makeText(this, "Sorry, we can't configure camera. Let's try to browse file", Toast.LENGTH_SHORT).show();
    }


    /**
     * Start capturing process.
     */
    public void doAutoCapture() {
        Log.d(getClass().getSimpleName(), "doAutoCapture start");
        mCameraPreview.startCaptureProcessing();
        Log.d(getClass().getSimpleName(), "doAutoCapture End");
    }

    @Override
    protected void onPause() {
        if (mCameraPreview != null) {
            mCameraPreview.stopCaptureProcessing();
            // Releasing here pairs with openCamera in onResume, so each resume opens the camera
            // again.
            mCameraPreview.releaseCamera();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mCameraPreview != null) {
            mCameraPreview.stopCaptureProcessing();
        }
        super.onStop();
    }

}
