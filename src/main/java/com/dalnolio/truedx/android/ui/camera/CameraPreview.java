/*
 * Shows the android.hardware.Camera preview in a SurfaceView, handles tap-to-focus and hands a
 * captured Bitmap to the host through CaptureInterface. openCamera must run before surfaceCreated,
 * which returns early when no camera is open. surfaceCreated sets the orientation and calls
 * changeCameraSettings, surfaceChanged registers this view as preview callback and starts the
 * preview, and surfaceDestroyed stops and releases the camera. Taps go through onTouchEvent,
 * focusAtLocation and setArea, which map the touched box into the camera's -1000..1000 area space.
 * A shot runs startCaptureProcessing, optionally doFocusAndTakePicture, then takePicture and
 * onPictureTaken, whose worker thread posts to the handler, which calls finishCapture and
 * stopCaptureProcessing; mIsCaptureProcessing, mAutoFocusState and mTmpAutoFocusState are shared
 * by all these paths and the camera callbacks.
 */
package com.dalnolio.truedx.android.ui.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalnolio.truedx.android.utils.AppConstant;
import com.dalnolio.truedx.android.utils.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The Context passed in must be an Activity that also implements CaptureInterface, because it is
 * cast to both for window flags, display rotation and the error and finish callbacks.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, android.hardware.Camera.PreviewCallback, android.hardware.Camera.PictureCallback {
    private android.hardware.Camera mCamera;
    private Context mContext;
    /**
     * Preview rotation in degrees, chosen in surfaceCreated from the display rotation.
     */
    private int mDegrees = 0;
    /**
     * Public switch read only by surfaceChanged; when false, a surface change leaves the preview
     * callback and preview as they are.
     */
    public boolean mPreview = true;
    /**
     * Result of the last shot, written by the decoding thread in onPictureTaken or set to null by
     * takePicture, then read by the handler.
     */
    private Bitmap mCapturedBitmap;
    /**
     * Prevents overlapping shots: set in startCaptureProcessing and cleared on each path that ends
     * or aborts a capture.
     */
    private boolean mIsCaptureProcessing = false;
    /**
     * Milliseconds between automatic focus runs started from onPreviewFrame; zero turns them off.
     */
    private long mAutoFocusInterval = 0;
    /**
     * Volatile because the autofocus callbacks write it while touch and capture code read it;
     * RUNNING makes taps and new focus requests back off.
     */
    private volatile AutoFocusState mAutoFocusState;
    /**
     * Outcome of the last doFocusAndTakePicture run, kept so stopCaptureProcessing can move
     * mAutoFocusState out of RUNNING after a shot.
     */
    private AutoFocusState mTmpAutoFocusState;
    private boolean mFlashEnabled;
    /**
     * Sleep-only thread used as a timer; while it is alive, onPreviewFrame starts no new focus
     * run.
     */
    private Thread mAutoFocusIntervalThread;
    private Point mDisplaySize = new Point();
    /**
     * Preview size picked by selectPreviewSize, reused by setArea to scale touch coordinates.
     */
    private int previewWidth = 0, previewHeight = 0;
    /**
     * When true, startCaptureProcessing focuses before shooting; surfaceCreated resets it to
     * false.
     */
    private boolean mFocusAtShotTime = false;
    private boolean mTouch2Focus = false;
    /**
     * When true, takePicture skips the shot if the last autofocus failed and reports a null bitmap
     * instead.
     */
    private boolean mCheckFocus = false;
    /**
     * Result of the most recent autofocus callback from either focus path.
     */
    private boolean mIsFocused = false;
    private String mClassName = getClass().getSimpleName();

    /**
     * SUCCEEDED_MF marks an autofocus success while the camera reported focus areas, SUCCEEDED one
     * without them.
     */
    private enum AutoFocusState
    {
        NONE, SUCCEEDED, SUCCEEDED_MF, SUCCEEDED_FIX, FAILED, RUNNING, STOPPING
    }

    public interface CaptureInterface {
        /**
         * カメラのエラー終了
         */
        void errorSettingCamera();

        /**
         * カメラ撮影後の終了処理
         * @param pBitmap イメージ
         */
        void finishCapture(Bitmap pBitmap);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the view; takePicture and the decoding thread post MESSAGE_OK here so finishCapture
     * runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // After the host gets the bitmap, which may be null, the capture lock is released so a
            // new shot can start.
            if(msg.what == AppConstant.INSTANCE.getMESSAGE_OK())
            {
                ((CaptureInterface)mContext).finishCapture(mCapturedBitmap);

                stopCaptureProcessing();
            }
        }
    };

    @SuppressWarnings("deprecation")
    public CameraPreview(Context pContext)
    {
        super(pContext);
        this.mContext = pContext;
        // The surface lifecycle callbacks drive camera setup and teardown.
        getHolder().addCallback(this);
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(mDisplaySize);
        Log.d(mClassName,"mDisplaySize: " + mDisplaySize);
    }

    public void openCamera() {
        // Camera.open with no argument returns null when there is no back-facing camera, which the
        // null checks elsewhere cover.
        mCamera = Camera.open();
    }

    public void releaseCamera() {
        // Clears the preview callback before releasing so no more frames reach onPreviewFrame; a
        // second call does nothing because mCamera is then null.
        if( mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * サーフェスが作られた時の処理
     *
     * @param pSurfaceHolder サーフェス
     */
    public void surfaceCreated(SurfaceHolder pSurfaceHolder)
    {
        Log.d(mClassName,"surfaceCreated>>start");

        // Each new surface resets the options: tap focus on, focus-before-shot and focus check
        // off, interval focus off, both focus states NONE.
        mFocusAtShotTime = false;
        mTouch2Focus = true;
        mCheckFocus = false;
        mAutoFocusInterval = 0;
        mIsFocused = false;
        mAutoFocusState = AutoFocusState.NONE;
        mTmpAutoFocusState = AutoFocusState.NONE;

        try
        {
            if (mCamera == null)
            {
                return;
            }

            // Maps display rotation to the value for setDisplayOrientation, e.g. ROTATION_0 gives
            // 90 and ROTATION_270 gives 180.
            int rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();

            switch (rotation) {
                case Surface.ROTATION_0:
                    mDegrees = 90;
                    break;
                case Surface.ROTATION_90:
                    mDegrees = 0;
                    break;
                case Surface.ROTATION_180:
                    mDegrees = 270;
                    break;
                case Surface.ROTATION_270:
                    mDegrees = 180;
                    break;
            }
            mCamera.setDisplayOrientation(mDegrees);

            // Applies parameters and starts the preview before the holder is attached; on error it
            // releases the camera itself, leaving mCamera null, hence the recheck below.
            changeCameraSettings(false);

            if (mCamera != null) {
                mCamera.setPreviewDisplay(pSurfaceHolder);
            }

            Log.d(mClassName,"surfaceCreated>>end");
        }
        catch (Throwable th)
        {
            // Any failure here, including from setPreviewDisplay, releases the camera and reports
            // errorSettingCamera to the host.
            Log.e(mClassName,"surfaceCreated>>Exception");
            th.printStackTrace();
            releaseCamera();
            ((CaptureInterface)mContext).errorSettingCamera();
        }
    }

    /**
     * May be called again with pIsMono true to switch to the mono colour effect; every call
     * rebuilds the whole parameter set, resizes the view and restarts the preview.
     */
    public void changeCameraSettings(boolean pIsMono)
    {
        try
        {
            ((Activity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mCamera == null)
            {
                return;
            }

            android.hardware.Camera.Parameters cameraParam = mCamera.getParameters();
            // 写真のクオリティ
            cameraParam.setJpegQuality(AppConstant.INSTANCE.getJPEG_QUALITY());
            // ホワイトバランスをオートに
            cameraParam.setWhiteBalance(android.hardware.Camera.Parameters.WHITE_BALANCE_AUTO);
            // フォーカスをオートに
            String lFocusMode = android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
            Log.d(mClassName, "surfaceCreated>>focus: " + lFocusMode);
            cameraParam.setFocusMode(lFocusMode);

            //写真のサイズ, デフォルト値: 1920x1080
            int w = Integer.parseInt("1920");
            // The picture size is fixed at 1920x1080: substring(5) of the literal yields 1080.
            int h = Integer.parseInt("1920x1080".substring(5));
            Size targetPictureSize = mCamera.new Size(w, h);
            // Reduces 1920x1080 by its gcd 120 to the 16:9 ratio handed to selectPreviewSize.
            Size targetPreviewRatioSize = getRatioSize(targetPictureSize);
            Log.d(mClassName, "surfaceCreated>>PictureSize: " + String.format("%dx%d (%d:%d)", targetPictureSize.width, targetPictureSize.height, targetPreviewRatioSize.width, targetPreviewRatioSize.height));
            // selectPreviewSize returns null when no size is within its limit; reading its width
            // then throws and the catch releases the camera.
            Size targetPreviewSize = selectPreviewSize(cameraParam.getSupportedPreviewSizes(), targetPreviewRatioSize, targetPictureSize);
            previewWidth = targetPreviewSize.width;
            previewHeight = targetPreviewSize.height;

            // getLayout edits the view's own params to full display width and display height minus
            // the action bar; the same object is resized again below.
            ViewGroup.LayoutParams layoutParams = getLayout();
            Log.d(mClassName, "surfaceCreated>>DisplaySize: " + layoutParams.width + "x" + layoutParams.height);

            //カメラにセット
            cameraParam.setPictureSize(w, h);
            cameraParam.setPreviewSize(previewWidth, previewHeight);

            //画面いっぱいに引き延ばす
            //===== プレビューが歪まない範囲で最大のサイズの計算
            int width = layoutParams.width, height = layoutParams.height;
            // Compares aspect ratios by cross-multiplying: a display narrower than 9:16 gets width
            // = display height * 9/16, otherwise height = display width * 16/9. E.g. 1080x2340:
            // 2073600 < 2527200, so width = 2340*1080/1920 = 1316; 1080x1920 ties and height
            // becomes 1920.
            if (mDisplaySize.x * w < mDisplaySize.y * h) {
                width = mDisplaySize.y * h / w;
            } else {
                height = mDisplaySize.x * w / h;
            }
            layoutParams.width = width;
            layoutParams.height = height;
            setLayoutParams(layoutParams);
            //===== ここまで

            // シーンモード
            cameraParam.setSceneMode(android.hardware.Camera.Parameters.SCENE_MODE_AUTO);

            // 特殊効果
            cameraParam.setColorEffect(pIsMono ? android.hardware.Camera.Parameters.EFFECT_MONO : android.hardware.Camera.Parameters.EFFECT_NONE);

            //設定を変えたことをカメラに通知.
            mCamera.setParameters(cameraParam);
            // The Throwable catch turns any rejected parameter into releaseCamera plus
            // errorSettingCamera.
            mCamera.startPreview();

            Log.d(mClassName,"surfaceCreated>>end");
        }
        catch (Throwable th)
        {
            Log.e(mClassName,"surfaceCreated>>Exception");
            th.printStackTrace();
            releaseCamera();
            ((CaptureInterface)mContext).errorSettingCamera();
        }
    }

    /**
     * 自動フォーカスの設定.
     * 指定した座標をもとに撮影時に自動でフォーカスする範囲( Rect )を作成する.
     *
     * @param pX      X座標
     * @param pY      Y座標
     * @param pWidth  幅
     * @param pHeight 高さ
     * @return 範囲
     */
    private Rect setArea(int pX, int pY, int pWidth, int pHeight)
    {
        Log.d(mClassName,"setArea>>start");

        // Reads the layout size that changeCameraSettings set, so it must run after that; dw and
        // dh are the on-screen width and height.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int dw = layoutParams.width;
        int dh = layoutParams.height;
        //=== スクリーン座標からカメラ座標系の長方形を計算(縦横が逆)
        int tbw = pWidth/2;
        int tbh = pHeight/2;
        float[] cpts = {pX+tbw, pY-tbh, pX-tbw, pY+tbh};

        // Rotating by -90 sends (x,y) to (y,-x), the translation makes it (y, dw-x), and the scale
        // converts to preview pixels, so screen y becomes camera x. E.g. dw 1080, dh 1920, preview
        // 1920x1080, a 100x100 box at (540,960): corners (590,910) and (490,1010) map to (910,490)
        // and (1010,590).
        Matrix matrix = new Matrix();
        matrix.setRotate(-90);
        matrix.postTranslate(0.0f, dw);
        matrix.postScale(previewWidth/(float)dh, previewHeight/(float)dw);
        matrix.mapPoints(cpts);
        //===

        //========= 座標の黒枠エリアの補正
        int x0 = (int)cpts[0];
        int y0 = (int)cpts[1];
        int x1 = (int)cpts[2];
        int y1 = (int)cpts[3];

        // Clamps each corner into the preview frame so a box reaching past the preview edges still
        // yields a valid area.
        if(x0<0) {
            x0 = 0;
        }
        else if(x0>=previewWidth) {
            x0 = previewWidth-1;
        }
        if(x1<0) {
            x1 = 0;
        }
        else if(x1>=previewWidth) {
            x1 = previewWidth-1;
        }
        if(y0<0) {
            y0 = 0;
        }
        else if(y0>=previewHeight) {
            y0 = previewHeight-1;
        }
        if(y1<0) {
            y1 = 0;
        }
        else if(y1>=previewHeight) {
            y1 = previewHeight-1;
        }
        //=========

        x0 = x0 * 2000 / previewWidth - 1000;
        x1 = x1 * 2000 / previewWidth - 1000;
        y0 = y0 * 2000 / previewHeight - 1000;
        y1 = y1 * 2000 / previewHeight - 1000;
        Rect rect = new Rect(x0, y0, x1, y1);

        Log.d(mClassName,"setArea>>>end");

        return rect;
    }

    /**
     * 画像再生のコールバック
     *
     * @param pData   データ
     * @param pCamera カメラ
     */
    public void onPreviewFrame(byte[] pData, Camera pCamera)
    {
        Log.d(mClassName,"onPreviewFrame>>start");

        Log.d(mClassName, "onPreviewFrame>>mAutoFocusInterval=" + mAutoFocusInterval);

        // Whenever the timer thread is absent or finished, a focus run without a shot starts and a
        // new thread sleeps mAutoFocusInterval ms, so focus repeats at most once per interval
        // while frames arrive.
        if (mAutoFocusInterval > 0)
        {
            //自動撮影の場合のみ
            if (mAutoFocusIntervalThread == null || !mAutoFocusIntervalThread.isAlive())
            {
                doFocusAndTakePicture(false);

                mAutoFocusIntervalThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // An interruption only ends the wait early; the exception is logged.
                            sleep(mAutoFocusInterval);
                        }
                        catch (Exception e)
                        {
                            Log.d(mClassName, Log.getStackTraceString(e));
                        }
                    }
                };
                mAutoFocusIntervalThread.start();
            }
        }

        Log.d(mClassName,"onPreviewFrame>>end");
    }

    /**
     * Divides both sides by their gcd, e.g. 1280x720 with gcd 80 gives 16:9.
     */
    private Size getRatioSize(Size targetSize) {
        int gcd = gcd(targetSize.width, targetSize.height);
        return mCamera.new Size(targetSize.width/gcd, targetSize.height/gcd);
    }

    /**
     * Euclid's algorithm by remainders: for 1920 and 1080 the remainders run 840, 240, 120, 0 and
     * it returns 120; with b zero it returns a.
     */
    private int gcd(int aP, int bP) {
        int a, b, c;
        a = aP;
        b = bP;
        if (b != 0) {
            for (c = a % b; c != 0; c = a % b) {
                a = b;
                b = c;
            }
            return b;
        }
        return a;
    }

    /**
     * 対応しているプレビューサイズから写真のサイズに最も近いものを選択する
     *
     * @param pSizes       対応しているプレビューサイズ
     * @param pRatioSize   写真の縦横比
     * @param pPictureSize 写真のサイズ
     * @return プレビューサイズ (見つからない場合は null)
     */
    public Size selectPreviewSize(List<Size> pSizes, Size pRatioSize, Size pPictureSize)
    {
        Log.d(mClassName, "selectPreviewSize>>start");

        // A size is returned at once only when it equals the picture size exactly; otherwise the
        // smallest sum of width and height differences wins, the earliest on ties, e.g. 1280x720
        // scores 640+360 = 1000 against 1920x1080.
        int targetWidth = pPictureSize.width;
        int targetHeight = pPictureSize.height;
        // Starting at 10000 means a candidate must differ by less than 10000 pixels in total to be
        // picked; an empty list gives null.
        int minDiff = 10000;
        int selectedIndex = -1;
        for (int i = 0; i < pSizes.size(); i++)
        {
            Size size = pSizes.get(i);
            Size ratioSize = getRatioSize(size);
            // 縦横比とサイズが一致すればそのまま採用
            if (ratioSize.equals(pRatioSize) && targetHeight == size.height && targetWidth == size.width)
            {
                return size;
            }
            int diff = Math.abs(targetHeight - size.height) + Math.abs(targetWidth - size.width);
            if (diff < minDiff)
            {
                selectedIndex = i;
                minDiff = diff;
            }
        }

        Size selectedSize = selectedIndex != -1 ? pSizes.get(selectedIndex) : null;
        if (selectedSize != null)
        {
            Log.d(mClassName, "selectPreviewSize>>end " + selectedSize.width + "x" + selectedSize.height);
        }
        return selectedSize;
    }

    /**
     * 画面サイズからアクションバーの高さを除いたレイアウトを取得する
     *
     * @return レイアウト
     */
    private ViewGroup.LayoutParams getLayout()
    {
        // The cast requires the view to sit in a LinearLayout; the params are changed in place and
        // returned.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = mDisplaySize.x;

        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // If the theme does not resolve actionBarSize, the full display height is used.
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        layoutParams.height = mDisplaySize.y - actionBarHeight;
        return layoutParams;
    }

    /**
     * サーフェスが変更された時の処理
     * @param pSurfaceHolder サーフェス
     * @param pFormat フォーマット
     * @param pWidth   幅
     * @param pHeight 高さ
     */
    public void surfaceChanged(SurfaceHolder pSurfaceHolder, int pFormat, int pWidth, int pHeight)
    {
        Log.d(mClassName, "surfaceChanged>>start");

        if(!mPreview)
        {
            Log.d(mClassName, "surfaceChanged>>!mPreview=true");
            return;
        }

        if (mCamera == null)
        {
            Log.d(mClassName, "surfaceChanged>>Camera is null.");
            return;
        }

        try
        {
            // Registering this view as preview callback is what drives onPreviewFrame and interval
            // focus; the preview restarts on each surface change.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
        catch (Throwable th)
        {
            // Errors here are only logged and the camera stays open.
            Log.d(mClassName, Log.getStackTraceString(th));
        }

        Log.d(mClassName, "surfaceChanged>>end");
    }

    /**
     * タッチイベントの監視
     *
     * @param pEvent イベント
     * @return true: タッチ処理済み, false: フォーカス処理中
     */
    @Override
    public boolean onTouchEvent(MotionEvent pEvent)
    {
        int action = pEvent.getAction();
        Log.d(mClassName, "onTouchEvent>>start>>action=" + action);

        //カメラ撮影処理中はタッチしてもフォーカスが合わないように処理を抜ける.
        if ((action == MotionEvent.ACTION_DOWN) && !isCaptureProcessing() && mTouch2Focus && mCamera != null)
        {
            float x = pEvent.getX();
            float y = pEvent.getY();
            // Only a tap during a running focus returns false; every other event returns true.
            if (AutoFocusState.RUNNING.equals(mAutoFocusState))
            {
                return false;
            }
            float touchMajor = pEvent.getTouchMajor();
            float touchMinor = pEvent.getTouchMinor();

            // touchMajor and touchMinor, the contact ellipse's axes, become the width and height
            // of the box around the touch point.
            Rect touchRect = new Rect(
                    (int)(x - touchMajor / 2), (int)(y - touchMinor / 2), (int)(x + touchMajor / 2), (int)(y + touchMinor / 2));

            focusAtLocation(touchRect);
        }

        Log.d(mClassName,"onTouchEvent>>end");
        return true;
    }

    /**
     * Returns false without focusing when parameters cannot be read or the camera has no focus
     * areas; otherwise sets AUTO mode with one area of weight 1000 for both focus and metering and
     * starts autofocus.
     */
    private boolean focusAtLocation(Rect pRect)
    {
        Log.d(mClassName, "focusAtLocation>>start>>pRect=" + pRect);

        android.hardware.Camera.Parameters cameraParam = null;
        try
        {
            cameraParam = mCamera.getParameters();
        }
        catch (RuntimeException e)
        {
            Log.d(mClassName, "focusAtLocation>>end: " + Log.getStackTraceString(e));
        }

        if (cameraParam == null)
        {
            return false;
        }

        if (cameraParam.getMaxNumFocusAreas() <= 0)
        {
            // STOPPING keeps taps enabled, since onTouchEvent turns away only RUNNING.
            mAutoFocusState = AutoFocusState.STOPPING;
            Log.d(mClassName, "focusAtLocation>>end>>false");
            return false;
        }

        // Marked running before any camera call so further taps are refused until the callback
        // sets STOPPING.
        mAutoFocusState = AutoFocusState.RUNNING;
        mCamera.cancelAutoFocus();//自動焦点などの処理をキャンセル
        Rect rectArea = setArea(pRect.centerX(), pRect.centerY(), pRect.width(), pRect.height());

        List<android.hardware.Camera.Area> areaList;
        if (!android.hardware.Camera.Parameters.FOCUS_MODE_AUTO.equals(cameraParam.getFocusMode()))
        {
            cameraParam.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
        }

        areaList = new ArrayList<>();
        areaList.add(new android.hardware.Camera.Area(rectArea, 1000));

        if (cameraParam.getMaxNumMeteringAreas() > 0)
        {// check that metering areas are supported
            cameraParam.setMeteringAreas(areaList);
        }

        if (cameraParam.getMaxNumFocusAreas() > 0)
        {// check that focus areas are supported
            cameraParam.setFocusAreas(areaList);
        }

        try
        {
            // The preview is restarted after the new areas are applied, since autoFocus needs a
            // running preview.
            mCamera.cancelAutoFocus();//自動焦点などの処理をキャンセル
            mCamera.setParameters(cameraParam);
            mCamera.startPreview();
            mCamera.autoFocus((pSuccess, pCamera) -> {
                Log.d(mClassName, "focusAtLocation#onAutoFocus>>start>>success = " + pSuccess);
                // mIsFocused feeds the mCheckFocus test in takePicture.
                mIsFocused = pSuccess;
                mAutoFocusState = AutoFocusState.STOPPING;
                if (pSuccess)
                {
                    Log.d(mClassName, "focusAtLocation#onAutoFocus>>End");
                    return;
                }

                // After a failed focus, switches to continuous-picture mode on the same area so
                // the camera keeps trying without another tap.
                if (!android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(pCamera.getParameters().getFocusMode()))
                {
                    android.hardware.Camera.Parameters params = pCamera.getParameters();

                    Log.d(mClassName, "focusAtLocation#onAutoFocus>>FocusMode != FOCUS_MODE_CONTINUOUS_PICTURE");

                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (params.getMaxNumFocusAreas() > 0)
                    {
                        params.setFocusAreas(areaList);
                    }

                    pCamera.setParameters(params);
                    pCamera.startPreview();
                }

                Log.d(mClassName, "focusAtLocation#onAutoFocus>>end");
            });
        }
        catch (Exception e)
        {
            // A camera error clears RUNNING so taps are accepted again.
            mAutoFocusState = AutoFocusState.STOPPING;
            Log.d(mClassName, Log.getStackTraceString(e));
            Log.d(mClassName, "focusAtLocation>>start>>false");
            return false;
        }

        Log.d(mClassName, "focusAtLocation>>end>>true");
        return true;
    }

    protected boolean isPortrait()
    {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * サーフェスが破棄された時の処理
     * @param pSurfaceHolder サーフェス
     */
    public void surfaceDestroyed(SurfaceHolder pSurfaceHolder)
    {
        Log.d(mClassName,"surfaceDestroyed>>start");

        if (mCamera == null)
        {
            Log.d(mClassName,"surfaceDestroyed>>end>>" + "Camera is null");
            return;
        }

        try
        {
            // Releases the capture lock and restores focus state before teardown; the finally
            // block releases the camera even if stopPreview throws.
            stopCaptureProcessing();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        finally
        {
            releaseCamera();
        }

        Log.d(mClassName,"surfaceDestroyed>>end");
    }

    /**
     * フォーカス範囲設定
     */
    private void setFocusArea()
    {
        Log.d(mClassName,"setFocusArea>>start");

        android.hardware.Camera.Parameters cameraParam = null;
        try
        {
            cameraParam = mCamera.getParameters();
        }
        catch (RuntimeException e)
        {
            Log.d(mClassName,"setFocusArea>>end: " + Log.getStackTraceString(e));
        }

        if (cameraParam == null)
        {
            return;
        }

        Log.d(mClassName,"setFocusArea>>end");
    }

    public void startCaptureProcessing()
    {
        Log.d(mClassName,"startCaptureProcessing>>start");

        // A second request while a shot is in progress is ignored.
        if (!isCaptureProcessing())
        {
            mIsCaptureProcessing = true;
            if (mFocusAtShotTime)
            {
                // 自動フォーカス完了後に撮影する
                mAutoFocusState = AutoFocusState.NONE;
                doFocusAndTakePicture(true);
            }
            else
            {
                takePicture();
            }
        }

        Log.d(mClassName,"startCaptureProcessing>>end");
    }

    public void doFocusAndTakePicture(final boolean pIsTakePicture)
    {
        Log.d(mClassName,"doFocusAndTakePicture>>start>>mIsFocused=" + mIsFocused);

        // A focus already in progress aborts the request and releases the capture lock, so the
        // shot is dropped, not queued.
        if (mAutoFocusState.equals(AutoFocusState.RUNNING))
        {
            if (mIsCaptureProcessing)
            {
                mIsCaptureProcessing = false;
            }
            return;
        }

        android.hardware.Camera.Parameters cameraParam = null;
        try
        {
            // A failed parameter read leads to the else branch below, which only releases the
            // capture lock.
            cameraParam = mCamera.getParameters();
        }
        catch (RuntimeException e)
        {
        }

        if (cameraParam != null)
        {
            if (!android.hardware.Camera.Parameters.FOCUS_MODE_AUTO.equals(cameraParam.getFocusMode()))
            {
                cameraParam.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.cancelAutoFocus();//自動焦点などの処理をキャンセル

            setFocusArea();

            mCamera.setParameters(cameraParam);
            // The state stays RUNNING through the callback and any shot; mTmpAutoFocusState
            // carries the result that stopCaptureProcessing later copies in.
            mAutoFocusState = AutoFocusState.RUNNING;
            // 一時格納
            mTmpAutoFocusState = AutoFocusState.NONE;
            mCamera.startPreview();
            mCamera.autoFocus((pSuccess, pCamera) -> {
                mIsFocused = pSuccess;

                List<android.hardware.Camera.Area> areaList;
                try
                {
                    // A non-null focus area list from the camera labels a success SUCCEEDED_MF
                    // instead of SUCCEEDED.
                    areaList = pCamera.getParameters().getFocusAreas();
                }
                catch (Exception e)
                {
                    Log.d(mClassName, Log.getStackTraceString(e));
                    areaList = null;
                }

                float[] distance = new float[3];
                android.hardware.Camera.Parameters params = null;
                try
                {
                    android.hardware.Camera.Parameters focusParams = pCamera.getParameters();
                    // Only a check that parameters are still readable; if it throws, the capture
                    // lock is released and the focus result dropped.
                    focusParams.getFocusDistances(distance);
                    params = focusParams;
                }
                catch (RuntimeException e)
                {
                }

                if (params == null)
                {
                    if (mIsCaptureProcessing)
                    {
                        mIsCaptureProcessing = false;
                    }
                    return;
                }

                mTmpAutoFocusState = pSuccess ? (areaList!=null ? AutoFocusState.SUCCEEDED_MF : AutoFocusState.SUCCEEDED) : AutoFocusState.FAILED;

                if (AutoFocusState.SUCCEEDED.equals(mTmpAutoFocusState) ||
                        AutoFocusState.SUCCEEDED_MF.equals(mTmpAutoFocusState) ||
                        AutoFocusState.SUCCEEDED_FIX.equals(mTmpAutoFocusState))
                {
                    // With a shot requested, the state stays RUNNING until the handler's
                    // stopCaptureProcessing after delivery; without one the result is published at
                    // once.
                    if (pIsTakePicture)
                    {
                        takePicture();
                    }
                    else
                    {
                        if (mIsCaptureProcessing)
                        {
                            mIsCaptureProcessing = false;
                        }
                        if(mAutoFocusState == AutoFocusState.RUNNING)
                        {
                            mAutoFocusState = mTmpAutoFocusState;
                        }
                    }
                }
                else
                {
                    // Failure releases the lock and publishes FAILED, so no shot follows.
                    if (mIsCaptureProcessing)
                    {
                        mIsCaptureProcessing = false;
                    }
                    if(mAutoFocusState == AutoFocusState.RUNNING)
                    {
                        mAutoFocusState = mTmpAutoFocusState;
                    }
                }

                Log.d(mClassName,"doFocusAndTakePicture#onAutoFocus>>end");
            });
        }
        else
        {
            mIsCaptureProcessing = false;
        }

        Log.d(mClassName,"doFocusAndTakePicture>>end");
    }

    public void stopCaptureProcessing()
    {
        mIsCaptureProcessing = false;
        // Only RUNNING is replaced, so a STOPPING set by a tap focus survives.
        if(mAutoFocusState == AutoFocusState.RUNNING)
        {
            mAutoFocusState = mTmpAutoFocusState;
        }
    }

    public boolean isCaptureProcessing()
    {
        return mIsCaptureProcessing;
    }

    public boolean isSupportFlashModeTorch()
    {
        if (mCamera == null)
        {
            return false;
        }
        android.hardware.Camera.Parameters cameraParam = null;
        try
        {
            cameraParam = mCamera.getParameters();
        }
        catch (RuntimeException e)
        {
            Log.d(mClassName,"isSupportFlashModeTorch>>end: " + Log.getStackTraceString(e));
        }
        if (cameraParam == null)
        {
            return false;
        }

        // getSupportedFlashModes returns null on cameras without flash, hence the null check.
        List<String> flashModes = cameraParam.getSupportedFlashModes();
        return flashModes != null && !flashModes.isEmpty() && flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Toggles the torch and returns the new state; without torch support it forces and returns
     * false, and a failed parameter read returns false without touching mFlashEnabled.
     */
    public boolean changeFlashMode()
    {
        if (!isSupportFlashModeTorch())
        {
            return (mFlashEnabled = false);
        }
        android.hardware.Camera.Parameters cameraParam = null;
        try
        {
            cameraParam = mCamera.getParameters();
        }
        catch (RuntimeException e)
        {
            Log.d(mClassName,"changeFlashMode>>end: " + Log.getStackTraceString(e));
        }
        if (cameraParam == null)
        {
            return false;
        }

        mFlashEnabled = !mFlashEnabled;
        if (mFlashEnabled)
        {
            cameraParam.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
        }
        else
        {
            cameraParam.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(cameraParam);

        return mFlashEnabled;
    }

    private void takePicture()
    {
        Log.d(mClassName,"takePicture>>start>>null==mCamera:" + (mCamera == null));

        // Without a camera the capture ends quietly: lock released, focus state restored, no
        // callback to the host.
        if (mCamera == null)
        {
            if (mIsCaptureProcessing)
            {
                mIsCaptureProcessing = false;
            }
            if(mAutoFocusState == AutoFocusState.RUNNING)
            {
                mAutoFocusState = mTmpAutoFocusState;
            }
            return;
        }

        Log.d(mClassName, "takePicture>>mIsFocused=" + mIsFocused);

        // With focus checking on and the last autofocus failed, no photo is taken; the host still
        // gets finishCapture with null through the handler.
        if (mCheckFocus && !mIsFocused) {
            mCapturedBitmap = null;
            Message message = handler.obtainMessage(AppConstant.INSTANCE.getMESSAGE_OK());
            handler.sendMessage(message);
        } else {
            try {
                // Removing the preview callback stops onPreviewFrame, and so interval focus,
                // during the shot; only the JPEG callback is supplied.
                mCamera.setPreviewCallback(null);
                mCamera.takePicture(null, null, this);
            } catch (Throwable th) {
                // If the call throws, onPictureTaken never runs, so the lock and focus state are
                // restored here.
                if (mIsCaptureProcessing) {
                    mIsCaptureProcessing = false;
                }
                if (mAutoFocusState == AutoFocusState.RUNNING) {
                    mAutoFocusState = mTmpAutoFocusState;
                }
                th.printStackTrace();
            }
        }

        Log.d(mClassName,"takePicture>>end");
    }

    @Override
    public void onPictureTaken(final byte[] pData, final android.hardware.Camera pCamera)
    {
        Log.d(mClassName,"onPictureTaken>>start");

        // Decoding runs on a new thread rather than the camera callback's; the result returns
        // through the handler.
        new Thread(() -> {
            try
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(pData, 0, pData.length);
                // ImageUtil.rotate gets a fixed 90, not mDegrees.
                mCapturedBitmap = ImageUtil.rotate(bitmap, 90);
                mCapturedBitmap = Bitmap.createBitmap(mCapturedBitmap);
            }
            catch (Exception e)
            {
                mCapturedBitmap = null;
                Log.e(mClassName, e.getMessage());
            }

            // Sent even when decoding throws, so finishCapture and stopCaptureProcessing always
            // run after a shot; a failed one hands finishCapture null.
            Message message = handler.obtainMessage(AppConstant.INSTANCE.getMESSAGE_OK());
            handler.sendMessage(message);
        }).start();

        Log.d(mClassName,"onPictureTaken>>end");
    }
}
