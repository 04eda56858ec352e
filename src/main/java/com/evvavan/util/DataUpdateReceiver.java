/*
 * Relays upload results from an upload-service broadcast to the activity given at construction.
 * Each broadcast carries a Status and a receiptid. On a final result the receipt is read, given
 * its new status and saved before any screen reacts, so screens that reload afterwards see the
 * saved state. A scan screen reacts only when it shows that same receipt, while the main screen
 * updates that receipt's progress and reloads its receipts.
 */
package com.evvavan.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.ScanActivity;
import com.evvavan.data.Receipt;

public class DataUpdateReceiver extends BroadcastReceiver {
	/**
	 * Fixed for the receiver's life. The dispatch below compares its exact class, so subclasses of
	 * ScanActivity or EvvavanActivity match neither branch.
	 */
	private Activity activity;

	public DataUpdateReceiver(Activity currentActivity){
		activity=currentActivity;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts whose BroadcastName extra names another sender are ignored.
		if(intent.getExtras().getString("BroadcastName").equals("com.evvavan.services.ReceiptUploadService")){
			String Status = intent.getExtras().getString("Status");
			int receiptid=intent.getExtras().getInt("receiptid");
			if(Status.equals("UploadedSuccessful")){
				EvvavanUtils SU = EvvavanUtils.Instance();
				Receipt rcpt=SU.GetDataHelper().GetReceiptDBHelper().GetReceipt(receiptid);
				// A receipt id the database does not return causes no status change and no screen
				// update.
				if(rcpt!=null){
					rcpt.setReceiptStatus(Receipt.STATUS_PENDING);
					SU.GetDataHelper().GetReceiptDBHelper().UpdateReceipt(rcpt);
					if(activity.getClass() == ScanActivity.class){
						ScanActivity SA=(ScanActivity)activity;
						int ReceiptID=SA.GetReceiptID();
						// The scan screen closes only for its own receipt, after raising the
						// shared refresh-receipts flag.
						if (ReceiptID==receiptid){
							EvvavanUtils.Instance(SA).SetRefreshReceiptsFlag();
							SA.finish();
						}
					}
					if(activity.getClass() == EvvavanActivity.class){
						EvvavanActivity SA=(EvvavanActivity)activity;
						// Completion is shown as 100 percent with the receipt's new status, and
						// then receipts are reloaded with false.
						SA.RefreshReceiptUploadProgress(receiptid, Receipt.STATUS_PENDING, 100);
						SA.ReloadReceipts(false);

					}
				}
			}else if(Status.equals("UploadedFailed")){
				EvvavanUtils SU = EvvavanUtils.Instance();
				Receipt rcpt=SU.GetDataHelper().GetReceiptDBHelper().GetReceipt(receiptid);
				if(rcpt!=null){
					rcpt.setReceiptStatus(Receipt.STATUS_ERROR);
					SU.GetDataHelper().GetReceiptDBHelper().UpdateReceipt(rcpt);
					if(activity.getClass() == ScanActivity.class){
						ScanActivity SA=(ScanActivity)activity;
						int ReceiptID=SA.GetReceiptID();
						if (ReceiptID==receiptid){
							Toast.makeText(SA, "Upload failed.", Toast.LENGTH_LONG).show();
							EvvavanUtils.Instance(SA).SetRefreshReceiptsFlag();
							SA.finish();
						}
					}
					if(activity.getClass() == EvvavanActivity.class){
						EvvavanActivity SA=(EvvavanActivity)activity;
						SA.RefreshReceiptUploadProgress(receiptid, Receipt.STATUS_ERROR, 100);
						SA.ReloadReceipts(false);
					}

				}
			}else if(Status.equals("UploadedPart")){
				// Partial progress writes nothing to the database. It only forwards
				// UploadProgress, for example 40, to the matching scan screen or to the main
				// screen's row under STATUS_UPLOAD.
				int UploadProgress=intent.getExtras().getInt("UploadProgress");
				LogManager.Info("receiptid="+ receiptid);
				if(activity.getClass() == ScanActivity.class){
					ScanActivity SA=(ScanActivity)activity;
					int ReceiptID=SA.GetReceiptID();
					if (ReceiptID==receiptid){
						SA.updateProgress(UploadProgress);
					}
				}
				if(activity.getClass() == EvvavanActivity.class){
					((EvvavanActivity)activity).RefreshReceiptUploadProgress(receiptid, Receipt.STATUS_UPLOAD, UploadProgress);
				}
			}
		}

	}

}
