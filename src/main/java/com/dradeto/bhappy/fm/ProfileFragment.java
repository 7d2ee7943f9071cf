/*
 * Shows the current user's profile (name, location, picture and activity counters) and lets the
 * user edit the name and the picture in place. onCreateView inflates the layout, binds the views,
 * draws the stored picture and wires the Edit, Accept and Cancel buttons; showEditView and
 * hideEditView switch between display and edit mode. A gallery pick comes back through
 * onActivityResult, which keeps the chosen URI in contact and previews it; Accept then saves it
 * and hands the user to mCallback.updateProfile, while Cancel redraws the stored picture and drops
 * the pick. onResume refreshes the counters each time the screen returns, and onDestroy recycles
 * the preview bitmap.
 */
package com.dradeto.bhappy.fm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.util.Util;
import com.facebook.widget.ProfilePictureView;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.ScalingUtilities;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;

public class ProfileFragment extends BaseFragment {
	
	/**
	 * Root of the inflated layout; showEditView and hideEditView look their buttons up from it, so
	 * both need onCreateView to have run first.
	 */
	private View thisView;
	/**
	 * Fetched once in onCreateView and changed in place by the Accept handler; it may be null,
	 * which the display code checks for.
	 */
	User user;
	ImageView locationImg;
	LinearLayout editWp;
	EditText nameTxt;
	EditText locationTxt;
	ImageView editPict;
	ImageView profileImg;
	ProfilePictureView fbProfilePictureView;
	private TextView proposalsTxt;
	private TextView pendingTxt;
	private TextView doneTxt;
	private TextView happyPointsTxt;
	private TextView packageTxt;
	private TextView badgesTxt;
	private TextView nameLabel;
	private TextView locationLabel;
	private AdView publicityView;
	/**
	 * Request code sent with the gallery intent and matched again in onActivityResult to recognise
	 * that result.
	 */
	static final int PICK_REQUEST = 1337;
	static ProposalFragment.ProposalListAdapter mAdapter;
	/**
	 * URI of a picked image that has not been saved yet; non-null tells Accept to save it, and
	 * Cancel resets it to null.
	 */
	Uri contact = null;
	/**
	 * Preview decoded in onActivityResult and kept in a field so onDestroy can recycle it.
	 */
	Bitmap bitmap;
	/**
	 * Target size in pixels, read from dimension resources, for every decode and scale of the
	 * profile picture.
	 */
	int profileImageWidth;
	int profileImageHeight;
	Tracker tracker;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.thisView = inflater.inflate(R.layout.profile, container, false);
		thisView.findViewById(R.id.mainMenuBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.toggleMenu();
			}
		});
		// May be null; the label and picture code below check for that before reading it.
		user = mCallback.getCurrentUser();
		profileImageWidth = getResources().getDimensionPixelSize(R.dimen.profile_img_width);
		profileImageHeight = getResources().getDimensionPixelSize(R.dimen.profile_img_height);
		
		editWp = (LinearLayout) this.thisView.findViewById(R.id.editWp);
		
		// Both faces are built from asset paths that are stored as string resources.
		Typeface fontRegularType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_REGULAR));
		Typeface fontLiteType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_LITE));

		((TextView)thisView.findViewById(R.id.headerLogo)).setTypeface(fontLiteType);
		
		proposalsTxt = (TextView) this.thisView.findViewById(R.id.profileProposalLabel);
		proposalsTxt.setTypeface(fontRegularType);
		
		badgesTxt = (TextView) this.thisView.findViewById(R.id.profileBadgesPointsLabel);
		badgesTxt.setTypeface(fontRegularType);
		packageTxt = (TextView) this.thisView.findViewById(R.id.profilePackagePointsLabel);
		packageTxt.setTypeface(fontRegularType);
		pendingTxt = (TextView) this.thisView.findViewById(R.id.profilePendingPointsLabel);
		pendingTxt.setTypeface(fontRegularType);
		doneTxt = (TextView) this.thisView.findViewById(R.id.profileDonePointsLabel);
		doneTxt.setTypeface(fontRegularType);
		happyPointsTxt = (TextView) this.thisView.findViewById(R.id.profileHappyPointsLabel);
		happyPointsTxt.setTypeface(fontRegularType);
		
		((TextView)this.thisView.findViewById(R.id.profileProposalLabel)).setTypeface(fontLiteType);
		((TextView)this.thisView.findViewById(R.id.profileBadgesPointsLabel)).setTypeface(fontLiteType);
		((TextView)this.thisView.findViewById(R.id.profilePackagePointsLabel)).setTypeface(fontLiteType);
		((TextView)this.thisView.findViewById(R.id.profilePendingPointsLabel)).setTypeface(fontLiteType);
		((TextView)this.thisView.findViewById(R.id.profileDonePointsLabel)).setTypeface(fontLiteType);
		((TextView)this.thisView.findViewById(R.id.profileHappyPointsLabel)).setTypeface(fontLiteType);
	
		nameLabel = (TextView) thisView.findViewById(R.id.profileName);
		nameLabel.setTypeface(fontRegularType);
		
		locationLabel = (TextView) thisView.findViewById(R.id.profileCityCountry);
		locationLabel.setTypeface(fontLiteType);
		
		locationImg = (ImageView) thisView.findViewById(R.id.profileLocImg);
		
		nameTxt = (EditText) this.thisView.findViewById(R.id.profileEditName);
		
		locationTxt = (EditText) this.thisView.findViewById(R.id.profileEditCityCountry);
		
		publicityView = (AdView)this.thisView.findViewById(R.id.adView);
		
		editPict = (ImageView) thisView.findViewById(R.id.profileEditPic);
		editPict.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        // Started from the fragment, so the result comes back to this fragment's
		        // onActivityResult with PICK_REQUEST.
		        startActivityForResult(i, PICK_REQUEST);
			}
		});
		
		profileImg = (ImageView) thisView.findViewById(R.id.profilePicture);
		fbProfilePictureView = (ProfilePictureView) thisView.findViewById(R.id.fbProfilePicture);
		
		// Edit button
		Button profile = (Button)thisView.findViewById(R.id.profileEditBtn);
		profile.setVisibility(View.VISIBLE);
		profile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edit mode opens only once a user has been loaded.
				if (user != null) {
					showEditView();
				}
			}
		});

		// Accept Button
		thisView.findViewById(R.id.profileAcceptBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field keeps the old first name; only non-empty text replaces it in the
				// user and in the label.
				if (!TextUtils.isEmpty(nameTxt.getText().toString())) {
					user.setFirstName(nameTxt.getText().toString());
					nameLabel.setText(nameTxt.getText().toString());
				}
				
				if (contact != null) {
					// Save image
					try {
						// The content URI is resolved to a file path, the file goes to
						// Util.saveProfileImage, and the user keeps that path; if any step throws,
						// the error is logged and the profile is still updated below with the new
						// name.
						File profile = new File(Util.getRealPathFromURI(getActivity(), contact));
						Util.saveProfileImage(getActivity(), profile);
						user.setImage(profile.getPath());
					} catch (Exception e) {
						Log.e("Error saving user profile image. " + e.getMessage());
					}
				}
				
				// The edited user is passed on first, then a broadcast with action "pp" reaches
				// any receiver registered for it.
				mCallback.updateProfile(user);
				Intent i = new Intent("pp");
				getActivity().sendBroadcast(i);
				
				hideEditView();
			}
		});

		// Cancel button
		thisView.findViewById(R.id.profileCancelBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Redraws the picture from the stored user data, which throws away the gallery
				// preview; the Facebook picture is used only when a Facebook id is set and no app
				// image path is stored.
				if (!TextUtils.isEmpty(user.getFbUserId()) && (TextUtils.isEmpty(user.getImage()))) {
					Log.d("Showing Fb image.");
					fbProfilePictureView.setProfileId(user.getFbUserId());
					fbProfilePictureView.setPresetSize(-4);
					fbProfilePictureView.setVisibility(View.VISIBLE);
					profileImg.setVisibility(View.GONE);
				} else {
					Log.d("Showing app image.");
					if (TextUtils.isEmpty(user.getImage())) { // No FB or App image
						profileImg.setImageResource(R.drawable.profile_default_avatar_android_img);	
					} else { // App image
						try {
							long startTime = SystemClock.uptimeMillis();

							// Decodes near the target size with FIT, then crops to exactly
							// profileImageWidth by profileImageHeight.
							Bitmap unscaledBitmap = ScalingUtilities.decodeFile(user.getImage(), profileImageWidth, profileImageHeight, ScalingUtilities.ScalingLogic.FIT);
							Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, profileImageWidth, profileImageHeight, ScalingUtilities.ScalingLogic.CROP);
							// Must be computed before recycle; for example 400 rows of 1600 bytes
							// give 640000 / 1024 = 625 kb.
							int memUsageKb = unscaledBitmap.getRowBytes() * unscaledBitmap.getHeight()/1024;
							// Only scaledBitmap is shown, so the decoded bitmap is released at
							// once.
							unscaledBitmap.recycle();
		
							long stopTime = SystemClock.uptimeMillis();
							Log.d("Time taken: " + (stopTime-startTime) + " ms. Memory used for scaling: " + memUsageKb + " kb.");
							
							profileImg.setImageBitmap(scaledBitmap);
						} catch (OutOfMemoryError e) {
							Log.e("Error displaying profile picture. " + e.getMessage());
						} catch (Exception e) {
							Log.e("Error displaying profile picture. " + e.getMessage());
						}
					}
				}

				// Cleared so a later Accept does not save a pick the user cancelled.
				contact = null;
				hideEditView();
			}
		});
		
		nameLabel.setText(user != null ? user.getFirstName() : "");
		locationLabel.setText(user != null ? user.getLocation() : "");

		// Show/hide Fb or app image
		fbProfilePictureView.setVisibility(View.GONE);
		if (user != null) {			
			if (!TextUtils.isEmpty(user.getFbUserId()) && (TextUtils.isEmpty(user.getImage()))) {
				Log.d("Showing Fb image.");
				fbProfilePictureView.setProfileId(user.getFbUserId());
				fbProfilePictureView.setPresetSize(-4);
				fbProfilePictureView.setVisibility(View.VISIBLE);
				profileImg.setVisibility(View.GONE);
			} else {
				Log.d("Showing app image.");
				// Made visible here; when no image path is stored nothing is set, so the view
				// keeps what the layout gives it.
				profileImg.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(user.getImage())) { // App image
					try {
						long startTime = SystemClock.uptimeMillis();

						Bitmap unscaledBitmap = ScalingUtilities.decodeFile(user.getImage(), profileImageWidth, profileImageHeight, ScalingUtilities.ScalingLogic.FIT);
						Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, profileImageWidth, profileImageHeight, ScalingUtilities.ScalingLogic.CROP);
						int memUsageKb = unscaledBitmap.getRowBytes() * unscaledBitmap.getHeight()/1024;
						unscaledBitmap.recycle();
	
						long stopTime = SystemClock.uptimeMillis();
						Log.d("Time taken: " + (stopTime-startTime) + " ms. Memory used for scaling: " + memUsageKb + " kb.");
						

						profileImg.setImageBitmap(scaledBitmap);
					} catch (OutOfMemoryError e) {
						Log.e("Error displaying profile picture. " + e.getMessage());
					} catch (Exception e) {
						Log.e("Error displaying profile picture. " + e.getMessage());
					}
				}
			}
		}		
		
		return thisView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		tracker = EasyTracker.getInstance(getActivity());
		// Sets the screen name for the analytics tracker before sending an app-view hit, so the
		// hit is counted as a view of the "Profile" screen.
		tracker.set("&cd", "Profile");
		tracker.send(MapBuilder.createAppView().build());	        
	}
	
	/**
	 * Swaps Edit and the menu button for Accept and Cancel, hides the ad, and fills the edit hints
	 * from a freshly fetched user; INVISIBLE keeps the space of hidden views so the layout does
	 * not shift.
	 */
	void showEditView() {
		publicityView.setVisibility(View.GONE);
		editPict.setVisibility(View.VISIBLE);
		thisView.findViewById(R.id.mainMenuBtn).setVisibility(View.INVISIBLE);
		thisView.findViewById(R.id.profileCancelBtn).setVisibility(View.VISIBLE);
		thisView.findViewById(R.id.profileEditBtn).setVisibility(View.INVISIBLE);
		thisView.findViewById(R.id.profileAcceptBtn).setVisibility(View.VISIBLE);
		locationImg.setVisibility(ImageView.INVISIBLE);
		nameLabel.setVisibility(View.INVISIBLE);
		User user = mCallback.getCurrentUser();
		nameTxt.setHint(user != null ? user.getFirstName() : "");
		locationTxt.setHint(user != null ? user.getLocation() : "");
		editWp.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Undoes showEditView, hides the soft keyboard with the window token of the edit area, and
	 * shows the ad only when Util.getPaymentProposals returns false.
	 */
	void hideEditView() {
		editPict.setVisibility(View.INVISIBLE);
		thisView.findViewById(R.id.mainMenuBtn).setVisibility(View.VISIBLE);
		thisView.findViewById(R.id.profileCancelBtn).setVisibility(View.INVISIBLE);
		thisView.findViewById(R.id.profileEditBtn).setVisibility(View.VISIBLE);
		thisView.findViewById(R.id.profileAcceptBtn).setVisibility(View.INVISIBLE);
		nameLabel.setVisibility(View.VISIBLE);
		locationImg.setVisibility(ImageView.VISIBLE);
		editWp.setVisibility(View.INVISIBLE);
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editWp.getWindowToken(), 0);
		
		boolean paymentProposals = Util.getPaymentProposals();
		if (!paymentProposals) {
			publicityView.setVisibility(View.VISIBLE);
		} else {
			publicityView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		mCallback.setMenuTouchMode(true);
		
		// When no points are returned, the points and badges labels keep their earlier text.
		Points points = mCallback.getPoints();
		if (points != null) {
			happyPointsTxt.setText(String.valueOf(points.getPoints()));
			int unlockedBadges = points.getUnlockedBadges();
			int allBadges = mCallback.countAllBadgets();
			// Shown as unlocked over total, for example 3 of 10 badges gives "3/10".
			String badgesRate = String.valueOf(unlockedBadges) + "/" + String.valueOf(allBadges);
			badgesTxt.setText(badgesRate);
		}
		
		int allProposalsDB = mCallback.countAllProposals();
		int allCount = mCallback.getAllProposals().size();
		// Loaded proposals over the database count, for example 12 loaded out of 40 gives "12/40".
		String proposalsRate = String.valueOf(allCount) + "/" + String.valueOf(allProposalsDB);
		proposalsTxt.setText(proposalsRate);
		
		int doneCount = mCallback.countDone();
		doneTxt.setText(String.valueOf(doneCount));
		
		// Pending is loaded proposals minus done ones, for example 12 - 5 = 7.
		int pendingCount = allCount - doneCount;
		pendingTxt.setText(String.valueOf(pendingCount));
		
		int packages = mCallback.getAllHappyPacks().size();
		int countUnlokedPackages = mCallback.countUnlockedPackages();
		// Unlocked packages over the size of the full package list, in the same "x/y" form.
		String packageRate = String.valueOf(countUnlokedPackages) + "/" + String.valueOf(packages);
		packageTxt.setText(String.valueOf(packageRate));
	}
	
	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Other request codes are ignored here.
        if (reqCode == PICK_REQUEST) {
            // A cancelled pick leaves contact and the preview unchanged.
            if (resultCode == Activity.RESULT_OK) {
                try {
					Uri uri = data.getData();
					// Stored before decoding, so even if the preview fails below, Accept will
					// still try to save this image.
					contact = uri;
					
					Log.d("URI" + uri.toString());
					Log.d("Path" + Util.getRealPathFromURI(getActivity(), uri));
					
					// The path is resolved again and decoded straight to the cropped target size;
					// the result stays in the bitmap field for onDestroy.
					bitmap = ScalingUtilities.decodeAndScaleBitmapFile(Util.getRealPathFromURI(getActivity(), uri), profileImageWidth, profileImageHeight, ScalingUtilities.ScalingLogic.CROP);
					profileImg.setImageBitmap(bitmap);
					profileImg.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e("Error on pick image from gallery. " + e.getMessage());
				}
            }
        } 
    }
	
	@Override
	public void onDestroy() {
		// Recycles only a bitmap that is still live, then drops the reference.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}
}
