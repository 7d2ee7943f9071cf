/*
 * Shows the purchasable happy packs in a swipeable pager, one page fragment per pack, with a row
 * of position dots, and handles buying a pack through a separate billing activity. The host
 * fragment loads the packs from mCallback into a static list. The adapter and every page fragment
 * read that list by index. When billing setup finishes, store SKU details are queried, localized
 * prices are written back into the list, and the pager is refreshed. A click on a locked,
 * unbought, non-free page starts PurchaseHappyPackActivity. On success the page marks the pack
 * bought, records it through mCallback, reloads the list and fetches the pack's proposals from a
 * web service. The static list is cleared in onPause and reloaded and repriced in onResume.
 */
package com.dradeto.bhappy.fm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.billing.PurchaseHappyPackActivity;
import com.dradeto.bhappy.billing.util.IabHelper;
import com.dradeto.bhappy.billing.util.IabResult;
import com.dradeto.bhappy.billing.util.Purchase;
import com.dradeto.bhappy.entity.Badge;
import com.dradeto.bhappy.entity.HappyPack;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.json.GetHappyPacksResponse;
import com.dradeto.bhappy.json.UnlockHappyPackResponse;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.ws.ServiceManagerFacade;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the billing setup listener, so onIabSetupFinished runs after the startSetup
 * call made in onCreateView.
 */
public class HappyPacksFragment extends BaseFragment implements IabHelper.OnIabSetupFinishedListener {

	/**
	 * Reset on every resume and set to true only after SKU prices have been written into the list.
	 */
	private boolean enabled = false;

	private static AdView publicityView;
	private View thisView;
	/**
	 * Request code that page fragments pass to startActivityForResult and match again in their
	 * onActivityResult.
	 */
	public static final int REQUEST_HAPPYPACK_PURCHASE = 1984;
	/**
	 * Pager, adapter and pack list are static so the nested static adapter and page classes can
	 * reach them without a host reference.
	 */
	static ViewPager mHappyPacksPager;
	static HappyPacksAdapter mHappyPacksAdapter;
	private static List<HappyPack> happyPacksList;
	/**
	 * Index of the page whose purchase was last started; -1 until the first purchase click.
	 */
	static int currentBuyHappyPack = -1;

	String SKU;
	private IabHelper billingHelper;
	/**
	 * True only when billing setup succeeded while the pack list was loaded; updateHappyPackPrices
	 * does nothing while this is false.
	 */
	private boolean setupOK = false;

	Tracker tracker;

	/**
	 * Static so page fragments can style their text; both are created in onCreateView, so pages
	 * depend on the host view having been built first.
	 */
	private static Typeface fontLiteType;
	private static Typeface fontRegularType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		thisView = inflater.inflate(R.layout.happy_packs, container, false);

