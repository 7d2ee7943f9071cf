/*
 * Side menu screen. It inflates menu_list, wires five buttons to mCallback.onNext with MENU as the
 * origin, shows the current user's picture, and fills the point, badge and proposal counters from
 * mCallback.getPoints on every onResume. A user with a Facebook id gets the ProfilePictureView;
 * otherwise a local image file is decoded and scaled to the profile_img dimensions, then passed
 * through ImageHelper.getCroppedBitmap. The decoded bitmap stays in a field so onDestroy can
 * recycle it. refreshProfileImage lets callers redraw the local picture later.
 */
package com.dradeto.bhappy.fm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.Points;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.util.ImageHelper;
import com.facebook.widget.ProfilePictureView;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.ScalingUtilities;

public class MenuFragment extends BaseFragment {

	private View thisView;
	
	private TextView happyPointsTxt;
	private TextView badgesTxt;
	private TextView proposalsTxt;
	ImageView profileImg;
	ProfilePictureView fbProfilePictureView;
    Bitmap bitmap;
	int profileImageWidth; 
	int profileImageHeight;
	
	
     
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		
		thisView = inflater.inflate(R.layout.menu_list, container, false);
		// These pixel sizes are read once here and reused by refreshProfileImage, so that method
		// relies on onCreateView having run first.
		profileImageWidth = getResources().getDimensionPixelSize(R.dimen.profile_img_width);
		profileImageHeight = getResources().getDimensionPixelSize(R.dimen.profile_img_height);
		
		happyPointsTxt = (TextView) thisView.findViewById(R.id.menuHappyPoints);
		badgesTxt = (TextView) thisView.findViewById(R.id.menuBadges);
		proposalsTxt = (TextView) thisView.findViewById(R.id.menuProposals);
		
		profileImg = (ImageView) thisView.findViewById(R.id.menuProfileImg);
		
		fbProfilePictureView = (ProfilePictureView)thisView.findViewById(R.id.profilePicture);
		
		
		thisView.findViewById(R.id.menuProfileBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onNext(NavigationItem.PROFILE, NavigationItem.MENU);
				
			}
		});
		
		thisView.findViewById(R.id.menuProposalBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onNext(NavigationItem.PROPOSAL, NavigationItem.MENU);
				
			}
		});
		thisView.findViewById(R.id.menuTrophyBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onNext(NavigationItem.BADGES, NavigationItem.MENU);
				
			}
		});
		thisView.findViewById(R.id.menuHPackBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onNext(NavigationItem.HAPPY_PACKS, NavigationItem.MENU);
				
			}
		});
		thisView.findViewById(R.id.menuInfoBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCallback.onNext(NavigationItem.PREFERENCE, NavigationItem.MENU);
				
			}
		});

		// The Facebook view starts hidden, so with a null user or an empty Facebook id it never
		// shows.
		fbProfilePictureView.setVisibility(View.GONE);
		
		//User picture
		User user = mCallback.getCurrentUser();
		if(user != null){
			
			// A non-empty Facebook id takes priority over any stored local image path.
			if (!TextUtils.isEmpty(user.getFbUserId())){
				Log.d("Showing Fb image.");
				fbProfilePictureView.setProfileId(user.getFbUserId());
				fbProfilePictureView.setVisibility(View.VISIBLE);
				
				profileImg.setVisibility(View.GONE);
				
			}else{
				Log.d("Showing app image.");
				profileImg.setVisibility(View.VISIBLE);
			  //Still valid user's picture
			  if(!TextUtils.isEmpty(user.getImage())){
				  
				  // The scaled source is kept in the bitmap field for recycling, while the view
				  // shows the cropped copy returned by ImageHelper.
				  bitmap = ScalingUtilities.decodeAndScaleBitmapFile(user.getImage(),
							profileImageWidth, profileImageHeight,
							ScalingUtilities.ScalingLogic.CROP);

				profileImg.setImageBitmap(ImageHelper.getCroppedBitmap(bitmap));
			}
		  }
		
	}
		
		profileImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});		
		
		return thisView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Counters are reloaded on each resume, so values changed elsewhere appear when the menu
		// is shown again.
		refreshData();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The isRecycled check avoids recycling twice, and clearing the field drops the reference.
		if( bitmap!= null && !bitmap.isRecycled()){
			 bitmap.recycle();
	         bitmap = null;
		}
	}
			
	public void refreshProfileImage(){
		// Unlike onCreateView, this path forces the local image visible and hides the Facebook
		// view, even for a user with a Facebook id. With a null user or an empty image path
		// nothing changes.
		User user = mCallback.getCurrentUser();
		if(user != null){
			 if(!TextUtils.isEmpty(user.getImage())){
				  
				  bitmap = ScalingUtilities.decodeAndScaleBitmapFile(user.getImage(),
							profileImageWidth, profileImageHeight,
							ScalingUtilities.ScalingLogic.CROP);

				profileImg.setImageBitmap(ImageHelper.getCroppedBitmap(bitmap));
				
				profileImg.setVisibility(View.VISIBLE);
				fbProfilePictureView.setVisibility(View.GONE);
				
		     }
		}
	}
	
	/**
	 * A null Points leaves the counters unchanged. Any exception here, including one from
	 * mCallback or from views not yet inflated, is only logged.
	 */
	public void refreshData(){
		try{
			Points points = mCallback.getPoints();
			if(points != null){
				happyPointsTxt.setText(String.valueOf(points.getPoints()));
				badgesTxt.setText(String.valueOf(points.getUnlockedBadges()));
				proposalsTxt.setText(String.valueOf(points.getProposals()));
			}
			
		}catch(Exception e){
				Log.e("Error refreshData" + e.getMessage());
			}
	}
	
}
