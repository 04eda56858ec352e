/*
 * Drives ScanActivity with a Robolectric camera shadow whose takePicture hands back the test JPEG,
 * or throws while broken is set. takePicture presses capture and then fires the auto-focus
 * callback on the activity's camera, after which the activity takes the picture. The first test
 * captures two parts, then runs the upload service that Done starts and checks the receipt status,
 * the part files and the requests. The second checks that a failed capture leaves the screen
 * usable.
 */
package com.evvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.evvavan.activities.ScanActivity;
import com.evvavan.data.Receipt;
import com.evvavan.services.ReceiptUploadService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Config(shadows = ScanTest.JpegCamera.class)
public class ScanTest extends AppTestBase {

	/** The host's camera: its picture is a JPEG made here. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The flag is static so a test can switch it on around one capture, and it is reset in a
		 * finally block so it never stays set for later tests.
		 */
		static boolean broken;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (broken)
				throw new RuntimeException("takePicture failed");
			// Only the JPEG callback is called, with a null camera, and the shutter and raw
			// callbacks are ignored.
			jpeg.onPictureTaken(jpeg(), null);
		}
	}

	static void takePicture(ScanActivity scan) throws Exception {
		scan.findViewById(R.id.btnStartCapture).performClick();
		// m_camera is private, so reflection is needed to reach the Camera the activity opened and
		// fire its auto-focus callback.
		Field field = ScanActivity.class.getDeclaredField("m_camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
	}

	@Test
	public void capturedPartsAreUploadedAndTheScanScreenCloses() throws Exception {
		startApp();
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		takePicture(scan);
		// After the first picture the add-part button is shown.
		assertTrue(scan.findViewById(R.id.btnAddPart).isShown());
		scan.findViewById(R.id.btnAddPart).performClick();
		takePicture(scan);
		recordRequests(true);
		scan.findViewById(R.id.btnDoneCapture).performClick();

		// Done stores the receipt with STATUS_UPLOAD and starts ReceiptUploadService with its
		// receiptid and the two stored image paths.
		Intent upload = startedService(ReceiptUploadService.class);
		int id = upload.getIntExtra("receiptid", 0);
		assertEquals(Receipt.STATUS_UPLOAD, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(id).getReceiptStatus());
		ArrayList<String> files = upload.getStringArrayListExtra("storedImageFilesPath");
		assertEquals(2, files.size());

		// Running the service uploads both parts. The scan screen then closes, the receipt moves
		// to STATUS_PENDING and the part files are deleted.
		Robolectric.buildService(ReceiptUploadService.class, upload).create().startCommand(0, 1);
		waitFor(() -> scan.isFinishing());
		assertEquals(Receipt.STATUS_PENDING, su().GetDataHelper().GetReceiptDBHelper().GetReceipt(id).getReceiptStatus());
		assertFalse(new File(files.get(0)).exists());
		assertEquals(2, sent("UploadSinglePhoto").size());
		// The service writes JSON with a space after each colon, so the match includes it.
		assertTrue(sent("UploadSinglePhoto").get(1).contains("\"commit\": 1"));
	}

	@Test
	public void aPictureTheCameraFailsToTakeLeavesTheScreenReadyAgain() throws Exception {
		startApp();
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		JpegCamera.broken = true;
		try {
			takePicture(scan);
		} finally {
			JpegCamera.broken = false;
		}
		// After the exception the capture button is shown again, and back still finishes the
		// screen.
		assertTrue(scan.findViewById(R.id.btnStartCapture).isShown());
		scan.onBackPressed();
		assertTrue(scan.isFinishing());
	}
}
