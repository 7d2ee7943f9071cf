/*
 * Runs the first-start tutorial as a ViewPager of five images, with buttons that open Login and
 * Register for a result. onCreate marks the tutorial as shown, so the mark is set even if the user
 * leaves without swiping. Any RESULT_OK coming back from those screens ends the tutorial; any
 * other result leaves it open.
 */
package com.dradeto.bhappy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradeto.bhappy.util.AppPreferenceManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * First-run tutorial: pages to swipe, then Login or Register. Opening it marks the tutorial as
 * shown, so Splash skips it next time.
 */
public class TutorialActivity extends FragmentActivity {
	/**
	 * One tutorial page per drawable, in this order; getCount returns its length, so there are
	 * five pages.
	 */
	private static final int[] TUTO_PAGES = new int[] { R.drawable.tuto_02, R.drawable.tuto_03, R.drawable.tuto_04,
			R.drawable.tuto_05, R.drawable.tuto_06 };
	/**
	 * The two request codes tell Login and Register apart, but onActivityResult does not check
	 * them.
	 */
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_REGISTER = 2;
	Tracker tracker;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);

		// Set as soon as the screen is created, before any page is viewed.
		AppPreferenceManager.getInstance(getApplication()).setIsTutorialDisplayed(true);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TutorialPagerAdapter());

		findViewById(R.id.tutoLoginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		});

		findViewById(R.id.tutoRegisterBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
				startActivityForResult(intent, REQUEST_REGISTER);
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login and Register answer RESULT_OK once they have opened Main.
		if (resultCode == Activity.RESULT_OK) {
			// Finishing here keeps the tutorial from coming back when the user presses back from
			// the main screen.
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker = EasyTracker.getInstance(this);
		// CONFIGURE SCREEN NAME
		tracker.set("&cd", "Tutorial");
		// SEND AN EVENT TYPE AS VIEW (SCREEN VIEW)
		tracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Builds each page from tuto_page when the pager needs it and removes it in destroyItem. The
	 * page view itself is the key object, so isViewFromObject compares identity.
	 */
	private class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return TUTO_PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(TutorialActivity.this).inflate(R.layout.tuto_page, container, false);
			ImageView pageImg = (ImageView) page.findViewById(R.id.tutoPageImg);
			pageImg.setImageResource(TUTO_PAGES[position]);
			// Inflate was called without attaching, so the page must be added here or it is never
			// shown.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
