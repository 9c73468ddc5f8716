/*
 * Builds a two-page pager from one fixed array of fragments, the library view first and the
 * account view second. Every page-change event of the pager is passed on to each of those
 * fragments that implements ViewPagerListener and is currently added. The relay keeps the last
 * selected position so it can tell listeners whether a selection moved. The options menu opens the
 * import screen or the contact screen, and other items go to the default handling.
 */
package com.jallania.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.jallania.reader.view.account.AccountView;
import com.jallania.reader.view.ebook.EbookView;
import com.jallania.reader.view.importbook.ImportMainActivity;
import com.jallania.reader.view.others.ContactActivity;

/**
 * The launcher: a pager whose pages are the library and the account. Page changes are handed
 * on to the pages that listen to them.
 */
public class MainActivity2 extends FragmentActivity {

	/** What a page of the pager hears of the pager's page changes. */
	public interface ViewPagerListener {
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		/** @param changed the selected page differs from the one before */
		public void onPageSelected(int position, boolean changed);

		public void onPageScrollStateChanged(int state);
	}

	/**
	 * Both fragments are created with the activity, and the adapter hands out these same
	 * instances. The relays below loop over this array directly rather than asking the fragment
	 * manager.
	 */
	private final Fragment[] pages = { new EbookView(), new AccountView() };
	/**
	 * Starts at 0 because the pager opens on its first page, the library.
	 */
	private int selectedPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_2);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				for (Fragment page : pages) {
					// Fragments not yet added are skipped, so only attached pages receive events.
					if (page instanceof ViewPagerListener && page.isAdded())
						((ViewPagerListener) page).onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Example: moving from the library (0) to the account (1) gives changed true and
				// stores 1; a further selection of 1 would give false.
				boolean changed = position != selectedPage;
				selectedPage = position;
				for (Fragment page : pages) {
					if (page instanceof ViewPagerListener && page.isAdded())
						((ViewPagerListener) page).onPageSelected(position, changed);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				for (Fragment page : pages) {
					if (page instanceof ViewPagerListener && page.isAdded())
						((ViewPagerListener) page).onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item as handled; any other item falls to the superclass.
		if (item.getItemId() == R.id.action_import) {
			startActivity(new Intent(this, ImportMainActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.action_contact) {
			startActivity(new Intent(this, ContactActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
