/*
 * Supplies a ViewPager with pages from a plain list of fragments: position i is the list's i-th
 * entry and the count is the list's size. addItem grows that same list, so the pager only sees a
 * new page after it next asks for the count.
 */
package com.evvavan.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over a list of fragments, in the order they were given or added.
 */
public class EvvavanFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public EvvavanFragmentPagerAdapter(FragmentManager fm) {
		this(fm, new ArrayList<Fragment>());
	}

	public EvvavanFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// The caller's list is kept, not copied, so changes made through that list also change the
		// pages.
		this.fragments = fragments;
	}

	/**
	 * Only adds to the list; the pager picks the page up when it next populates, for example on
	 * setCurrentItem.
	 */
	public void addItem(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
