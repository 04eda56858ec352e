package com.evvavan.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.evvavan.R;
import com.evvavan.adapters.ReceiptItemsListAdapter;
import com.evvavan.data.PurchaseItem;
import com.evvavan.data.Receipt;
import com.evvavan.util.LogManager;
import com.evvavan.util.QuickAction.ActionItem;
import com.evvavan.util.QuickAction.QuickAction;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedListActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one receipt's items. The list holds the Receipt as a header at index 0, then its
 * PurchaseItems, then a trailing "footer" string, which is why its element type is Object.
 */
public class ReceiptItemsListActivity extends TrackedListActivity {
	ArrayList<Object> ReceiptItemsList;
	ReceiptItemsListAdapter adapter;
	ListView lv;
	int ReceiptID;
	EvvavanUtils SU = null;
	/**
	 * Adapter index read by the quick action handlers. Row 0 is the receipt header and the last
	 * row is the footer; the class check in the handler skips both.
	 */
	protected int mSelectedRow;
	
	private static final int ID_ADD = 0;
	private static final int ID_REMOVE= 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.receiptitemslistlayout);

		// Get Receipt ID passed via extras
		ReceiptID = getIntent().getIntExtra("receiptID", 0);
		
		SU = EvvavanUtils.Instance(this);
		
		//Set list adapter to be used
		ReceiptItemsList = new ArrayList<Object>();
		// PopulateList installs a second adapter over this same list. This field still reads that
		// list, so getItem in the quick action handlers stays in step with what is shown.
		this.adapter = new ReceiptItemsListAdapter(this, ReceiptItemsList);
		setListAdapter(this.adapter);
		lv = getListView();
		lv.setClickable(true);
		lv.setTextFilterEnabled(true);	
		
		// Associate action to Home button click
		ImageButton homeButton = (ImageButton) findViewById(R.id.homeImageButton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    finish();
			}
		});
		
		// A missing "receiptID" extra gives 0, so that receipt is looked up.
		Receipt rcpt = SU.GetDataHelper().GetReceiptDBHelper().GetReceipt(ReceiptID);
		
		TextView TitleStoreNameTextView = (TextView) findViewById(R.id.titleStoreNameTextView);
		TitleStoreNameTextView.setText(rcpt.getStoreName());
		
		TextView ReceiptDateTextView = (TextView) findViewById(R.id.receiptDateTextView);
		ReceiptDateTextView.setText(SU.GetDateLongFormatter().format(rcpt.getReceiptDate()));
		
		// Populate List View
		PopulateList(rcpt);
		
		// Sample receipts skip the image fetch entirely and give the drawer's space to the list.
		if (rcpt.getISSample()) {
			
			// Disable sliding drawer for Sample receipts
			SlidingDrawer receiptSlidingDrawer = (SlidingDrawer) findViewById(R.id.receiptSlidingDrawer);
			receiptSlidingDrawer.setEnabled(false);
			receiptSlidingDrawer.setVisibility(SlidingDrawer.INVISIBLE);
			
			// Remove some space from item list view
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
			// Only the bottom margin is cleared; the other three are kept as laid out.
			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
			lv.setLayoutParams(lp);

		} else {
			// Display Loading Receipt Image
			findViewById(R.id.LoadingReceiptImageLayoutLinear).setVisibility(ImageView.VISIBLE);

			// Retrieve receipt image
			GetReceiptImageTask receiptImageTask = new GetReceiptImageTask();
				
			ImageView imageViewLoadingReceiptImageIcon = (ImageView) findViewById(R.id.imageViewLoadingReceiptImageIcon);
			Animation rotate_continously = AnimationUtils.loadAnimation(this, R.anim.rotate_continously);
			imageViewLoadingReceiptImageIcon.startAnimation(rotate_continously);
				
			// Started after the spinner so the animation runs until ProcessImage clears it.
			receiptImageTask.execute();
		}
		
		ActionItem addItem      = new ActionItem(ID_ADD, "Add", getResources().getDrawable(R.drawable.arrow_red_up));
		ActionItem removeItem   = new ActionItem(ID_REMOVE, "Remove", getResources().getDrawable(R.drawable.arrow_green_down));		
		
		//create QuickAction
		final QuickAction mQuickAction 	= new QuickAction(this);
		
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(removeItem);
		
		//Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				ActionItem actionItem = source.getActionItem(pos);
				
				//here we can filter which action item was clicked with pos or actionId parameter
				if (actionId == ID_ADD) {
					Object item = adapter.getItem(mSelectedRow);
					// Exact class match, so the Receipt header row, the "footer" string row and
					// any PurchaseItem subclass are ignored.
					if (item.getClass() == PurchaseItem.class) {
						Toast.makeText(getApplicationContext(), "Item added to my list", Toast.LENGTH_SHORT).show();
						SU.GetDataHelper().GetItemDBHelper().AddPurchasedItem((PurchaseItem) item);			
					}
				} else if (actionId == ID_REMOVE) {
					Object item = adapter.getItem(mSelectedRow);
					if (item.getClass() == PurchaseItem.class) {
						Toast.makeText(getApplicationContext(), "Item removed to my list", Toast.LENGTH_SHORT).show();
						SU.GetDataHelper().GetItemDBHelper().DeletePurchaseItem((PurchaseItem) item);			
					}
				}else {
					Toast.makeText(getApplicationContext(), actionItem.getTitle() + " item selected on row ", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// A tap on a row selects it and shows the quick action there
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedRow = position;
				mQuickAction.show(view);
			}
		});
		
		//set listener for on dismiss event
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
			}
		});
	}
	
	/**
	 * Appends to the existing list, so a second call would duplicate every row. Overwrites the
	 * receipt's stored price with the sum of price times quantity.
	 */
	protected void PopulateList(Receipt rcpt)
	{	
		// add receipt item to list and calculate total price on the way
		double TotalPrice = 0;
		
		for (PurchaseItem pi : rcpt.getReceiptItemsList()) {
			// Example: 2 at 1.50 plus 1 at 3.00 gives a total of 6.00.
			TotalPrice = TotalPrice + (pi.getItemPrice() * pi.getItemQuantity()); 
			ReceiptItemsList.add(pi);
		}
		
		// Set total price to receipt, rounded to cents so a sum just below a whole amount shows whole
		rcpt.setReceiptPrice(Math.round(TotalPrice * 100) / 100.0);
		
		// Add receipt as the first item to use it as header
		ReceiptItemsList.add(0, rcpt);
		
		// Add one item to use as footer delimiter
		ReceiptItemsList.add("footer");
		
		// This local shadows the adapter field; both wrap the same list.
		ReceiptItemsListAdapter adapter = new ReceiptItemsListAdapter(this, ReceiptItemsList);
		setListAdapter(adapter);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);	
		lv.invalidate();
	}

	/**
	 * The image is shown only for non-null data; the spinner stops in any case.
	 */
	protected void ProcessImage(String JSonData) {
		if (JSonData != null) {
			try {

				JSONObject jObj = new JSONObject(JSonData);
				
				JSONObject jData = jObj.getJSONObject("data");
				String imgStr = jData.getString("receiptImage");
					
				// getString throws JSONException for a missing key rather than returning null; the
				// catch below handles it.
				if (imgStr != null)
				{ 
					byte[] ba = Base64.decode(imgStr, Base64.DEFAULT);
					InputStream is = new ByteArrayInputStream(ba);
					// Bad Base64 throws and is caught below. Undecodable bytes yield a null
					// bitmap, which leaves the view empty.
					Bitmap bmp= BitmapFactory.decodeStream(is);
					// Set bitmap to image view
					ImageView receiptImageView = (ImageView) findViewById(R.id.receiptImageView);
					receiptImageView.setImageBitmap(bmp);
				}
				
			} catch (JSONException e) {
				LogManager.Error("ProcessImage",e);	
			}
			catch (Exception ex) {
				LogManager.Error("ProcessImage",ex);		
			}
		}
		
		// Stop Loading Image Animation
		ImageView imageViewLoadingReceiptImageIcon = (ImageView) findViewById(R.id.imageViewLoadingReceiptImageIcon);
		imageViewLoadingReceiptImageIcon.clearAnimation();
		
		// Make layout disappear
		findViewById(R.id.LoadingReceiptImageLayoutLinear).setVisibility(ImageView.INVISIBLE);
	}

	
	/**
	 * Fetches the receipt image off the UI thread; the result is handled in onPostExecute on the
	 * UI thread.
	 */
	private class GetReceiptImageTask extends AsyncTask<String, Void, String>{
	    protected String doInBackground(String... urls) {
	    	JSONObject jObject = new JSONObject();
			try{

				JSONObject JsonObj = new JSONObject();
				// userguid is left out when no user is signed in.
				if (SU.GetCurrentUser() != null)
					JsonObj.put("userguid", SU.GetCurrentUser().getUserGUID());

				JsonObj.put("receiptid", ReceiptID);

				jObject.put("data", JsonObj);

			}	
			catch(JSONException e) {
				e.printStackTrace();
				LogManager.Error("GetReceiptImageTask",e);
				
			}
			// Sent even if building the JSON failed, carrying whatever was added before the
			// failure.
			return EvvavanUtils.HTTPRequest("GetReceiptImage", "http://tempuri.org/IEvvavanService/GetReceiptImage", jObject.toString());
	    }

	    protected void onPostExecute(String result) {
	    	LogManager.Info("GetReceiptImageTask - " + result);
	    	
	        // Process image
		    ProcessImage(result);
	    }
	}
}
