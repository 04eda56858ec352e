/*
 * Starts the app through AppTestBase.startApp and idles the main looper until the home screen has
 * a receipts count, three pager pages, list and gallery rows and a visible receipt layout. It then
 * prints the three tab texts and, for each page, every visible non-empty text in tree order.
 */
package com.evvavan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evvavan.activities.EvvavanActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: opens the app from its launcher intent in Robolectric, against the
 * backend stand-in, and prints what the home screen then shows. Run it with the README's command.
 */
public class AppStart extends AppTestBase {

	@Test
	public void run() {
		// Robolectric's log lines reach stdout only when EVVAVAN_LOG is set.
		ShadowLog.stream = System.getenv("EVVAVAN_LOG") != null ? System.out : null;
		EvvavanActivity home = startApp();
		ViewGroup pager = home.findViewById(R.id.layoutswitcher);
		// Ends the run through waitFor's failure if the screen isn't complete within its limit.
		waitFor(() -> text(home.getWindow().getDecorView(), R.id.receiptsNumberTextView).length() > 0 && pager.getChildCount() == 3
				&& rows(pager, R.id.leftListView) > 0 && rows(pager, R.id.gallery) > 0
				&& pager.findViewById(R.id.receiptRelativeLayout).getVisibility() == View.VISIBLE);
		System.out.println("== Evvavan home screen ==");
		System.out.println("Coupons tab:   " + text(home.getWindow().getDecorView(), R.id.couponsSavingTextView));
		System.out.println("Circulars tab: " + text(home.getWindow().getDecorView(), R.id.circularsSavingTextView));
		System.out.println("Receipts tab:  " + text(home.getWindow().getDecorView(), R.id.receiptsNumberTextView));
		for (int i = 0; i < pager.getChildCount(); i++) {
			StringBuilder shown = new StringBuilder();
			collect(pager.getChildAt(i), shown);
			System.out.println("Page " + i + ":" + shown);
		}
	}

	/**
	 * Counts the laid-out child views of the first page that holds that id, not adapter items; 0
	 * when no page has it.
	 */
	static int rows(ViewGroup pager, int id) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i).findViewById(id);
			if (v != null)
				return ((AdapterView<?>) v).getChildCount();
		}
		return 0;
	}

	static void collect(View v, StringBuilder shown) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			shown.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), shown);
	}
}
