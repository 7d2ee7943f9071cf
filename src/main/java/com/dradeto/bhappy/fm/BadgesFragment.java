package com.dradeto.bhappy.fm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradeto.bhappy.AppGlobalFacade;
import com.dradeto.bhappy.BadgesDetailActivity;
import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.util.Util;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.Serializable;
import java.util.List;

/**
 * Grid of badges filled by a Loader. Tapping a badge opens its detail screen.
 */
public class BadgesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Badge>> {

	private View thisView;
	private BadgeListAdapter mBadgesAdapter;
	Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  

		thisView = inflater.inflate(R.layout.badges, container, false);
		
		// The ad view is visible only when Util.getPaymentProposals() returns false.
		AdView adView = (AdView) thisView.findViewById(R.id.adView);

		//Publicity
		if(!Util.getPaymentProposals()){
			adView.setVisibility(View.VISIBLE);
	    }else{
	    	adView.setVisibility(View.GONE);
	    }
		
		thisView.findViewById(R.id.mainMenuBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallback.toggleMenu();	

			}
		});

		// Creates the typeface from the asset path held in a string resource, on every view
		// creation.
		Typeface fontLiteType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_LITE));
		TextView t = (TextView) thisView.findViewById(R.id.headerLogo);
		t.setTypeface(fontLiteType);

		GridView g = (GridView) thisView.findViewById(R.id.myGrid);

		mBadgesAdapter = new BadgeListAdapter(getActivity());

		g.setAdapter(mBadgesAdapter);

		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("Badges", "Item clicked: " + position);
				Intent i = new Intent(getActivity(), BadgesDetailActivity.class);
				// The Badge goes out as a Serializable extra under BADGE_ID_PARAM. The cast throws
				// ClassCastException unless Badge implements Serializable. Request code 2 tags the
				// result.
				i.putExtra("BADGE_ID_PARAM", (Serializable) mBadgesAdapter.getItem(position));
				startActivityForResult(i, 2);
			}
		});

		// Loader id 0. An existing loader is reused across configuration changes and redelivers
		// its cached list instead of querying again.
		getLoaderManager().initLoader(0, savedInstanceState, this);



		return thisView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mCallback.setMenuTouchMode(true);
	}


	@Override
	public void onStart() {
		super.onStart();
		tracker = EasyTracker.getInstance(getActivity());
        // This screen name value will remain set on the tracker and sent with hits until it is set to a new value or to null.
        tracker.set(Fields.SCREEN_NAME, "BadgesList");
        tracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Renders each Badge as a bare ImageView. The layout passed to super is never inflated,
	 * because getView builds its own views.
	 */
	public static class BadgeListAdapter extends ArrayAdapter<Badge>{

		private Context mContext;
		
		public BadgeListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mContext = context;

		}

		/**
		 * Populate new items in the list.
		 */    
		public void setData(List<Badge> data) {
			// Always clears first. A null list leaves the grid empty, which onLoaderReset relies
			// on.
			clear();
			if (data != null) {
				for (Badge appEntry : data) {
					add(appEntry);
				}
			}
		}

		public void addItem(Badge item) {
			notifyDataSetChanged();
		}

		public void addSeparatorItem(final ProposalEntry item) {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ImageView i;

			if (convertView == null) {

				i = new ImageView(mContext);
				i.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				i.setAdjustViewBounds(false);
				i.setScaleType(ImageView.ScaleType.CENTER_CROP);
				i.setPadding(8, 8, 8, 8);

			} else {
				// The cast holds because every view handed back here was created by this method as
				// an ImageView.
				i = (ImageView) convertView;
			}

			i.setImageResource(getItem(position).getImageResourceId());
			
			// Locked badges are shown faded
			if(!getItem(position).isUnlocked()){
				// ImageView.setAlpha(int) takes 0..255, so 90 is about 35% opaque.
				i.setAlpha(90);
			} else {
				i.setAlpha(255);
			}

			return i;
		}
	}
	
	@Override
	public Loader<List<Badge>> onCreateLoader(int id, Bundle args) {	
		// mCallback is passed as the facade, so it must be set by the time the loader is created.
		return new BadgeListLoader(getActivity(), mCallback);
	}

	@Override
	public void onLoadFinished(Loader<List<Badge>> loader, List<Badge> data) {
		mBadgesAdapter.setData(data);
	}

	@Override
	public void onLoaderReset(Loader<List<Badge>> loader) {
		// Drops the loader's data from the grid once the loader is reset.
		mBadgesAdapter.setData(null);
	}
	
	/**
	 * Keeps the last list in mBadgeList so a restart delivers it at once without another query.
	 */
	public static class BadgeListLoader extends AsyncTaskLoader<List<Badge>> {

		List<Badge> mBadgeList;
		final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
		AppGlobalFacade mFacade;

		public BadgeListLoader(Context context, AppGlobalFacade facade) {
			super(context);
			mFacade = facade;
		}  

		@Override
		public List<Badge> loadInBackground() {

			// Runs off the main thread, so getAllBadges must not touch views.
			mBadgeList = mFacade.getAllBadges();

			return mBadgeList;
		}

		/**
		 * Called when there is new data to deliver to the client.  The
		 * super class will take care of delivering it; the implementation
		 * here just adds a little more logic.
		 */
		@Override
		public void deliverResult(List<Badge> apps) {
			if (isReset()) {
				// An async query came in while the loader is stopped.  We
				// don't need the result.
				if (apps != null) {
					onReleaseResources(apps);
				}
			}
			List<Badge> oldApps = mBadgeList;
			mBadgeList = apps;

			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(apps);
			}

			// At this point we can release the resources associated with
			// 'oldApps' if needed; now that the new result is delivered we
			// know that it is no longer in use.
			if (oldApps != null) {
				onReleaseResources(oldApps);
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override 
		protected void onStartLoading() {
			if (mBadgeList != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mBadgeList);
			}

			// Has something interesting in the configuration changed since we
			// last built the app list?
			boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

			// Loads again when content changed, when nothing is cached, or when locale, UI mode,
			// screen layout or density changed.
			if (takeContentChanged() || mBadgeList == null || configChange) {
				// If the data has changed since the last time it was loaded
				// or is not currently available, start a load.
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override 
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override 
		public void onCanceled(List<Badge> apps) {
			super.onCanceled(apps);

			// At this point we can release the resources associated with 'apps'
			// if needed.
			onReleaseResources(apps);
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override 
		protected void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// At this point we can release the resources associated with 'apps'
			// if needed.
			if (mBadgeList != null) {
				onReleaseResources(mBadgeList);
				mBadgeList = null;
			}     
		}

		/**
		 * Helper function to take care of releasing resources associated
		 * with an actively loaded data set.
		 */
		protected void onReleaseResources(List<Badge> apps) {
			// For a simple List<> there is nothing to do.  For something
			// like a Cursor, we would close it here.
		}

	}

	/**
	 * Helper for determining if the configuration has changed in an interesting
	 * way so we need to rebuild the app list.
	 */
	public static class InterestingConfigChanges {
		/**
		 * Starts from an empty Configuration and density 0, so the first applyNewConfig call
		 * reports a change.
		 */
		final Configuration mLastConfiguration = new Configuration();
		int mLastDensity;

		boolean applyNewConfig(Resources res) {
			// updateFrom copies the current values into mLastConfiguration and returns a bitmask
			// of the fields that differed. Only locale, UI mode and screen layout count here.
			// Density is compared separately.
			int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
			boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
			if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE
					|ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				// Density is stored only when a change is reported. The configuration is already
				// updated by updateFrom.
				mLastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}

	}



}
