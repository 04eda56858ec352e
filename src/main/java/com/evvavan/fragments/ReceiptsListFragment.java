/*
 * Shows the user's receipts in a horizontal gallery, with a detail panel for the selected one. On
 * creation it binds receipts from the local database, then GetUserReceiptsTask fetches the server
 * list, and PopulateList merges it and refreshes the gallery and selection. Selection goes through
 * SetReceipt into UpdateReceiptData. That method shows a status message, sample item rows, or the
 * receipt picture. The picture comes from the file cache, or else from GetReceiptImageTask and
 * ProcessImage. Vertical flings and taps are passed to the host's IOnScrollEvents callback, and
 * enableFling is shared between the gesture handlers and UpdateScrolledLayout.
 */
package com.evvavan.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.activities.ReceiptPictureActivity;
import com.evvavan.adapters.ReceiptListIconAdapter;
import com.evvavan.data.PurchaseItem;
import com.evvavan.data.Receipt;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.ui.ObservableScrollView;
import com.evvavan.ui.ScrollViewListener;
import com.evvavan.util.FileCache;
import com.evvavan.util.IOnScrollEvents;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptsListFragment extends LocalActivityManagerFragment implements ScrollViewListener {
	EvvavanUtils SU =  null;
	ArrayList<Object> ReceiptItemsList;
	ShoppingListPrice CurrentShoppingListPrice;
	/**
	 * Root view inflated in onCreateView; every view lookup in this class goes through it, so no
	 * other method may run before onCreateView.
	 */
	private RelativeLayout rl;
	/**
	 * Receipts read from the local database; it is handed to the adapter, replaced by
	 * UpdateGallery, and its size decides whether the empty-state image and drag hint show.
	 */
	private ArrayList<Receipt> ReceiptList;
	/**
	 * The host activity, cast in onAttach; touch, fling, selection and delete handlers all call
	 * it, so they need the fragment attached.
	 */
	private IOnScrollEvents mCallback;
	/**
	 * Kept from onCreateView so the delete dialog can be inflated later.
	 */
	LayoutInflater layoutInflater;
	/**
	 * Maps a receipt ID string to a file holding that receipt's downloaded picture;
	 * UpdateReceiptData reads it and ProcessImage writes it.
	 */
	private FileCache fileCache;
	/**
	 * Gate for both fling handlers: cleared when a gallery touch or item click scrolls the host
	 * down, and set back to true one second after UpdateScrolledLayout runs, from a background
	 * thread.
	 */
	private boolean enableFling;
	/**
	 * While true, SetReceipt drops one non-null receipt and clears the flag; onCreateView sets it
	 * just before the first reload.
	 */
	private Boolean ForceSecondSelection;
	/**
	 * Builds the view tree, wires touch, selection and context-menu handlers, binds local receipts
	 * to the gallery, and starts the first server reload.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		layoutInflater = inflater;
		ReceiptItemsList = new ArrayList<Object>();
		rl = (RelativeLayout) inflater.inflate(R.layout.receiptsgallerylayout, container, false);
		SU = EvvavanUtils.Instance();
		
		fileCache = new FileCache(getActivity());
		
		enableFling = true;
		// One detector and listener are shared by the detail panel and the drag hint, so taps and
		// flings behave the same on both.
		final GestureDetector receiptGestureDetector = new GestureDetector(new ReceiptGestureDetector());
		
		final View.OnTouchListener receiptGestureListener = new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		            return receiptGestureDetector.onTouchEvent(event);
		        }
		    };
		    
		RelativeLayout receiptRelativeLayout = (RelativeLayout) rl.findViewById(R.id.receiptRelativeLayout);
		receiptRelativeLayout.setOnTouchListener(receiptGestureListener);
		 
		 View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
		 draggableLinearLayout.setOnTouchListener(receiptGestureListener);
	
		 // Local receipts are bound first so the gallery has content before the server replies.
		 ReceiptList = SU.GetDataHelper().GetReceiptDBHelper().getAllReceipts();
		 final GestureDetector galleryGestureDetector = new GestureDetector(new GalleryGestureDetector());

		 final View.OnTouchListener galleryGestureListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// While scrolled up, any touch on the gallery first scrolls the host down
					// and blocks flings until UpdateScrolledLayout turns them back on.
					if ( mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP )
					{
						enableFling = false;
						mCallback.scrollDown();
					}
					// The host's swipe is turned off on ACTION_DOWN and back on at ACTION_UP;
					// other actions, such as moves, leave it unchanged.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mCallback.setSwipe(false);
						break;
					case MotionEvent.ACTION_UP:
						mCallback.setSwipe(true);
						break;
					}
					
					// The detectors' onFling returns false, so the gallery still receives the
					// event and scrolls itself.
					return galleryGestureDetector.onTouchEvent(event);
				}
			};
		 
		 Gallery receiptsGallery = (Gallery) rl.findViewById(R.id.gallery);
		 
		 ReceiptListIconAdapter adapter = new ReceiptListIconAdapter(getActivity(), ReceiptList);
		 receiptsGallery.setAdapter(adapter);
		 receiptsGallery.setOnTouchListener(galleryGestureListener);
		 // Tapping a gallery item scrolls the host down and blocks flings until
		 // UpdateScrolledLayout turns them back on.
		 receiptsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					   enableFling = false;
					   mCallback.scrollDown();
				   }
				  });
		 
		 // A long press on a gallery item opens the menu built in onCreateContextMenu.
		 registerForContextMenu(receiptsGallery);

		 // Selection is what drives the detail panel; when nothing is selected the panel is
		 // hidden.
		 receiptsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ReceiptListIconAdapter RLIA = (ReceiptListIconAdapter) parent.getAdapter();
					Receipt element = RLIA.ReceiptList.get(position);

					SetReceipt(element);
	        	 }
				public void onNothingSelected(AdapterView<?> parent) {
					SetReceipt(null);
				}
			});
		 
		 // With the flag set, the first non-null SetReceipt call is dropped, whether it comes from
		 // the gallery's selection callback or from PopulateList. The gallery spinner is shown
		 // only when the local list is empty.
		 ForceSecondSelection = true;
		 ReloadReceipts(ReceiptList.isEmpty());
		 
		 return rl;

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The item's id is the gallery's view id; onContextItemSelected recognizes the entry by
		// this title.
		menu.add(ContextMenu.NONE, v.getId(), ContextMenu.NONE, "Delete Receipt"); 
	}
	
	
	@Override
	public boolean onContextItemSelected(final MenuItem item){

		boolean status = true;
		// Only the delete entry is handled; any other item returns false so the framework can
		// offer it elsewhere.
		if (item.getTitle() == "Delete Receipt"){
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The menu info's position is the long-pressed gallery item, read here only to build
			// the dialog text.
			final Receipt rcpt = ReceiptList.get(info.position);
			
			RelativeLayout dialogRelativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.usermessageyesnolayout, null);
			TextView tv = (TextView) dialogRelativeLayout.findViewById(R.id.userMessageTextView);
			
			tv.setText("Delete " + rcpt.getStoreName() + " receipt from date " + EvvavanUtils.GetDateFormatter().format(rcpt.getReceiptDate()));
		
			final Dialog dlg = new Dialog(getActivity(), R.style.CustomDialogTheme);
			dlg.setContentView(dialogRelativeLayout);
		
			Button yesBtn = (Button) dialogRelativeLayout.findViewById(R.id.btnYes);
			yesBtn.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// The receipt is read again when Yes is clicked, at the same position.
					Receipt rcpt = ReceiptList.get(info.position);
		    		Gallery receiptsGallery = (Gallery) rl.findViewById(R.id.gallery);
					
		    		ReceiptListIconAdapter adapter = (ReceiptListIconAdapter) (receiptsGallery).getAdapter();
		    		// Order: delete from the local database, remove from the adapter, then ask the
		    		// server in the background; that task's completion makes the host reload
		    		// ticker and coupon data.
		    		SU.GetDataHelper().GetReceiptDBHelper().DeleteReceipt(rcpt);
	    			adapter.removeItem(info.position);
	    			
	    			adapter.notifyDataSetChanged();
	    
	    			DeleteReceiptsTask deleteReceiptsTask = new DeleteReceiptsTask ();
					deleteReceiptsTask.execute(new Integer[] { rcpt.getReceiptID() });
	    			
					ImageView imageViewNoScannedReceipts = (ImageView)rl.findViewById(R.id.imageViewNoScannedReceipts);
					imageViewNoScannedReceipts.setVisibility((ReceiptList.size()==0?View.VISIBLE:View.INVISIBLE));
					
	    			// When the deleted receipt was the selected one, a neighbor is shown instead.
	    			// Example with three items: deleting selected position 2 leaves count 2, equal
	    			// to the position, so item 1, the new last, is shown; deleting position 0
	    			// shows the item that moved into position 0.
	    			int selectedPosition = receiptsGallery.getSelectedItemPosition();
	    			if ( info.position == selectedPosition)
	    			{
	    				if (receiptsGallery.getAdapter().getCount()==0)
	    					SetReceipt(null);
		    			else if (info.position == receiptsGallery.getAdapter().getCount() ) // if last receipt was deleted
		    			{
		    				Receipt nextReceipt = (Receipt) receiptsGallery.getAdapter().getItem(receiptsGallery.getAdapter().getCount()-1);
		    				SetReceipt(nextReceipt);
		    			}
		    			else 
		    			{
		    				Receipt nextReceipt = (Receipt) receiptsGallery.getAdapter().getItem(info.position);
		    				SetReceipt(nextReceipt);
		    			}
	    			}
	    			View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
	    			
	    			// The drag hint shows only when there are no receipts and the host is
	    			// scrolled down.
	    			draggableLinearLayout.setVisibility((ReceiptList.size()==0 && mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_DOWN)?View.VISIBLE:View.GONE);

					// The dialog closes only after the list, gallery and panel are updated.
					dlg.dismiss();
				}
			});
			
			Button noBtn = (Button) dialogRelativeLayout.findViewById(R.id.btnNo);
			noBtn.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
	
			dlg.show();
			status = true;
		}
		else{
			status =  false;
		}
		
		return status;

	}
	
	/**
	 * A null receipt hides the detail panel. A non-null receipt makes the panel visible and fills
	 * it through UpdateReceiptData, except for the one call dropped while ForceSecondSelection is
	 * set.
	 */
	public void SetReceipt(Receipt CurentItem)
	{
		if (CurentItem != null && ForceSecondSelection )
			ForceSecondSelection = false;
		else
		{
			if (CurentItem == null)
				rl.findViewById(R.id.receiptRelativeLayout).setVisibility(View.GONE);
			else
			{
				if (rl.findViewById(R.id.receiptRelativeLayout).getVisibility()==View.GONE)
					 rl.findViewById(R.id.receiptRelativeLayout).setVisibility(View.VISIBLE);
				UpdateReceiptData(CurentItem);
			}
		}
	}
	/**
	 * Clears old item rows, hides the picture and its loading panel, then fills the panel by
	 * receipt status. A completed sample receipt gets item rows; a completed non-sample receipt
	 * gets its picture, from cache or by download. Each path ends by storing the receipt as the
	 * panel's tag for the tap handler.
	 */
	public void UpdateReceiptData(Receipt rcpt)
	{
		RelativeLayout receiptRelativeLayout = (RelativeLayout) rl.findViewById(R.id.receiptRelativeLayout);
		ImageView receiptStorePicture = (ImageView) receiptRelativeLayout.findViewById(R.id.receiptStorePicture);
		
		LinearLayout itemsLinearLayout = (LinearLayout) receiptRelativeLayout.findViewById(R.id.ReceiptItemLayout);
		itemsLinearLayout.removeAllViews();
		receiptRelativeLayout.findViewById(R.id.receiptPictureImageView).setVisibility(View.INVISIBLE);
		rl.findViewById(R.id.LoadingReceiptImageLinearLayout).setVisibility(View.INVISIBLE);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int numberOfItemsInReceipt = 0;
		// Formats only the fractional part: 0.34 gives ".34", and substring(1) drops the dot to
		// leave "34"; a whole amount gives "00".
		DecimalFormat df = new DecimalFormat(".00");
		// Only a completed receipt is ready to show. Any other status shows a message panel with
		// no price or store image and clears the click listener.
		if ( rcpt.getReceiptStatus() != Receipt.STATUS_COMPLETED ) // receipt not available yet
		{
			((TextView) receiptRelativeLayout.findViewById(R.id.totalReceiptPriceTextView)).setText("");
			((TextView) receiptRelativeLayout.findViewById(R.id.totalReceiptPriceCentsTextView)).setText("");
			receiptStorePicture.setImageBitmap(null);
			receiptRelativeLayout.setOnClickListener(null);
			receiptRelativeLayout.findViewById(R.id.errorMessageReceiptLayout).setVisibility(View.VISIBLE);
			receiptRelativeLayout.findViewById(R.id.receiptSeperator1).setVisibility(View.INVISIBLE);
			receiptRelativeLayout.findViewById(R.id.receiptSeperator2).setVisibility(View.INVISIBLE);
			
		    switch (rcpt.getReceiptStatus())
		    {
		    	// An error uses the server's header and description only when both are non-empty,
		    	// and falls back to a scan-again message otherwise.
		    	case Receipt.STATUS_ERROR:
				{
					if ( rcpt.getReceiptStatusDescription()!=null && rcpt.getReceiptStatusDescription().length() != 0 &&
						 rcpt.getReceiptStatusHeader()!=null && rcpt.getReceiptStatusHeader().length() != 0 )
					{
						((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageHeaderTextView)).setText(rcpt.getReceiptStatusHeader());
						((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageTextView)).setText(rcpt.getReceiptStatusDescription());
					}
					else
					{
						((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageHeaderTextView)).setText(getResources().getString(R.string.oops));
						((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageTextView)).setText(getResources().getString(R.string.scan_again));
					}
					// Errors hide the upload bar; only the upload case shows it.
					receiptRelativeLayout.findViewById(R.id.uploadProgressbar).setVisibility(View.GONE);
					
					break;
				}
		    	// An upload shows the stored upload percentage both as text and on the progress
		    	// bar.
		    	case Receipt.STATUS_UPLOAD:
		    	{
		    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageHeaderTextView)).setText(getResources().getString(R.string.receipt_processing));
		    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageHeaderTextView)).setText(getResources().getString(R.string.receipt_processing));
		    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageTextView)).setText(rcpt.getUploadProgress() + "%  processed");
		    		
		    		// The bar uses the receipt's stored upload percentage, the same value shown in
		    		// the text above.
		    		receiptRelativeLayout.findViewById(R.id.uploadProgressbar).setVisibility(View.VISIBLE);
		    		((ProgressBar) receiptRelativeLayout.findViewById(R.id.uploadProgressbar)).setProgress(rcpt.getUploadProgress());
		    		
		    		break;
		    	}
		    	// Every other status uses the server's header and description when both are
		    	// non-empty, else a processing message.
		    	default:
		    	{
		    		if ( rcpt.getReceiptStatusDescription()!=null && rcpt.getReceiptStatusDescription().length() != 0 &&
		    			 rcpt.getReceiptStatusHeader()!=null && rcpt.getReceiptStatusHeader().length() != 0 )
					{
		    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageHeaderTextView)).setText(rcpt.getReceiptStatusHeader());
			    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageTextView)).setText(rcpt.getReceiptStatusDescription());
					}
					else
					{
		    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageHeaderTextView)).setText(getResources().getString(R.string.receipt_processing));
		    		((TextView) receiptRelativeLayout.findViewById(R.id.errorMessageTextView)).setText(getResources().getString(R.string.ready_shortly));
					}
		    		receiptRelativeLayout.findViewById(R.id.uploadProgressbar).setVisibility(View.GONE);
		    		break;
		    	}
		    }
		    

		    // The tag lets a tap find this receipt; the tap handler ignores it unless the receipt
		    // is completed.
		    receiptRelativeLayout.setTag(rcpt);
		}
		else
		{
			receiptRelativeLayout.findViewById(R.id.errorMessageReceiptLayout).setVisibility(View.INVISIBLE);
			receiptRelativeLayout.findViewById(R.id.receiptSeperator1).setVisibility(View.VISIBLE);
			receiptRelativeLayout.findViewById(R.id.receiptSeperator2).setVisibility(View.VISIBLE);
			
			// Whole and cents parts are hidden when the price is zero or negative, though their
			// text is still set below.
			receiptRelativeLayout.findViewById(R.id.totalReceiptPriceTextView).setVisibility((rcpt.getReceiptPrice() > 0)?View.VISIBLE:View.INVISIBLE);
			receiptRelativeLayout.findViewById(R.id.totalReceiptPriceCentsTextView).setVisibility((rcpt.getReceiptPrice() > 0)?View.VISIBLE:View.INVISIBLE);
		
			((TextView) receiptRelativeLayout.findViewById(R.id.totalReceiptPriceTextView)).setText(String.format("$%.0f.", Math.floor(rcpt.getReceiptPrice())));

			// Price 12.34 shows "$12." in the whole-part view and, from here, "34" in the cents
			// view.
			String resultBasketPrice = df.format(rcpt.getReceiptPrice() - Math.floor(rcpt.getReceiptPrice() ));
			
			((TextView) receiptRelativeLayout.findViewById(R.id.totalReceiptPriceCentsTextView)).setText(resultBasketPrice.substring(1));
				
			// The store logo loads through the shared image loader into the panel's store picture
			// view.
			SU.GetImageLoader().DisplayImageScaled(rcpt.getStoreImageLink(), receiptStorePicture);
			// Sample receipts list their items as rows; any other completed receipt shows its
			// picture instead.
			if ( rcpt.getISSample() )
			{
				// Row count is capped by the screen height; see GetNumberOfItemsToDisplay.
				int numberOfItemsToDisplay = GetNumberOfItemsToDisplay();
				// Both counters advance together, so the loop ends at the end of the item list or
				// at the cap, whichever comes first.
				for (int index = 0; index < rcpt.getReceiptItemsList().size() && numberOfItemsInReceipt < numberOfItemsToDisplay; index++,numberOfItemsInReceipt++) {
					PurchaseItem PI = rcpt.getReceiptItemsList().get(index);
					RelativeLayout receiptlistitem_item = (RelativeLayout) inflater.inflate(R.layout.receiptlistitem_item, null);
			    	
					((TextView) receiptlistitem_item.findViewById(R.id.ItemName)).setText(PI.getItemName());
		
					((TextView) receiptlistitem_item.findViewById(R.id.ItemQuantity)).setText(String.format("%.0f", PI.getItemQuantity()));
					
					// Rounded to cents, so 25 at 1.16 shows as $29.00 and not as $28. with 00 cents.
					double Price = Math.round(PI.getItemPrice() * PI.getItemQuantity() * 100) / 100.0;
					
					((TextView) receiptlistitem_item.findViewById(R.id.totalPriceTextView)).setText(String.format("$%.0f.", Math.floor(Price)));
		
					String result = df.format(Price - Math.floor(Price));
					
					((TextView) receiptlistitem_item.findViewById(R.id.totalPriceCentsTextView)).setText(result.substring(1));

					// The last row drawn, whether the list's end or the cap, hides its separator
					// line.
					if (index == (rcpt.getReceiptItemsList().size() - 1) || index == numberOfItemsToDisplay - 1)
					{
						receiptlistitem_item.findViewById(R.id.PriceSeperator).setVisibility(View.INVISIBLE);
					}
					itemsLinearLayout.addView(receiptlistitem_item);
				}
			}
			else	   
			{
				 // The loading panel is shown while the cache is checked; it is hidden again on a
				 // hit or by ProcessImage.
				 rl.findViewById(R.id.LoadingReceiptImageLinearLayout).setVisibility(View.VISIBLE);
				 ImageView receiptPictureImageView = (ImageView) receiptRelativeLayout.findViewById(R.id.receiptPictureImageView);
				 receiptPictureImageView.setImageDrawable(null);
				 receiptPictureImageView.invalidate();
				 receiptPictureImageView.setVisibility(View.VISIBLE);
				 // The cache key is the receipt ID as a string, the same key ProcessImage saves
				 // under.
				 File f = fileCache.getFile(Integer.toString(rcpt.getReceiptID()));
				 Bitmap bmp = EvvavanUtils.decodeFile(f, 0);
				 
				 if ( bmp != null )
				 {
					 receiptPictureImageView.setImageBitmap(bmp);
					 // fit image to the width of the screen
		  		     Matrix matrix = receiptPictureImageView.getImageMatrix();
		 		     // Scales to the view width: an 800-wide view and a 1600-wide bitmap give 0.5.
		 		     // Before layout the width is 0, which gives 0, and a fixed factor is used
		 		     // instead.
		 		     float scaleFactor =(float)receiptPictureImageView.getWidth() / receiptPictureImageView.getDrawable().getIntrinsicWidth();
		 		     if ( scaleFactor == 0 )
		 		    	 scaleFactor = 1.5625f;
				     matrix.setScale(scaleFactor, scaleFactor, 0, 0);
				     receiptPictureImageView.setImageMatrix(matrix);
				     
				     
				     // On a cache hit the spinner stops at once, since no download runs.
				     ImageView imageViewLoadingReceiptImageIcon =(ImageView) rl.findViewById(R.id.imageViewLoadingReceiptImageIcon);
				     imageViewLoadingReceiptImageIcon.clearAnimation();
				     rl.findViewById(R.id.LoadingReceiptImageLinearLayout).setVisibility(View.INVISIBLE);
				 }
				 else
				 {
					// On a cache miss the spinner keeps turning until ProcessImage handles the
					// reply.
					GetReceiptImageTask receiptImageTask = new GetReceiptImageTask();
				   
					ImageView imageViewLoadingReceiptImageIcon =(ImageView) rl.findViewById(R.id.imageViewLoadingReceiptImageIcon);
					Animation rotate_continously = AnimationUtils.loadAnimation(rl.getContext(), R.anim.rotate_continously);
	    			imageViewLoadingReceiptImageIcon.startAnimation(rotate_continously);
	    			
					receiptImageTask.execute(new Integer[] { rcpt.getReceiptID() });
				 }
				
			}
		    // The tap handler reads this tag to decide whether to open the full picture.
		    receiptRelativeLayout.setTag(rcpt);
		}
	}
	/**
	 * Rows = floor((height − 464) / 48), at least 3. Height 800 gives floor(336/48) = 7; height
	 * 600 gives floor(136/48) = 2, raised to 3.
	 */
	private int GetNumberOfItemsToDisplay() {
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 

		int numberOfReceipts = (int) Math.floor((display.getHeight() - 464)	/ 48.0);

		if (numberOfReceipts<=3)
			numberOfReceipts = 3;
		return numberOfReceipts;
	}

	/**
	 * Re-reads all receipts from the database and hands the new list to the adapter; nothing
	 * happens before an adapter is set.
	 */
	private void UpdateGallery()
	{
		Gallery receiptsGallery = (Gallery) rl.findViewById(R.id.gallery);
		ReceiptListIconAdapter adapter = (ReceiptListIconAdapter) (receiptsGallery).getAdapter();
		if (adapter!=null)
		{
			ReceiptList = SU.GetDataHelper().GetReceiptDBHelper().getAllReceipts();
			adapter.ReceiptList = ReceiptList;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With start true, the gallery is hidden and the loading icon and title show with a spinning
	 * animation. With false, the gallery returns, the animation stops, and the empty-state image
	 * shows only if ReceiptList is empty.
	 */
	private void SetGalleryProgress(boolean start)
	{
		Gallery receiptsGallery = ((Gallery) rl.findViewById(R.id.gallery));
		receiptsGallery.setVisibility(start?View.INVISIBLE:View.VISIBLE);
		ImageView imageViewLoadingIcon =(ImageView) rl.findViewById(R.id.imageViewLoadingIcon);
		ImageView imageViewNoScannedReceipts = (ImageView)rl.findViewById(R.id.imageViewNoScannedReceipts);
		TextView imageViewLoadingTitle = ((TextView) rl.findViewById(R.id.imageViewLoadingTitle));

		imageViewLoadingIcon.setVisibility(start?View.VISIBLE:View.INVISIBLE);
		imageViewNoScannedReceipts.setVisibility(start?View.INVISIBLE:ReceiptList.size()==0?View.VISIBLE:View.INVISIBLE);
		imageViewLoadingTitle.setVisibility(start?View.VISIBLE:View.INVISIBLE);
		if (start)
		{
			Animation rotate_continously = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_continously);
			imageViewLoadingIcon.startAnimation(rotate_continously);
		}
		else
			imageViewLoadingIcon.clearAnimation();
	}
	
	/**
	 * Hides the panel and starts the server fetch; when asked, also refreshes from the database
	 * and shows the gallery spinner. The task's completion hides the spinner either way.
	 */
	public void ReloadReceipts(Boolean ShowGalleryProgress)
	{
		SetReceipt(null);
		GetUserReceiptsTask userReceiptsTask = new GetUserReceiptsTask();
		userReceiptsTask.execute("");
		if ( ShowGalleryProgress )
		{
			UpdateGallery();
			SetGalleryProgress(true);
		}
	}
	
	
	
	/**
	 * Expects a reply shaped {"data":{"items":[...]}}; a null reply changes nothing. Any parse or
	 * other exception is logged and the screen is left as it was.
	 */
	protected void PopulateList(String jSonData)
	{
		if (jSonData != null)
		{
			try
			{
			    JSONObject jObj = new JSONObject(jSonData);
				// The array is read from the "items" entry inside "data".
				JSONArray shopping_lists = jObj.getJSONObject("data").getJSONArray("items");
				
				ArrayList<Receipt> tempReceiptList = new ArrayList<Receipt>();
			
			    // Walking the array from its end puts tempReceiptList in reverse server order.
			    // Deleted receipts are left out, and positions in this list are what the
			    // selection below indexes.
			    for (int i = shopping_lists.length()-1; i >= 0; i--) {
			    	
			        JSONObject e = shopping_lists.getJSONObject(i);
			        if (e != null) 
			        {
			        	Receipt n = new Receipt (e);
			        	if ( n.getReceiptStatus() != Receipt.STATUS_DELETED )
			        		tempReceiptList.add(n);
			        }
			    }
				// The gallery is rebuilt from the database only when this call reports a change.
				Boolean IsListChanged = SU.UpdateReceipts(tempReceiptList); 
				
				if ( IsListChanged )
					UpdateGallery();
							
				Gallery receiptsGallery = ((Gallery) rl.findViewById(R.id.gallery));
				if (!tempReceiptList.isEmpty())
				{
					// The gallery's selected position is used as an index into the new list; with
					// no selection the first receipt is shown.
					if ( receiptsGallery.getSelectedItemPosition() <0 ) 
						SetReceipt(tempReceiptList.get(0));
					else
					{
						SetReceipt(tempReceiptList.get(receiptsGallery.getSelectedItemPosition()));
					}
				}

				ImageView imageViewNoScannedReceipts = (ImageView)rl.findViewById(R.id.imageViewNoScannedReceipts);
				// The empty state follows the raw server count, taken before deleted receipts were
				// filtered out.
				imageViewNoScannedReceipts.setVisibility((shopping_lists.length()==0?View.VISIBLE:View.INVISIBLE));
				receiptsGallery.setVisibility(shopping_lists.length()==0?View.INVISIBLE:View.VISIBLE);
				
				
				View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
				
				// The drag hint shows only when no receipts are stored and the host is scrolled
				// down.
				draggableLinearLayout.setVisibility((ReceiptList.size()==0 && mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_DOWN)?View.VISIBLE:View.GONE);
				
		    } catch (JSONException e) {
		    	LogManager.Error("PopulateList",e);
			}
			catch (Exception ex) {
				LogManager.Error("PopulateList",ex);
	    	}
		}
	}
	
	
	/**
	 * Works only on the selected gallery receipt, matched by ID. Progress comes from the
	 * zero-based part number: part 1 of 4 gives (1+1)*100/4 = 50; integer division makes part 0 of
	 * 3 give 33.
	 */
	public void RefreshReceiptUploadProgress(Receipt rcpt)
	{
		Gallery receiptsGallery = ((Gallery) rl.findViewById(R.id.gallery));
		ReceiptListIconAdapter RLIA = (ReceiptListIconAdapter) receiptsGallery.getAdapter();
		// Only the receipt selected in the gallery gets its bar updated; the lookup uses the
		// selected position as an index, and with no selection nothing is updated.
		Receipt element = receiptsGallery.getSelectedItemPosition() < 0 ? null : RLIA.ReceiptList.get(receiptsGallery.getSelectedItemPosition());
		if ( element != null && element.getReceiptID() == rcpt.getReceiptID() )
		{	
			rl.findViewById(R.id.uploadProgressbar).setVisibility(View.VISIBLE);
			int progress = (rcpt.getPartNumber()+1) * 100 / rcpt.getTotalParts();
			((ProgressBar) rl.findViewById(R.id.uploadProgressbar)).setProgress(progress);
		}
		
	}
	
	/**
	 * Scans every adapter entry and stores the new progress and status on each one whose ID
	 * matches; the panel is redrawn only when that entry is the selected one.
	 */
	public void RefreshReceiptUploadProgress(int receiptid,int status,int uploadProgress)
	{
		Gallery receiptsGallery = ((Gallery) rl.findViewById(R.id.gallery));
		ReceiptListIconAdapter RLIA = (ReceiptListIconAdapter) receiptsGallery.getAdapter();
		
		for (int index = 0;index < RLIA.getCount();index++)
		{
			Receipt element = RLIA.ReceiptList.get(index);

			if ( element != null && element.getReceiptID() == receiptid )
			{	
				element.setUploadProgress(uploadProgress);
				element.setReceiptStatus(status);
				if ( receiptsGallery.getSelectedItemPosition() == index )
				{
					UpdateReceiptData(element);
				}
			}
		}
	}
	
	/**
	 * Posts {"data":{"userguid":...}} on a background thread; onPostExecute runs on the UI thread,
	 * so it can touch views.
	 */
	private class GetUserReceiptsTask extends AsyncTask<String, Void, String> {
	    protected String doInBackground(String... urls)
	    {
		    JSONObject jObject = new JSONObject();
			try
	  		{	
				JSONObject JsonObj = new JSONObject();
				
				JsonObj.put("userguid", SU.GetCurrentUser().getUserGUID());
				
				jObject.put("data", JsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
				LogManager.Error("GetUserReceiptsTask",e);
			}
	    	// The raw reply string goes unchanged to PopulateList.
	    	String result = EvvavanUtils.HTTPRequest("GetUserReceipts", "http://tempuri.org/IEvvavanService/GetUserReceipts", jObject.toString());
	        return result;
	    }
	    
	    protected void onPostExecute(String result)
	    {
	    	LogManager.Info("GetUserReceiptsTask - " + result);
	    	PopulateList(result);
	    	// The gallery spinner is hidden after populating, whatever the reply was.
	    	SetGalleryProgress(false);
	    }
		
	}
	
	/**
	 * Reads base64 image data and the receipt ID from the reply's "data" object, decodes a bitmap,
	 * shows it if that receipt is still the one displayed, and saves it as JPEG at quality 85
	 * under the receipt ID. An empty image string skips all of that.
	 */
	protected void ProcessImage(String jSonData)
	{
		if (jSonData != null)
		{
			try
			{
				JSONObject jObj = new JSONObject(jSonData);
				String imgStr =  jObj.getJSONObject("data").optString("receiptImage");
				String receiptid =  jObj.getJSONObject("data").optString("receiptid");
				if ( imgStr.length() > 0 )
				{
					byte[] ba = Base64.decode(imgStr, Base64.DEFAULT);
			        InputStream is = new ByteArrayInputStream(ba);
			        Bitmap bmp = BitmapFactory.decodeStream(is);
			        ImageView receiptPictureImageView = (ImageView)rl.findViewById(R.id.receiptPictureImageView);
			        // A late reply for a receipt no longer shown is only cached.
			        Receipt shown = (Receipt) rl.findViewById(R.id.receiptRelativeLayout).getTag();
			        // With no receipt tagged on the panel, the image is shown anyway.
			        if ( shown == null || receiptid.equals(Integer.toString(shown.getReceiptID())) )
			        {
				        receiptPictureImageView.setImageBitmap(bmp);
			        
				        // fit image to the width of the screen
		  		        Matrix matrix = receiptPictureImageView.getImageMatrix();
		 		        float scaleFactor =(float)receiptPictureImageView.getWidth() / receiptPictureImageView.getDrawable().getIntrinsicWidth();
				        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
				        receiptPictureImageView.setImageMatrix(matrix);
			        }
			        
			        // Without a receipt ID there is no cache key, so nothing is saved.
			        if ( receiptid.length() > 0 )
					{
			        	File f = fileCache.getFile(receiptid);
			        	OutputStream fOut = new FileOutputStream(f);
			        	bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			            fOut.flush();
			            fOut.close();
					}
				}
				
		    } catch (JSONException e) {
		    	LogManager.Error("ProcessImage",e);
			}
			catch (Exception ex) {
				LogManager.Error("ProcessImage",ex);
	    	}
		}
        // The loading spinner is stopped even when the request, parsing or saving failed.
        ImageView imageViewLoadingReceiptImageIcon = (ImageView)rl.findViewById(R.id.imageViewLoadingReceiptImageIcon);
        imageViewLoadingReceiptImageIcon.clearAnimation();
        rl.findViewById(R.id.LoadingReceiptImageLinearLayout).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Posts the receipt ID, plus the user GUID when a user is set; only the first ID passed is
	 * used.
	 */
	private class GetReceiptImageTask extends AsyncTask<Integer, Void, String> {
	    @Override
		protected String doInBackground(Integer... receiptIDs)
	    {
		    JSONObject jObject = new JSONObject();
			try
	  		{	
				JSONObject JsonObj = new JSONObject();
				if ( SU.GetCurrentUser() != null )
					JsonObj.put("userguid", SU.GetCurrentUser().getUserGUID());
				JsonObj.put("receiptid",receiptIDs[0]);
				jObject.put("data", JsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
				LogManager.Error("GetReceiptImageTask",e);
			}
	    	
	    	String result = EvvavanUtils.HTTPRequest("GetReceiptImage", "http://tempuri.org/IEvvavanService/GetReceiptImage", jObject.toString());
	        return result;
	    }
	    
	    @Override
		protected void onPostExecute(String result)
	    {
	    	LogManager.Info("GetReceiptImageTask - " + result); 
	    	ProcessImage(result);
	    }
	}

	/**
	 * The host must implement IOnScrollEvents; otherwise attaching throws ClassCastException with
	 * the activity's name in the message.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        mCallback = (IOnScrollEvents) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnHeadlineSelectedListener");
	    }
	}
	
	/**
	 * Sends the same request shape as the image task. On completion the host reloads ticker data
	 * with argument 2 and reloads coupons, whatever the server returned.
	 */
	private class DeleteReceiptsTask extends AsyncTask<Integer, Void, String> {
	    @Override
		protected String doInBackground(Integer... receiptIDs)
	    {
		    JSONObject jObject = new JSONObject();
			try
	  		{	
				JSONObject JsonObj = new JSONObject();
				if ( SU.GetCurrentUser() != null )
					JsonObj.put("userguid", SU.GetCurrentUser().getUserGUID());
				JsonObj.put("receiptid",receiptIDs[0]);
				jObject.put("data", JsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
				LogManager.Error("DeleteReceiptsTask",e);
			}
	    	String result = EvvavanUtils.HTTPRequest("DeleteReceipt", "http://tempuri.org/IEvvavanService/DeleteReceipt", jObject.toString());
	        return result;
	    }
	    
	    @Override
		protected void onPostExecute(String result)
	    {
	    	LogManager.Info("DeleteReceiptsTask - " + result);
	    	mCallback.ReloadTickerData(2);
	    	mCallback.ReloadCoupons();
	    }
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		
	}

	@Override
	public void onTouchEvent(MotionEvent ev) {
		
	}

	/**
	 * Called with the host's new scroll position. Updates the drag hint, then re-enables flings
	 * after one second; any exception is logged.
	 */
	@Override
	public void UpdateScrolledLayout(int ScrollPosition) {
		try {
			View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
		
			draggableLinearLayout.setVisibility((ReceiptList.size()==0 && ScrollPosition == IOnScrollEvents.SCROLL_DOWN)?View.VISIBLE:View.GONE);
			
			// re-enable flinging after a short delay
			new Thread(new Runnable() {
			    public void run() {
			        try {
				        Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
			        enableFling = true;
			       
			    }
			}).start();
		} catch (Exception e) {
			LogManager.Error(e);
		}
		
	}
	
	
	
	/**
	 * A fling that moves down farther than the gallery threshold makes the host scroll up; one
	 * that moves up that far makes it scroll down. Returning false leaves the gallery free to
	 * handle the same motion.
	 */
	class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if ( enableFling )
			{
			    if(e2.getY() - e1.getY() > SU.GALLERY_SWIPE_MIN_DISTANCE ) {
			        mCallback.scrollUp();
			    } else if(e1.getY() - e2.getY() > SU.GALLERY_SWIPE_MIN_DISTANCE ) {
			        mCallback.scrollDown();
			    }
			}
		    return false;
		}
	}

	/**
	 * Handles taps and vertical flings on the detail panel and the drag hint, using a threshold
	 * separate from the gallery's.
	 */
	class ReceiptGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
	    @Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down claims the gesture, so the detector keeps getting the events
			// it needs for taps and flings.
			return true;
		}
			
	    @Override
		public boolean onSingleTapUp(MotionEvent e) {
			
	    	RelativeLayout receiptRelativeLayout = (RelativeLayout) rl.findViewById(R.id.receiptRelativeLayout);
	        // The tag is set by UpdateReceiptData. Only a completed receipt that is not
	        // a sample opens the full picture.
	        if ( receiptRelativeLayout.getTag() != null &&  receiptRelativeLayout.getTag().getClass() == Receipt.class )
	        { 
		    	Receipt CurentItem = (Receipt) receiptRelativeLayout.getTag();
			    if ( !CurentItem.getISSample() && CurentItem.getReceiptStatus() == Receipt.STATUS_COMPLETED )
			    {
					// The picture activity gets the receipt ID under the "receiptID" extra.
					Intent intent = new Intent(getActivity(), ReceiptPictureActivity.class);
					intent.putExtra("receiptID", CurentItem.getReceiptID() );
					receiptRelativeLayout.getContext().startActivity(intent);
			    }
	        }
	        return false;
		}
		
	    @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if ( enableFling )
			{
			    // Same direction mapping as the gallery: a downward fling scrolls the host up, an
			    // upward one scrolls it down.
			    if(e2.getY() - e1.getY() > SU.REL_SWIPE_MIN_DISTANCE ) {
			        mCallback.scrollUp();
			    } else if(e1.getY() - e2.getY() > SU.REL_SWIPE_MIN_DISTANCE ) {
			        mCallback.scrollDown();
			    }
			}
		    return false;
		}
	}

}