		thisView.findViewById(R.id.mainMenuBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCallback.toggleMenu();
					}
				});

		// Loaded before the adapter is created so that getCount sees the real number of packs on
		// the first layout.
		happyPacksList = mCallback.getAllHappyPacks();

		billingHelper = new IabHelper(
				this.getActivity(),
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// Setup completes asynchronously; its result arrives in onIabSetupFinished, which queries
		// prices only if the list is still loaded.
		billingHelper.startSetup(this);
		
		publicityView = (AdView) thisView.findViewById(R.id.adView);
		// The ad banner is shown only when Util.getPaymentProposals() returns false, and is hidden
		// otherwise.
		if (!Util.getPaymentProposals()) {
			publicityView.setVisibility(View.VISIBLE);
		} else {
			publicityView.setVisibility(View.GONE);
		}

		Points points = mCallback.getPoints();

		fontLiteType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_LITE));
		fontRegularType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_REGULAR) );
		
		TextView headerLogo = (TextView) thisView
				.findViewById(R.id.headerLogo);
		headerLogo.setTypeface(fontLiteType);
		
		TextView hpLevel = (TextView) thisView.findViewById(R.id.hpLevel);
		hpLevel.setTypeface(fontRegularType);
		// Inserts the user's current point total into the level format string.
		hpLevel.setText(getString(R.string.hp_level_value, points.getPoints()));
		
		
        // Pages are managed by the activity's support fragment manager, and each page keeps this
        // fragment as its parent for callbacks.
        mHappyPacksAdapter = new HappyPacksAdapter(getActivity().getSupportFragmentManager(), this);
        
        mHappyPacksPager = (ViewPager)thisView.findViewById(R.id.hpPager);
        mHappyPacksPager.setAdapter(mHappyPacksAdapter);
        mHappyPacksPager.setCurrentItem(0);
        
        // Keeps the dot indicator and the host menu's touch mode in sync with the selected page.
        mHappyPacksPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Menu touch mode is turned on only for page 0. Each case marks its own dot
				// current and its neighbours inactive; for example, selecting page 3 makes hpPos04
				// current and resets hpPos03 and hpPos05. Positions above 9 match no case, so the
				// dots do not change.
				switch(pos) {
					case 0:
						mCallback.setMenuTouchMode(true);
						ImageView hpPos = (ImageView)thisView.findViewById(R.id.hpPos01);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos02);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 1:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos02);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos01);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos03);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 2:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos03);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos02);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos04);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 3:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos04);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos03);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos05);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 4:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos05);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos04);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos06);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 5:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos06);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos05);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos07);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 6:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos07);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos06);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos08);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 7:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos08);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos07);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos09);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					case 8:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos09);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos08);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos10);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
					// hpPos10 is the last dot, so only the preceding dot needs resetting.
					case 9:
						mCallback.setMenuTouchMode(false);
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos10);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.current_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos09);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						hpPos = (ImageView)thisView.findViewById(R.id.hpPos09);
						hpPos.setImageDrawable(getResources().getDrawable(R.drawable.inactive_pos_dot));
						break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
		});
        
        // Make mask touchable
        thisView.findViewById(R.id.hpMaskWp).setOnTouchListener(new View.OnTouchListener() {
        	// Turns menu touch mode back on and forwards the raw event to the pager, so swipes
        	// that start on the mask still change pages.
        	public boolean onTouch(View v, MotionEvent event) {
				mCallback.setMenuTouchMode(true);
				return mHappyPacksPager.onTouchEvent(event);
        	}
        });
        
        // Make Header block touch(left border)
        thisView.findViewById(R.id.hpLevelWp).setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
				mCallback.setMenuTouchMode(true);
				// Returning false leaves the event unconsumed, so normal handling continues after
				// menu touch mode is enabled.
				return false;
        	}
        });
        
        // Make Bullets block touch
        thisView.findViewById(R.id.hpNavPosWp).setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
				mCallback.setMenuTouchMode(true);
				return false;
        	}
        });
        
		return thisView;
	}

	/**
	 * Called to retrieve the list of happy packs from the service manager
	 */
	private void loadPackages() {
		// if we have a complete list, then we don't need more requests
		if (happyPacksList == null || happyPacksList.isEmpty()) {
			// Requests the pack catalogue for the current user, the GOOGLE platform and the app
			// language; it runs only when the static list is null or empty.
			ServiceManagerFacade sm = ServiceManagerFacadeImpl
					.getInstance(getActivity());
			Map<String, String> params = new HashMap<String, String>();
			params.put("aUserGuid", mCallback.getCurrentUser().getGuid());
			params.put("aPlatformDevice", "GOOGLE");
			params.put("lang", Util.getLanguage());

			// The progress dialog opened here is closed in both onSuccess and onFailure.
			Util.ShowDialog(getActivity(), true);
			
			sm.getPackages(params, new WebServiceCallback() {
				@Override
				public void onSuccess(Object response) {
					GetHappyPacksResponse.GetHappyPacksResp getHappyPackResponse = (GetHappyPacksResponse.GetHappyPacksResp) response;
					Log.d("WS Response HappyPack count :"
							+ getHappyPackResponse.packagesList.size());
					// Each server entry is copied field by field into a HappyPack and stored
					// through mCallback.
					for (GetHappyPacksResponse.GetHappyPacksResp.PackageRes entry : getHappyPackResponse.packagesList) {
						HappyPack hp = new HappyPack();
						hp.setIdServer(entry.Id);
						hp.setName(entry.name);
						hp.setType(entry.type);
						hp.setImagePath(entry.imagePath);
						hp.setImageLockPath(entry.imageLockPath);
						hp.setImageUnlockPath(entry.imageUnlockPath);
						hp.setLocked(entry.locked);
						hp.setRequiredPoints(entry.requiredPoints);
						hp.setPrice(entry.price);
						hp.setFree(entry.isFree);
						hp.setStoreId(entry.storeId);
						hp.setStoreIdFree(entry.storeIdFree);
						mCallback.insertHappyPack(hp);
					}
					// The list is re-read from mCallback instead of being assembled from the
					// response, so it matches what was stored.
					happyPacksList = mCallback.getAllHappyPacks();
					Util.ShowDialog(getActivity(), false);
				}

				public void onFailure(String error) {
					Log.e(error);
					Util.ShowDialog(getActivity(), false);
					// The alert is built with the application context rather than the activity.
					Util.showAlertDialog(getActivity().getApplicationContext(),
							"Ocurri\u00c3\u00b3 un error cargando los paquetes", null);
				};

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onStart() {
					super.onStart();
				}
			});
		}
	}

	public void onResume() {
		super.onResume();
		// Cleared so that it turns true again only after a fresh price update.
		enabled = false;
		// The list is null here only after onPause has cleared it; reloading it is followed by a
		// repricing attempt, which returns early unless billing setup succeeded.
		if (happyPacksList == null) {
			happyPacksList = mCallback.getAllHappyPacks();
			updateHappyPackPrices(); 
		}
	}
	
	public void onStart() {
		super.onStart();
	    // Records a screen view under the name HappyPacksList each time the fragment starts.
	    tracker = EasyTracker.getInstance(getActivity());
	    tracker.set("&cd", "HappyPacksList");
	    tracker.send(MapBuilder.createAppView().build());
	}

	public void onPause() {
		super.onPause();
		// Clearing the shared list forces onResume to reload and reprice it. Until then, the
		// adapter's getCount returns 0.
		happyPacksList = null;
	}

	public void onDestroyView() {
		super.onDestroyView();
		// The billing helper lives as long as the view; the next onCreateView creates and sets up
		// a new one.
		billingHelper.dispose();
	}
	
	boolean verifyDeveloperPayload(Purchase p){
		p.getDeveloperPayload();
		return true;
	}

	/**
	 * Returns true when at least one installed service answers the in-app billing bind intent.
	 */
	public static boolean isBillingAvailable(Context activity) {
	    PackageManager packageManager = activity.getPackageManager();
	    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
	    if (list.size() > 0) {
	        return true;
	    }
	    return false;
	}

	public void showPlayStore() {
		// First tries the market: URI for this app's own package; if no activity can handle it,
		// the same page is opened as a web URL.
		final String appPackageName = getActivity().getPackageName();
	    try {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException anfe) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}

	/**
	 * Opens a blocking HTTP connection, so it cannot run on Android's main thread. Returns null
	 * when an IOException occurs or when the stream does not decode as an image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    Bitmap myBitmap = null;
	    try {
	    	URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        myBitmap = BitmapFactory.decodeStream(input);
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return myBitmap;
	}

	//BELOW ALL HAPPYPACK STUFFS (ADAPTER AND FRAGMENT)

	public static class HappyPacksAdapter extends FragmentStatePagerAdapter {
		
		HappyPacksFragment parent;
		
		/**
		 * Redraws the most recently created page fragment against the given view, or creates one
		 * for page 0 if none exists yet. The page takes its pack from the static list at its own
		 * index.
		 */
		public void setData(List<HappyPack> data, View thisView) {
			 HappyPackArrayListFragment f = HappyPackArrayListFragment.Instance(0,parent);
			 f.thisView = thisView;
			 f.showPackageInfo();
		}
		
	
		public HappyPacksAdapter(FragmentManager fm, HappyPacksFragment parent) {
	        super(fm);
	        this.parent = parent;
	    }
	
	    @Override
	    public int getCount() {
	    	// Returns 0 while the shared list is null, for example between onPause and onResume,
	    	// so the pager shows no pages.
	    	int count = 0;
	    	if (happyPacksList!=null)
	    		count = happyPacksList.size();
	    	return count;
	    }

	    @Override
	    public int getItemPosition(Object object) {
	        // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged,
	        // so new prices and bought states are drawn.
	        return POSITION_NONE;
	    }
	    
	    @Override
	    public Fragment getItem(int position) {
	    	// A new page is built for each position rather than reusing the cached instance from
	    	// Instance.
	    	return HappyPackArrayListFragment.newInstance(position,parent);
	    }
	}

	
	// This is the fragment showing each pack page
	public static class HappyPackArrayListFragment extends Fragment {
	
		/**
		 * The pack shown on this page, taken from the shared list at index mNum.
		 */
		HappyPack happyPack;
		int mNum;
		public View thisView;
		private TextView priceTxt;
		private TextView happyPackName;
		private ImageView happyPackPageImg;
		private ImageView lockedImg;
		/**
		 * Currency symbol shared by all pages; refreshed from Util each time a page is created.
		 */
		private static String symbol;
		HappyPacksFragment happyPacksFragment;
		
		/**
		 * Holds the last page created by newInstance; Instance returns this one.
		 */
		private static HappyPackArrayListFragment _happyPackArrayListFragment = null;

	    /**
	     * Create a new instance of HappyPackArrayListFragment, providing "num"
	     * as an argument.
	     */
	    public static HappyPackArrayListFragment newInstance(int num, HappyPacksFragment parent) {
	    	HappyPackArrayListFragment f = new HappyPackArrayListFragment();
	    	f.setParentfragment(parent);
	    	// Every new page overwrites the shared symbol, so all pages show the latest value.
	    	symbol = Util.getSymbol();
	        // Supply num input as an argument.
	        Bundle args = new Bundle();
	        // Storing the index in the arguments lets it survive re-creation of the fragment by
	        // the system; onCreate and onCreateView read it back.
	        args.putInt("num", num);
	        f.setArguments(args);
	        // Because each newInstance call overwrites this reference, Instance returns the latest
	        // page, not necessarily the page for num.
	        _happyPackArrayListFragment = f;
	        return f;
	    }
	    
	    /**
	     * Creates a page for num only when no page has been created yet; otherwise returns the
	     * last one, whatever its index.
	     */
	    public static HappyPackArrayListFragment Instance(int num, HappyPacksFragment parent) {
	    	if (_happyPackArrayListFragment == null) {
	    		_happyPackArrayListFragment = newInstance(num, parent);
	    	} 
	    	return _happyPackArrayListFragment;
	    }
	    
	    public void setParentfragment(HappyPacksFragment f) {
	    	happyPacksFragment = f;
	    }
	    
		/**
		 * Starts a purchase only for packs that are locked, not bought and not free. Packs that
		 * are bought and not free get an already-bought alert. All other cases, such as free or
		 * unlocked packs, do nothing.
		 */
		View.OnClickListener happyPackListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(String.format("Billing Available: %B",
						HappyPacksFragment.isBillingAvailable(getActivity())));
				try {
					if (happyPack.isLocked() && !happyPack.isBought() && !happyPack.isFree()) {
						// Records which page started the purchase before the billing activity is
						// launched.
						currentBuyHappyPack = mNum;
						purchaseItem(happyPack);

					} else if (!happyPack.isFree() && happyPack.isBought()) {
						Util.showAlertDialog(getActivity(),getString(R.string.item_already_bought), null);
					}
				} catch (Exception e) {
					Log.e("Error buying happy pack. " + e.getMessage());
				}
			}
		};

		/**
		 * Updates this page in place after a purchase by showing the unlock image and the bought
		 * text. Drawables are looked up by name; an unknown name yields id 0, which clears the
		 * background.
		 */
		public void updateUiForBuyHappyPack(HappyPack happypack) {
			try {
				lockedImg.setBackgroundResource(getResources().getIdentifier(happypack.getImageUnlockPath(), "drawable",
						getActivity().getPackageName()));
				priceTxt.setText(getString(R.string.item_bougth_price_text));
				
			} catch (Exception e) {
				Log.e("Error buying happy pack. " + e.getMessage());
			}
		}

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Falls back to page 0 when the fragment has no arguments.
	        mNum = getArguments() != null ? getArguments().getInt("num") : 0;
	        // After a restore the list is loaded again only when the packs screen shows.
	        if (happyPacksList != null)
	        	happyPack = happyPacksList.get(mNum);
	    }
	    
	    public HappyPack getHappyPack() {
	    	return happyPack;
	    }
	
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	
			thisView = inflater.inflate(R.layout.happy_pack_page, container, false);
	    	mNum = getArguments() != null ? getArguments().getInt("num") : 0;
	    	showPackageInfo();
	        return thisView;
	    }
	    
	    public void showPackageInfo() {
	    	// Re-reads the pack from the shared list at each call, so a reloaded list is
	    	// reflected. Requires thisView to be inflated and the list to be loaded.
	    	happyPack = happyPacksList.get(mNum);
	    	happyPackName = (TextView) thisView.findViewById(R.id.hpNameTxt);	    	
	    	priceTxt = (TextView) thisView.findViewById(R.id.hpPriceTxt);
	    	happyPackPageImg = (ImageView) thisView.findViewById(R.id.hpPageImg);
	    	lockedImg = (ImageView) thisView.findViewById(R.id.hpLockedImg);

	    	// The pack's imagePath is resolved as a drawable name in this app's package.
	    	happyPackPageImg.setBackgroundResource(this
					.getResources().getIdentifier(happyPack.getImagePath(), "drawable",
							getActivity().getPackageName()));
	    	
	    	happyPackName.setText(happyPack.getName());
		    happyPackName.setTypeface(fontRegularType);

		    priceTxt.setTypeface(fontLiteType);
		    
			// Clears the lock image first so that a reused view does not keep the previous state.
			lockedImg.setBackgroundResource(0);
			if (happyPack.isLocked()) {
				lockedImg.setBackgroundResource(this
						.getResources().getIdentifier(
								happyPack.getImageLockPath(),
								"drawable",
								getActivity().getPackageName()));
			} else {
				lockedImg.setBackgroundResource(this
						.getResources().getIdentifier(
								happyPack.getImageUnlockPath(),
								"drawable",
								getActivity().getPackageName()));
			}
			// Free packs show the free label, unlocked packs show the bought text, and locked
			// packs show their localized price followed by the symbol. A price of 0.99, for
			// example, shows as "0.99 " plus the symbol. A price of zero or NaN leaves the text as
			// it is.
			if (happyPack.isFree())
				priceTxt.setText(getString(R.string.happy_pack_free));
			else {
				if (!happyPack.isLocked()) {
					priceTxt.setText(getString(R.string.item_bougth_price_text));
				} else {
					if (!Float.isNaN(happyPack.getHappyPackPriceLocale()) && happyPack.getHappyPackPriceLocale() > 0f )
						priceTxt.setText(""+happyPack.getHappyPackPriceLocale() + " "+symbol);
				}
			}

			// A click on the image, the name or the price runs the same purchase logic.
			happyPackPageImg.setOnClickListener(happyPackListener);
			happyPackName.setOnClickListener(happyPackListener);
			priceTxt.setOnClickListener(happyPackListener);
	    } //showPackageInfo

	    /**
	     * Does nothing when the billing service is missing. Otherwise it passes the pack's store
	     * id as the SKU and its server id as a string; the result returns to this fragment's
	     * onActivityResult.
	     */
	    public void purchaseItem(HappyPack aHappyPack){
			if (HappyPacksFragment.isBillingAvailable(getActivity())) {
				Intent purchaseIntent = new Intent(getActivity(), PurchaseHappyPackActivity.class);
				purchaseIntent.putExtra("HAPPY_PACK_SKU_PARAM", aHappyPack.getStoreId());
				purchaseIntent.putExtra("HAPPY_PACK_ID", String.valueOf(aHappyPack.getIdServer()));

				startActivityForResult(purchaseIntent, REQUEST_HAPPYPACK_PURCHASE);
			}
	    }

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			if (REQUEST_HAPPYPACK_PURCHASE == requestCode) {
        		if( Activity.RESULT_OK == resultCode )	{
        			// Successful purchase, 
        			dealWithSuccessfulPurchase();
        		} else {
        			// The failure alert appears only for a canceled result that the purchase
        			// activity explicitly flagged as failed; a plain cancel shows nothing.
        			if( data != null && data.hasExtra("HAPPY_PACK_BUY_RESULT_FAILED_PARAM") && data.getBooleanExtra("HAPPY_PACK_BUY_RESULT_FAILED_PARAM", false) && resultCode == Activity.RESULT_CANCELED ){
        				dealWithFailedPurchase();
        			}
        		}
			}
		}

		private void dealWithSuccessfulPurchase() {
			
        	Log.d("Happy Pack purchased, OK");
        	
        	EasyTracker easyTracker = EasyTracker.getInstance(getActivity());  	
        	// Sends an analytics event whose label is the pack's local id.
        	easyTracker.send(MapBuilder.createEvent("HappyPacksList", // Event category (required)
                    "buy_happypack",  // Event action (required)
                    String.valueOf(happyPack.getId()),   // Event label
                    null)            // Event value
                    .build());
			
			// When checkBuyerRule returns false, the first-purchase message is shown and the buyer
			// badge is unlocked if one exists; otherwise the regular success message is shown.
			if (!happyPacksFragment.mCallback.checkBuyerRule()) {
				Util.showAlertDialog(getActivity(),getString(R.string.buy_success_first), null);
				Badge badgeBuyer = happyPacksFragment.mCallback.getBuyerBadge();
				if (badgeBuyer != null) {
					happyPacksFragment.mCallback.unlockBadge(badgeBuyer.getId());
				}
			} else {
				Util.showAlertDialog(getActivity(),getString(R.string.buy_success), null);
			}
			
			// Marked on the in-memory pack first; the next line records the purchase through
			// mCallback by local id.
			happyPack.setBought(true);
			
			happyPacksFragment.mCallback.buyHappyPack(happyPack.getId());
			
			// Reloading the list and notifying the adapter rebuilds every page, because
			// getItemPosition returns POSITION_NONE.
			happyPacksList = happyPacksFragment.mCallback.getAllHappyPacks();
			
			mHappyPacksAdapter.notifyDataSetChanged();
			
			// Also updates this page's views directly, since it may not yet have been replaced by
			// the rebuild.
			updateUiForBuyHappyPack(happyPack);

			// Fetches the bought pack's proposals using its server id, not its local id.
			downloadHappyPack(happyPack.getIdServer());
		}

		private void dealWithFailedPurchase() {
			Log.d("Unknown error in Happy pack purchase");
			Util.showAlertDialog(getActivity(), getString(R.string.buy_failed), null);
		}

		private void downloadHappyPack(Long packageServerId) {
			User user = happyPacksFragment.mCallback.getCurrentUser();
			// An empty guid is sent when there is no current user.
			String guid = user != null ? user.getGuid() : "";
			Map<String, String> params = new HashMap<String, String>();
			params.put("aUserGuid", guid);
			params.put("aHappyPackId", packageServerId.toString());
			params.put("lang", Util.getLanguage());
			
			ServiceManagerFacade sm = ServiceManagerFacadeImpl.getInstance(getActivity());
			Util.ShowDialog(getActivity(), true);
			sm.getHappyPack(params, new WebServiceCallback() {
				@Override
				public void onSuccess(Object response) {
					UnlockHappyPackResponse.UnlockHappyPackResp unlockHappyPackResponse = (UnlockHappyPackResponse.UnlockHappyPackResp) response;
					Log.d("WS Response Proposals count :"
							+ unlockHappyPackResponse.proposalList.size());
					// Each proposal is stored with type OTHER, both descriptions, its points and
					// its server id, and passed to insertProposal with false.
					for (UnlockHappyPackResponse.UnlockHappyPackResp.ProposalRes entry : unlockHappyPackResponse.proposalList) {
						ProposalEntry prop = new ProposalEntry();
						prop.setProposalDesc(entry.description);
						prop.setProposalDescEN(entry.description_en);					
						prop.setType(ProposalEntry.ProposalType.OTHER);
						prop.setPoints(entry.points);
						prop.setServerId(entry.proposalId);
						happyPacksFragment.mCallback.insertProposal(prop, false);
					}
			      	// Closes the progress dialog opened before the request; onFailure closes it as
			      	// well.
			      	Util.ShowDialog(getActivity(), false);
				}

				public void onFailure(String error) {
					Log.e(error);
					Util.ShowDialog(getActivity(), false);
					Util.showAlertDialog(getActivity().getApplicationContext(),
							"Ocurri\u00f3 un error cargando las propuestas", null);
				};

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onStart() {
					super.onStart();
				}
			});
		}

	}

	/**
	 * Tries Float.valueOf first. If that throws NumberFormatException, parses with a
	 * default-locale DecimalFormat, which stops at the first character it cannot read, so "12abc"
	 * gives 12. Returns 0 when both attempts fail, for example for "abc".
	 */
	private Float floatFromStringOrZero(String str){
        Float value = 0.0f;
        try {
			value = Float.valueOf(str);
        } catch (NumberFormatException e) {
        	DecimalFormat format = new DecimalFormat();
			Number number = null;
			try {
				number = format.parse(str);
			} catch (ParseException e1) {
			}

			if (number != null) {
				value = number.floatValue();
			}
        }
		return value;
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// Prices are queried only when setup succeeded and the pack list is loaded; any other
		// outcome leaves setupOK false.
		if(result.isSuccess() && happyPacksList != null){
			setupOK = true;
			updateHappyPackPrices();
		}else{
			setupOK = false;
		}
	}

	private void updateHappyPackPrices(){
		// Returns early without the billing service; prices are then never set, and locked pages
		// show no price.
		if (!isBillingAvailable(getActivity()) )
			return;
		
		try{
			if(setupOK){
				ArrayList<String> idsSku = new ArrayList<String>();
				// Only packs with a store id take part in the SKU query.
				for (HappyPack happyPack: happyPacksList) {
					if ( happyPack.getStoreId() != null)
						idsSku.add(happyPack.getStoreId());
				}

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", idsSku);
				// Queries billing API version 3 for in-app product details of the collected SKUs.
				Bundle skuDetails = billingHelper.getSKUDetails(3, "inapp", querySkus);

				if(skuDetails != null){
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					// English and Portuguese prices are read as one leading symbol character
					// followed by the number, so "$0.99" becomes "0.99". Other languages take the
					// first whitespace-separated token and replace the comma with a dot, so "0,99
					// €" becomes "0.99".
					final boolean isEnorPt = (Util.getLanguage().equals("en") || Util.getLanguage().equals("pt")) ? true : false;
	
					for (int i = 0; i< responseList.size(); i++){
						String entry = responseList.get(i);
						JSONObject u = new JSONObject(entry);
	 					String productId = u.getString("productId");
	 					String newPrice;
		 				// Matches the returned productId against each pack's store id; the first
		 				// match receives the price.
		 				for (int j = 0; j<happyPacksList.size(); j++){
							//obtiene sku de playStore
		 					if (happyPacksList.get(j).getStoreId() != null && happyPacksList.get(j).getStoreId().equals( productId )){
			 					if(isEnorPt)
			 						newPrice = u.getString("price").substring( 1 );
			 					else
			 						newPrice = u.getString("price").split("\\s+")[0].replace(",", ".");
			 					
			 					// A price string that cannot be parsed becomes 0, and pages do not
			 					// display a price of 0.
			 					float newPriceF = floatFromStringOrZero(newPrice);
			 					happyPacksList.get(j).setHappyPackPriceLocale(newPriceF);
		 						break;
		 					}
		 				}
					}
					enabled = true;
					// Rebuilds all pages so they show the new localized prices.
					mHappyPacksAdapter.notifyDataSetChanged();
				}
			} 
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}//Fin de clase. **********************************************************************
