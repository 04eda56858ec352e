/*
 * Lets the user photograph a receipt in one or more parts with the device camera and then hands
 * the saved images to an upload service. The preview surface's callbacks open, configure and
 * release the camera. The capture button starts an autofocus, and its callback then takes the
 * picture. PictureHandler saves each JPEG to external storage, shows a preview and animates a
 * thumbnail into a strip. Done registers an upload with a web service on a background task, and
 * the response's ids plus the list of saved file paths go to ReceiptUploadService.
 * isAcquiringFocus and mDisableBackButton block the back key while a capture or registration is
 * pending, and backing out before any upload starts deletes the saved files.
 */
package com.evvavan.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.evvavan.R;
import com.evvavan.data.Receipt;
import com.evvavan.services.ReceiptUploadService;
import com.evvavan.util.DataUpdateReceiver;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener and surface callback, so the camera follows the preview
 * surface: surfaceCreated opens it, surfaceChanged configures it, and surfaceDestroyed,
 * onBackPressed and onDestroy release it.
 */
public class ScanActivity extends TrackedActivity implements View.OnClickListener, SurfaceHolder.Callback
{
	/**
	 * Null whenever released; StartCamera opens a camera only when this is null, which lets the
	 * capture and add-part buttons reopen it after the surface was destroyed.
	 */
	private Camera m_camera = null;
	/**
	 * Set from the registration response in SendReciepts and returned by GetReceiptID; stays 0
	 * until then.
	 */
	private int mReceiptid;
	private int mRawReceiptid;
	private SurfaceHolder m_holder = null;
	private FocusHandler m_autoFocusHandler = new FocusHandler();
	private PictureHandler m_pictureHandler = new PictureHandler();
	/**
	 * Records that surfaceChanged started a preview, so a later surfaceChanged stops it before
	 * changing parameters.
	 */
	private boolean m_previewing = false;
	/**
	 * Count of pictures handled so far, used as the zero-based file index and to offset each new
	 * thumbnail's animation.
	 */
	private int m_picturesTaken = 0;
	private EvvavanUtils SU = null;
	private Camera.Size mPictureSize;
	/**
	 * Paths of the JPEG files that were written without error, in capture order; sent to the
	 * upload service or deleted on back.
	 */
	private ArrayList<String> m_storedImageFilesPath = null;
	/**
	 * True from the capture click until onPictureTaken finishes or takePicture fails.
	 */
	private boolean isAcquiringFocus = false;
	/**
	 * Non-null once startService returned a component; onBackPressed reads it to decide whether
	 * the captured files are still needed.
	 */
	private ComponentName ServiceComponentName = null;
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Set when Done starts registration and cleared when SendReciepts receives a non-null
	 * response.
	 */
	private boolean mDisableBackButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this and the fullscreen flag
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.scanlayout);

		// Access the evvavan utils instance
		SU = EvvavanUtils.Instance(this);

		// Initialize the camera
		initCamera();

		// Initialize buttons with click handlers
		ImageButton btnStartCapture = (ImageButton) this.findViewById(R.id.btnStartCapture);
		btnStartCapture.setOnClickListener(this);
		ImageButton btnAddPart = (ImageButton) this.findViewById(R.id.btnAddPart);
		btnAddPart.setOnClickListener(this);
		ImageButton btnDoneCapture = (ImageButton) this.findViewById(R.id.btnDoneCapture);
		btnDoneCapture.setOnClickListener(this);

		// Each new activity instance starts with no pictures and an empty path list.
		m_picturesTaken = 0;
		m_storedImageFilesPath = new ArrayList<String>();
	}

	private void initCamera()
	{
		// Initialize the camera
		SurfaceView surfaceVideo = (SurfaceView) this.findViewById(R.id.surfacePreview);
		m_holder = surfaceVideo.getHolder();
		m_holder.addCallback(this);
		// Push-buffer surfaces are what camera preview needed on older platform versions; the
		// holder callback drives the camera lifecycle from here on.
		m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a picture is pending or an upload is being registered.
		if ((isAcquiringFocus == true) || (mDisableBackButton == true))
			return;
		// while processing image, exit application is not allowed

		releaseCamera();

		// No upload service was started, so nothing else will use the saved frames.
		if (ServiceComponentName == null)
		{
			// No sending was made so delete unnecessary temp files
			deleteCurrentFiles();
		}
		super.onBackPressed();
	}

	protected void releaseCamera()
	{
		try
		{
			if (this.m_camera != null)
			{
				// Any exception during shutdown is swallowed, and the finally block always nulls
				// the field so StartCamera opens a fresh camera next time.
				m_camera.lock();
				m_camera.stopPreview();
				m_camera.release();
			}
		}
		catch (Exception except)
		{
			// ignore exceptions when exiting
		}
		finally
		{
			m_camera = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with onResume, so the receiver gets ReceiptUploadService broadcasts only while
		// the activity is in the foreground.
		if (this.dataUpdateReceiver != null)
		{
			this.unregisterReceiver(this.dataUpdateReceiver);
			this.dataUpdateReceiver = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Create the data update receiver if it is no already created
		if (this.dataUpdateReceiver == null)
		{
			this.dataUpdateReceiver = new DataUpdateReceiver(this);

			// Create the filter for the receiver
			IntentFilter intentFilter = new IntentFilter(ReceiptUploadService.class.getName());

			// Register the data update receiver
			this.registerReceiver(this.dataUpdateReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		LogManager.Debug("onDestory");
		// Releases the camera and drops the handlers so no callbacks reach a destroyed activity.
		this.releaseCamera();
		this.m_holder = null;
		this.m_autoFocusHandler = null;
		this.m_pictureHandler = null;
		super.onDestroy();
	}

	// ======================================================
	// Interface methods implementation
	// ======================================================
	/*
	 * *****************************************************
	 * View.OnClickListener implementation
	 * *****************************************************
	 */
	public void onClick(View p_clickedView)
	{
		// If StartCamera fails, m_camera stays null, its dialog is shown and the rest of this
		// branch is skipped.
		if (p_clickedView.getId() == R.id.btnStartCapture)
		{
			// if camera is not initialized, initialize it
			if (this.m_camera == null)
			{
				this.StartCamera(m_holder);
			}

			if (this.m_camera != null)
			{
				// Set before autoFocus so back stays blocked until onPictureTaken's finally or a
				// takePicture failure clears it.
				isAcquiringFocus = true;
				// Hide the capture button that will be shown in the
				// onPictureTaken method
				ImageButton btnAddPart = (ImageButton) this.findViewById(R.id.btnAddPart);
				btnAddPart.setVisibility(View.GONE);
				ImageButton btnDoneCapture = (ImageButton) this.findViewById(R.id.btnDoneCapture);
				btnDoneCapture.setVisibility(View.GONE);
				ImageButton btnStartCapture = (ImageButton) this.findViewById(R.id.btnStartCapture);
				btnStartCapture.setVisibility(View.GONE);

				ImageView capturedImageImageView = (ImageView) this.findViewById(R.id.capturedImageImageView);
				capturedImageImageView.setImageDrawable(null);
				capturedImageImageView.setVisibility(View.GONE);

				ImageView imageViewProcessingIcon = (ImageView) this.findViewById(R.id.imageViewProcessingIcon);
				imageViewProcessingIcon.setVisibility(View.VISIBLE);
				Animation rotate_continously = AnimationUtils.loadAnimation(this, R.anim.rotate_continously);
				imageViewProcessingIcon.startAnimation(rotate_continously);
				ImageView imageViewWorking = (ImageView) this.findViewById(R.id.imageViewWorking);
				imageViewWorking.setVisibility(View.VISIBLE);
				ImageView InstructionsImageView = (ImageView) this.findViewById(R.id.instructionsImageView);
				InstructionsImageView.setVisibility(View.GONE);
				ImageView instructionsAddPartImageView = (ImageView) this.findViewById(R.id.instructionsAddPartImageView);
				instructionsAddPartImageView.setVisibility(View.GONE);

				// The picture itself is taken in FocusHandler once focus completes.
				m_camera.autoFocus(m_autoFocusHandler);

			}
		}
		else if (p_clickedView.getId() == R.id.btnAddPart)
		{
			// if camera is not initialized, initialize it
			if (this.m_camera == null)
			{
				this.StartCamera(m_holder);
			}

			if (this.m_camera != null)
			{
				// Taking a picture stops the preview, so it is restarted here before the next part
				// is shot.
				this.m_camera.startPreview();
			}

			// Hide the capture button that will be shown in the
			// onPictureTaken method
			ImageButton btnAddPart = (ImageButton) this.findViewById(R.id.btnAddPart);
			btnAddPart.setVisibility(View.GONE);
			ImageButton btnDoneCapture = (ImageButton) this.findViewById(R.id.btnDoneCapture);
			btnDoneCapture.setVisibility(View.GONE);
			ImageButton btnStartCapture = (ImageButton) this.findViewById(R.id.btnStartCapture);
			btnStartCapture.setVisibility(View.VISIBLE);

			ImageView capturedImageImageView = (ImageView) this.findViewById(R.id.capturedImageImageView);
			capturedImageImageView.setImageDrawable(null);
			capturedImageImageView.setVisibility(View.GONE);

			ImageView instructionsAddPartImageView = (ImageView) this.findViewById(R.id.instructionsAddPartImageView);
			instructionsAddPartImageView.setVisibility(View.VISIBLE);
		}
		else if (p_clickedView.getId() == R.id.btnDoneCapture)
		{
			ImageButton btnStartCapture = (ImageButton) this.findViewById(R.id.btnStartCapture);
			btnStartCapture.setVisibility(View.GONE);
			ImageButton btnAddPart = (ImageButton) this.findViewById(R.id.btnAddPart);
			btnAddPart.setVisibility(View.GONE);
			ImageButton btnDoneCapture = (ImageButton) this.findViewById(R.id.btnDoneCapture);
			btnDoneCapture.setVisibility(View.GONE);

			ViewGroup layoutThumbnails = (ViewGroup) this.findViewById(R.id.layoutThumbnails);

			// Always removes index 0 until the strip is empty, clearing each bitmap first so the
			// thumbnails' memory can be reclaimed.
			while (layoutThumbnails.getChildCount() > 0)
			{
				ImageView currThumbnailView = (ImageView) layoutThumbnails.getChildAt(0);
				currThumbnailView.setImageBitmap(null);
				layoutThumbnails.removeViewAt(0);
			}

			// No more captures follow Done, because every button that could start one is now
			// hidden.
			m_holder = null;
			m_autoFocusHandler = null;
			m_pictureHandler = null;

			// Show loading + progressbar
			ImageView imageViewLoadingIcon = (ImageView) this.findViewById(R.id.imageViewLoadingIcon);
			imageViewLoadingIcon.setVisibility(View.VISIBLE);
			Animation rotate_continously = AnimationUtils.loadAnimation(this, R.anim.rotate_continously);
			imageViewLoadingIcon.startAnimation(rotate_continously);
			final ProgressBar verticalProgressbar = (ProgressBar) this.findViewById(R.id.uploadProgressbar);
			verticalProgressbar.setVisibility(View.VISIBLE);
			ImageView loadingImageView = (ImageView) this.findViewById(R.id.loadingImageView);
			loadingImageView.setVisibility(View.VISIBLE);
			// Keeps back blocked until SendReciepts handles the registration response.
			mDisableBackButton = true;

			RegisterUploadReceiptsTask uploadReceiptsTask = new RegisterUploadReceiptsTask();
			// The string argument is not read by doInBackground; onPostExecute passes the response
			// to SendReciepts on the UI thread.
			uploadReceiptsTask.execute("");
		}
	}


	/*
	 * *****************************************************
	 * SurfaceHolder.Callback implementation
	 * *****************************************************
	 */
	public void surfaceChanged(SurfaceHolder _holder, int format, int p_width, int p_height)
	{
		LogManager.Debug("surfaceChanged");
		if (this.m_previewing == true)
		{
			// Parameters such as preview size are changed only while the preview is stopped.
			this.m_camera.stopPreview();
			this.m_previewing = false;
		}

		if (this.m_camera != null)
		{
			try
			{
				// init the camera for preview with preferable camera params for
				// the device
				initializeCameraParameters(p_width, p_height);

				// Uses the stored holder, which is the one registered in initCamera.
				this.m_camera.setPreviewDisplay(m_holder);
				this.m_camera.startPreview();

				this.m_previewing = true;
			}
			catch (Exception ex)
			{
				LogManager.Error("Error while initializing surface", ex);
			}
		}
	}

	/**
	 * Selects preview and picture sizes that fit the surface's width and height and applies JPEG
	 * output, NV21 preview, no effect, no flash and auto focus. If the camera rejects any of them
	 * with a RuntimeException, a dialog is shown whose OK finishes the activity.
	 */
	protected void initializeCameraParameters(int p_width, int p_height)
	{
		try
		{
			Camera.Parameters params = this.m_camera.getParameters();

			LogManager.Info("initializeCameraParameters: Width=" + p_width + ", Height=" + p_height);

			params.setPictureFormat(ImageFormat.JPEG);
			// JPEG quality runs from 1 to 100; 80 sets the compression of every saved frame.
			params.setJpegQuality(80); // quality of output image and output
										// file

			// for faster preview communication between camera and java code we
			// use
			// YCbCr_420_SP (NV21) format without any encoding
			params.setPreviewFormat(ImageFormat.NV21);

			// Get the available camera preview sizes
			List<Size> supportedPreviewSizes = params.getSupportedPreviewSizes();

			// Get the available camera picture sizes
			List<Size> supportedPictureSizes = params.getSupportedPictureSizes();

			// Both sizes aim at the surface's own dimensions, e.g. an 800x480 surface gives target
			// ratio 1.667 and target height 480.
			Size previewSize = getOptimalPreviewSize(supportedPreviewSizes, p_width, p_height);
			this.mPictureSize = getOptimalPictureSize(supportedPictureSizes, p_width, p_height);

			// Now resize preview and take picture according to the Optimal size
			// of the device
			params.setPreviewSize(previewSize.width, previewSize.height);
			params.setPictureSize(mPictureSize.width, mPictureSize.height);

			params.setColorEffect(Camera.Parameters.EFFECT_NONE);
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			this.m_camera.setParameters(params);
		}
		catch (RuntimeException re)
		{
			LogManager.Error(re);

			// Show a popup dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Could not start camera, please retry").setCancelable(false).setIcon(R.drawable.evvavan_icon)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					});
			builder.show();
		}
	}

	/**
	 * Widens the allowed aspect-ratio gap from 0 in steps of 0.025 until some size fits, then
	 * picks the fitting size whose height is nearest the target. For an 800x480 target with sizes
	 * 640x480 and 854x480, there is no exact match. 854x480 (ratio gap 0.112) fits once the
	 * tolerance passes 0.1, and 640x480 (gap 0.333) never fits. If no ratio fits within the loop,
	 * the fallback ignores ratio and keeps only the height.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h)
	{
		final double ASPECT_TOLERANCE = 0.025;
		double targetRatio = (double) w / h;

		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (double aspectTolerence = 0.0; aspectTolerence < 0.25; aspectTolerence += ASPECT_TOLERANCE)
		{
			// If we already found a size we can break out
			if (optimalSize != null)
				break;

			for (Size size : sizes)
			{
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > aspectTolerence)
					continue;
				// Strict less-than keeps the earliest listed size when two heights are equally
				// close.
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes)
			{
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		LogManager.Info("getOptimalPreviewSize: Width=" + optimalSize.width + ", Height=" + optimalSize.height);
		return optimalSize;
	}

	/**
	 * Same search as getOptimalPreviewSize, but a size counts only above 1048576 pixels. For
	 * example, 2048x1536 (3,145,728 pixels) can be chosen, while 1024x768 (786,432) is skipped in
	 * both passes even when its ratio and height match best.
	 */
	private Size getOptimalPictureSize(List<Size> sizes, int w, int h)
	{
		final double ASPECT_TOLERANCE = 0.025;
		double targetRatio = (double) w / h;

		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (double aspectTolerence = 0.0; aspectTolerence < 0.25; aspectTolerence += ASPECT_TOLERANCE)
		{
			// If we already found a size we can break out
			if (optimalSize != null)
				break;

			for (Size size : sizes)
			{
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > aspectTolerence)
					continue;
				if (size.width * size.height > 1048576) // Min size 1 megapixel
				{
					if (Math.abs(size.height - targetHeight) < minDiff)
					{
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes)
			{
				// The height test runs before the pixel test, so a closer but too-small size does
				// not lower minDiff.
				if (Math.abs(size.height - targetHeight) < minDiff)
				{
					if (size.width * size.height > 1048576) // Min size 1
															// megapixel
					{
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		}

		LogManager.Info("getOptimalPictureSize: Width=" + optimalSize.width + ", Height=" + optimalSize.height);
		return optimalSize;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		LogManager.Debug("surfaceCreated");
		// The camera is opened and attached to this holder here; surfaceChanged configures and
		// starts the preview afterwards.
		this.StartCamera(holder);
	}

	/**
	 * Opens the default camera only when none is held and binds it to the given holder. Any
	 * failure is logged and answered with a dialog whose OK finishes the activity.
	 */
	private void StartCamera(SurfaceHolder holder)
	{
		try
		{
			if (this.m_camera == null)
			{
				// init the camera - get it and set display for the holder
				this.m_camera = Camera.open();
				this.m_camera.setPreviewDisplay(holder);
			}
		}
		catch (Exception ex)
		{
			LogManager.Error("Error opening camera", ex);

			// Show a popup dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Could not start camera, please retry").setCancelable(false).setIcon(R.drawable.evvavan_icon)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					});
			builder.show();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		LogManager.Debug("surfaceDestroyed");
		// The preview flag is cleared together with the camera so the next surfaceChanged does not
		// stop a released camera.
		this.releaseCamera();
		this.m_previewing = false;
	}

	/*
	 * **************************************************** Focus handling class
	 * ****************************************************
	 */
	public class FocusHandler implements Camera.AutoFocusCallback
	{

		/**
		 * Takes the picture whether or not focus succeeded; only the JPEG callback is passed, so
		 * shutter and raw data are not requested.
		 */
		public void onAutoFocus(boolean success, Camera camera)
		{
			LogManager.Info("Focus acquired {ThreadId=" + Thread.currentThread().getId() + ", success=" + success + "}");
			try
			{
				// call the actual take picture event
				System.gc();
				m_camera.takePicture(null, null, m_pictureHandler);
			}
			catch (Exception ex)
			{
				LogManager.Warning("Failed on call to takePicture", ex);
				// No picture will come: the capture button is shown again and back works.
				ScanActivity.this.isAcquiringFocus = false;
				findViewById(R.id.btnStartCapture).setVisibility(View.VISIBLE);
				findViewById(R.id.imageViewProcessingIcon).clearAnimation();
				findViewById(R.id.imageViewProcessingIcon).setVisibility(View.GONE);
				findViewById(R.id.imageViewWorking).setVisibility(View.GONE);
			}
		}
	}

	/*
	 * **************************************************** Picture taking class
	 * ****************************************************
	 */
	public class PictureHandler implements PictureCallback, AnimationListener
	{

		/**
		 * Runs once per capture: restores the add-part and done buttons, writes the full JPEG, and
		 * decodes the same bytes twice. The first decode builds the on-screen image and the second
		 * a thumbnail that animates into the strip.
		 */
		public void onPictureTaken(byte[] data, Camera camera)
		{
			LogManager.Info("onPictureTaken");
			try
			{
				ImageButton btnAddPart = (ImageButton) ScanActivity.this.findViewById(R.id.btnAddPart);
				btnAddPart.setVisibility(View.VISIBLE);
				ImageButton btnDoneCapture = (ImageButton) ScanActivity.this.findViewById(R.id.btnDoneCapture);
				btnDoneCapture.setVisibility(View.VISIBLE);
				ImageView imageViewProcessingIcon = (ImageView) ScanActivity.this.findViewById(R.id.imageViewProcessingIcon);
				imageViewProcessingIcon.setVisibility(View.GONE);
				imageViewProcessingIcon.clearAnimation();
				ImageView imageViewWorking = (ImageView) ScanActivity.this.findViewById(R.id.imageViewWorking);
				imageViewWorking.setVisibility(View.GONE);

				// store a full sized bitmap to a file
				ScanActivity.this.storeFrameToFile(data, ScanActivity.this.m_picturesTaken++);

				// store a preview sized bitmap for the screen
				ByteArrayInputStream previewInputStream = new ByteArrayInputStream(data);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 halves each side, e.g. 2048x1536 decodes to 1024x768.
				options.inSampleSize = 2;
				Bitmap PreviewBitMap = BitmapFactory.decodeStream(previewInputStream, null, options);
				previewInputStream.close();
				LogManager.Info("onPictureTaken: PreviewBitMap Size = " + (PreviewBitMap == null ? 0 : PreviewBitMap.getRowBytes() * PreviewBitMap.getHeight()));

				// update imageview
				if (PreviewBitMap != null)
				{
					ImageView capturedImageImageView = (ImageView) ScanActivity.this.findViewById(R.id.capturedImageImageView);
					capturedImageImageView.setImageBitmap(PreviewBitMap);
					capturedImageImageView.setVisibility(View.VISIBLE);
					capturedImageImageView.invalidate();
				}

				// Get a small sized bitmap for the thumbnail
				ByteArrayInputStream thumbnailInputStream = new ByteArrayInputStream(data);
				options = new BitmapFactory.Options();
				// A sample size of 16 divides each side by 16, e.g. 2048x1536 decodes to 128x96.
				options.inSampleSize = 16;
				Bitmap storedBitmapThumbnail = BitmapFactory.decodeStream(thumbnailInputStream, null, options);
				thumbnailInputStream.close();
				if (storedBitmapThumbnail != null)
				{
					try
					{
						// Position the view to be thumbnail size
						DisplayMetrics metrics = new DisplayMetrics();
						ScanActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
						// 50 density-independent pixels; at density 2.0 this is 100 pixels.
						int thumbnailHeight = (int) (50 * metrics.density);
						int thumbnailWidth = (int) (50 * metrics.density);

						// Now dock it to the bottom of the screen ...
						ImageView currThumbnailToAnimate = new ImageView(ScanActivity.this);
						currThumbnailToAnimate.setImageBitmap(storedBitmapThumbnail);
						ViewGroup layoutPreview = (ViewGroup) ScanActivity.this.findViewById(R.id.layoutPreview);
						layoutPreview.addView(currThumbnailToAnimate);

						// animate the bitmap to the bottom of the screen
						AnimationSet animateThumbnail = new AnimationSet(false);

						// Rotates from 90 to 270 degrees about the centre of a thumbnail-sized
						// box.
						RotateAnimation rotateThumbnailAnimation = new RotateAnimation(90, 270, thumbnailWidth / 2, thumbnailHeight / 2);
						// Starts at the preview-to-thumbnail ratio and shrinks to full size; the
						// integer division truncates, so a 480-pixel-wide preview over a 100-pixel
						// thumbnail starts at scale 4.
						ScaleAnimation scaleThumbnailAnimation = new ScaleAnimation(layoutPreview.getMeasuredWidth() / thumbnailWidth,
								1.0f, layoutPreview.getMeasuredHeight() / thumbnailHeight, 1.0f);
						TranslateAnimation translateThumbnailLocationAnimation = new TranslateAnimation(0,
								(ScanActivity.this.m_picturesTaken - 1) * thumbnailHeight + 46, 0, thumbnailHeight);
						translateThumbnailLocationAnimation.setInterpolator(new AccelerateInterpolator(2.0f));
						animateThumbnail.addAnimation(rotateThumbnailAnimation);
						animateThumbnail.addAnimation(translateThumbnailLocationAnimation);
						animateThumbnail.addAnimation(scaleThumbnailAnimation);
						animateThumbnail.setDuration(400);
						// The animated view was added last to layoutPreview, and onAnimationEnd
						// relies on that to find and remove it.
						animateThumbnail.setAnimationListener(this);
						currThumbnailToAnimate.startAnimation(animateThumbnail);

						// Add the thumbnail of the bitmap and when the
						// animation ends clear the animated image view
						ViewGroup layoutThumbnails = (ViewGroup) ScanActivity.this.findViewById(R.id.layoutThumbnails);
						ImageView currThumbnail = new ImageView(ScanActivity.this);
						currThumbnail.setImageBitmap(storedBitmapThumbnail);
						// Hidden until onAnimationEnd reveals it, so the thumbnail appears where
						// the animation lands.
						currThumbnail.setVisibility(View.GONE);
						int paddingSize = (int) (3 * metrics.density);
						currThumbnail.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
						layoutThumbnails.addView(currThumbnail);
					}
					catch (Exception e)
					{
						LogManager.Error(e);
					}
				}

			}
			catch (Exception ex2)
			{
				LogManager.Error(ex2);
			}
			finally
			{
				// Cleared even when storing or decoding failed, so back and the next capture work
				// again.
				ScanActivity.this.isAcquiringFocus = false;
				System.gc();
			}
		}

		/**
		 * Removes the last child of layoutPreview, taken to be the animated copy, and shows the
		 * last thumbnail in the strip, which onPictureTaken added right after starting the
		 * animation.
		 */
		public void onAnimationEnd(Animation animation)
		{
			try
			{
				ViewGroup layoutPreview = (ViewGroup) ScanActivity.this.findViewById(R.id.layoutPreview);
				((ImageView) layoutPreview.getChildAt(layoutPreview.getChildCount() - 1)).setImageBitmap(null);
				layoutPreview.removeViewAt(layoutPreview.getChildCount() - 1);

				// Now show the thumbnail at the bottom of the screen
				ViewGroup layoutThumbnails = (ViewGroup) ScanActivity.this.findViewById(R.id.layoutThumbnails);
				layoutThumbnails.getChildAt(layoutThumbnails.getChildCount() - 1).setVisibility(View.VISIBLE);
			}
			catch (Exception exp)
			{
				LogManager.Error(exp);
			}
		}

		public void onAnimationRepeat(Animation animation)
		{
		}

		public void onAnimationStart(Animation animation)
		{
		}
	}// end of inner class

	/**
	 * Writes the raw JPEG bytes to a file named from the zero-padded index and a timestamp, e.g.
	 * index 3 gives frame_0003_rawImage_<time>.jpg. The path is added to the list only after the
	 * write and close succeed.
	 */
	protected void storeFrameToFile(byte[] p_rawImageData, int p_frameIndex)
	{
		LogManager.Info("Storing frame to file {FrameIndex=" + p_frameIndex + "}");
		try
		{
			LogManager.Debug("ProcessImage: Start processing image");
			String imageFilePathToProcess = String.format("%s/frame_%04d_rawImage_%s.jpg", getOutputFolderPath(), p_frameIndex, SU
					.GetFileNameDateFormatter().format(new Date()));

			LogManager.Debug("ProcessImage: Start writing captured image file: " + imageFilePathToProcess);

			try
			{
				FileOutputStream bitmapFileOutStream = new FileOutputStream(imageFilePathToProcess);
				bitmapFileOutStream.write(p_rawImageData);
				bitmapFileOutStream.close();
				this.m_storedImageFilesPath.add(imageFilePathToProcess);
				LogManager.Debug("ProcessImage: finished writing captured image file: " + imageFilePathToProcess);
			}
			catch (Exception ex)
			{
				LogManager.Error("Error storing frame for image processing", ex);
			}
		}
		catch (Exception ex)
		{
			LogManager.Error("Error while storing image file", ex);
		}
		finally
		{
			System.gc();
		}
	}

	/**
	 * Returns a folder path to place output images in
	 */
	protected String getOutputFolderPath()
	{
		this.getFilesDir().getAbsolutePath();
		// Images go to a Pictures folder under the external storage root; mkdir creates only that
		// last folder.
		String baseDirectory = Environment.getExternalStorageDirectory().toString();
		String outputFolderFullPath = baseDirectory + "/Pictures";

		File outputFolder = new File(outputFolderFullPath);
		if (!outputFolder.exists())
		{
			outputFolder.mkdir();
		}

		return outputFolderFullPath;
	}

	/**
	 * Handles a registration response of the form {"data": {"receiptid": n, "raw_receipt_id": m}}.
	 * It records a receipt with upload status in the local database and starts
	 * ReceiptUploadService with the user, location, both ids and the saved file paths. Only a
	 * non-null response is processed.
	 */
	protected void SendReciepts(String jSonData)
	{
		if (jSonData != null)
		{
			try
			{
				JSONObject responseObject = new JSONObject(jSonData);

				responseObject = responseObject.getJSONObject("data");

				mReceiptid = responseObject.getInt("receiptid");
				mRawReceiptid = responseObject.getInt("raw_receipt_id");

				Receipt uploadedReceipt = new Receipt();
				uploadedReceipt.setReceiptStatus(Receipt.STATUS_UPLOAD);
				uploadedReceipt.setReceiptID(mReceiptid);
				SU.GetDataHelper().GetReceiptDBHelper().AddReceipt(uploadedReceipt);

				Intent uploaderReceiptIntent = new Intent(ScanActivity.this, ReceiptUploadService.class);
				uploaderReceiptIntent.putExtra("userguid", SU.GetCurrentUser().getUserGUID());
				uploaderReceiptIntent.putExtra("lon", SU.GetLongitude());
				uploaderReceiptIntent.putExtra("lat", SU.GetLatitude());
				uploaderReceiptIntent.putExtra("receiptid", mReceiptid);
				uploaderReceiptIntent.putExtra("rawreceiptid", mRawReceiptid);
				// The ArrayList goes into the intent as a Serializable extra, so the service
				// receives the paths in capture order.
				uploaderReceiptIntent.putExtra("storedImageFilesPath", m_storedImageFilesPath);

				// Once this is non-null, onBackPressed no longer deletes the files, because the
				// service now uses them.
				ServiceComponentName = startService(uploaderReceiptIntent);

				// Flurry Event Log
				Map<String, String> receiptParams = new HashMap<String, String>();
				receiptParams.put("userguid", SU.GetCurrentUser().getUserGUID());
				receiptParams.put("receiptid", Integer.toString(mReceiptid));
				receiptParams.put("lon", Double.toString(SU.GetLongitude()));
				receiptParams.put("lat", Double.toString(SU.GetLatitude()));
				// Logs an analytics event with the user, receipt id and location as string
				// parameters.
				FlurryAgent.logEvent("Receipts_Uploading", receiptParams);
			}
			catch (JSONException e)
			{
				LogManager.Error("PopulateList", e);
			}
			catch (Exception e1)
			{
				LogManager.Error("PopulateList", e1);
			}

			// Runs even after a parse or service failure, so back is re-enabled and the result is
			// OK either way; after such a failure ServiceComponentName stays null and backing out
			// deletes the files.
			mDisableBackButton = false;
			setResult(RESULT_OK, null);
		}
	}

	/**
	 * Deletes every stored path; a failed delete is logged and the loop moves on to the next file.
	 */
	protected void deleteCurrentFiles()
	{
		try
		{
			for (String currFileToDelete : this.m_storedImageFilesPath)
			{
				File fileToDelete = new File(currFileToDelete);
				LogManager.Info("Deleting file {" + fileToDelete.getAbsolutePath() + "}");
				boolean fileDeleted = fileToDelete.delete();
				if (fileDeleted == false)
				{
					LogManager.Error("Deleting file failed {Path=" + fileToDelete.getAbsolutePath() + "}");
				}
			}
		}
		catch (Exception ex)
		{
			LogManager.Error("Error deleting files", ex);
		}
	}

	/**
	 * Builds a request body of the form {"data": {"userguid": ...}} off the UI thread, sends it
	 * through EvvavanUtils.HTTPRequest with the operation name and its action string, and returns
	 * the raw response text.
	 */
	private class RegisterUploadReceiptsTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			JSONObject jObject = new JSONObject();
			try
			{
				jObject.put("data", new JSONObject().put("userguid", SU.GetCurrentUser().getUserGUID()));
			}
			catch (JSONException e)
			{
				// A JSON failure leaves the body as an empty object, and the request is still
				// sent.
				e.printStackTrace();
				LogManager.Error("RegisterUploadReceiptsTask", e);
			}

			return EvvavanUtils.HTTPRequest("RegisterUploadReceipts", "http://tempuri.org/IEvvavanService/RegisterUploadReceipts", jObject
					.toString());
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			LogManager.Info("RegisterUploadReceiptsTask - " + result);
			// onPostExecute runs on the UI thread, so SendReciepts may update views and start the
			// service directly.
			SendReciepts(result);
		}
	}
	
	/**
	 * Sets the upload bar that Done made visible to the given value, within the bar's own range.
	 */
	public void updateProgress(int uploadProgress)
	{
		ProgressBar verticalProgressbar = (ProgressBar) this.findViewById(R.id.uploadProgressbar);
		verticalProgressbar.setProgress(uploadProgress);
	}

	/**
	 * Returns the id from the last handled registration response, or 0 if none has arrived.
	 */
	public int GetReceiptID(){
		return mReceiptid;
	}
}
