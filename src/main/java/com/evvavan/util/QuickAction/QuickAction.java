/*
 * Builds a popup whose item rows are inflated into the tracks container in the order addActionItem
 * is called. Each row's click handler carries the item's index and id to the listener, then
 * dismisses the popup.
 */
package com.evvavan.util.QuickAction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvavan.R;

import java.util.ArrayList;

/**
 * Popup of action items shown at an anchor view. Tapping an item reports it to the listener and
 * closes the popup.
 */
public class QuickAction extends PopupWindow {
	private LayoutInflater inflater;
	private ViewGroup tracks;
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable, with a background drawable set, lets a touch
		// outside the popup or the back key dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
		// A transparent background; PopupWindow needs some background drawable for touches outside
		// it to dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void addActionItem(ActionItem action) {
		// The row's index is its place in actionItems, taken before the add, so the first item
		// reports 0.
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);
		View container = inflater.inflate(R.layout.action_item, null);
		((ImageView) container.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
		((TextView) container.findViewById(R.id.tv_title)).setText(action.getTitle());
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after the items are added.
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, actionId);
				dismiss();
			}
		});
		tracks.addView(container);
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Shows the popup below the anchor's bottom-left corner.
		showAsDropDown(anchor);
	}
}
