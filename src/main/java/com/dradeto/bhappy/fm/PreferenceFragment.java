/*
 * Builds the settings screen: it inflates the layout, applies two asset fonts to its labels, and
 * wires each row to an action. The actions launch the share, about and proposal screens, open an
 * email chooser, open the store listing, or send a prefilled bug-report email. A Facebook
 * UiLifecycleHelper is created in onCreateView, and every later lifecycle callback (resume, pause,
 * destroy, save state, activity result) is forwarded to it, so these callbacks rely on
 * onCreateView having run first. A database helper is opened on resume and supplies the stored
 * user name, which is shown in the ID field and used in the report email.
 */
package com.dradeto.bhappy.fm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeto.bhappy.AboutActivity;
import com.dradeto.bhappy.AddProposalActivity;
import com.dradeto.bhappy.R;
import com.dradeto.bhappy.ShareFacebookActivity;
import com.dradeto.bhappy.ShareTwitterActivity;
import com.dradeto.bhappy.database.BHappyDatabase;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fields are filled in onCreateView; userNameTxt, database and uiHelper are then reused by the
 * lifecycle callbacks and click handlers.
 */
public class PreferenceFragment extends BaseFragment {
	private GraphUser mUser;
    /**
     * Receives each lifecycle event of this fragment so the Facebook session stays in step with
     * it; it is built with the status callback declared below.
     */
    private UiLifecycleHelper uiHelper;
    
    private View thisView;
    LoginButton loginButton;
    TextView userNameTxt;
    
    BHappyDatabase database;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		thisView = inflater.inflate(R.layout.preferences, container, false);
		thisView.findViewById(R.id.mainMenuBtn).setOnClickListener(
		        new OnClickListener() {
		            @Override
		            public void onClick(View v)
		            {
		                mCallback.toggleMenu();
		            }
		        });
		
		// Facebook session lifecycle helper
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		// The saved state is passed on so the helper can restore a session after the fragment is
		// recreated.
		uiHelper.onCreate(savedInstanceState);
		
		// Only constructed here; it is opened in onResume before any query is made.
		database = new BHappyDatabase(getActivity());
		
		// Init Fonts.
		Typeface fontLiteType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_LITE));
        // Both typeface asset paths come from string resources: section headings get the regular
        // face and row items the lite face.
        Typeface fontRegularType = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.FONT_REGULAR));	
		
		((TextView) thisView.findViewById(R.id.headerLogo)).setTypeface(fontLiteType);
		
		((TextView) thisView.findViewById(R.id.profileName)).setTypeface(fontRegularType);
		// Kept as a field because onResume rewrites its text every time the screen comes back.
		userNameTxt = ((TextView) thisView.findViewById(R.id.prefBHappyIDText));
		userNameTxt.setTypeface(fontLiteType);
		
		((TextView) thisView.findViewById(R.id.preferencesShareText)).setTypeface(fontRegularType);
		((TextView) thisView.findViewById(R.id.prefShareFbText)).setTypeface(fontLiteType);
		((TextView) thisView.findViewById(R.id.prefShareTwText)).setTypeface(fontLiteType);
		((TextView) thisView.findViewById(R.id.prefShareMailText)).setTypeface(fontLiteType);
		
		((TextView) thisView.findViewById(R.id.preferencesFeedBackText)).setTypeface(fontRegularType);
		((TextView) thisView.findViewById(R.id.prefShareValorarText)).setTypeface(fontLiteType);
		((TextView) thisView.findViewById(R.id.prefShareAddText)).setTypeface(fontLiteType);
		((TextView) thisView.findViewById(R.id.prefShareReportText)).setTypeface(fontLiteType);
		
		((TextView) thisView.findViewById(R.id.preferencesInfoText)).setTypeface(fontRegularType);
		((TextView) thisView.findViewById(R.id.prefInfoAboutText)).setTypeface(fontLiteType);
		
        // email send
        thisView.findViewById(R.id.preferencesMailContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The message/rfc822 type limits the chooser to apps that declare email handling;
				// no recipient, subject or body is set.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				try {
					// If no activity can be started for the chooser, the catch below shows a short
					// toast instead of crashing.
					startActivity(Intent.createChooser(i, getString(R.string.pref_send_email_text)));
				} catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        // about us.
        thisView.findViewById(R.id.preferencesAboutContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});
        
        thisView.findViewById(R.id.prefBHappyIDContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
        
        // rate the app
        thisView.findViewById(R.id.preferencesValorarContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tries the store app first, then the store web page (see btnRateAppOnClick).
				btnRateAppOnClick(v);
			}
        });
        
        // reportar error
        thisView.findViewById(R.id.preferencesReportContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
		            // The recipient is placed in a one-element array because EXTRA_EMAIL expects a
		            // String array.
		            String account = "support@helpdesk.example";
		            String[] to = new String[] { account };
		            String mailSubject = getResources().getString(R.string.RB_MESSUBJECT);
		            String mailBody = getResources().getString(R.string.RB_MESSBODY);
		            final String footerHtml = getResources().getString(R.string.RB_MESSFOOTER);
		            	
		            final String appVersionLabel = getResources().getString(R.string.APP_VERSION_LABEL);
		            // getPackageInfo can throw NameNotFoundException; that and any other failure
		            // in this handler is caught and printed at the end, so the tap then shows
		            // nothing.
		            String appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		            final String appBuildLabel = getResources().getString(R.string.APP_BUILD_LABEL);
		           int appBuild = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		            final String DeviceModelLabel = getResources().getString(R.string.DEVICE_MODEL_LABEL);
		            String DeviceModel = getDeviceName();
		            final String OsVersionLabel = getResources().getString(R.string.OS_VERSION_LABEL);
		            String OsVersion = Build.VERSION.RELEASE;
		            final String EmailLabel = getResources().getString(R.string.EMAIL_LABEL);
		            String Email = database.getUser().getUserName();
		            final String TimeLabel = getResources().getString(R.string.TIME_LABEL);
		            // Timestamp in day-month-year order followed by 24-hour time, in the device's
		            // default locale and time zone.
		            String time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
			           
			        // The footer is inserted first so that any label or value placeholders it
			        // contains are filled by the replacements that follow; moving this line later
			        // would leave those placeholders untouched.
			        mailBody = mailBody.replace("#RB_MESSFOOTER#", footerHtml);
			        mailBody = mailBody.replace("#APP_VERSION_LABEL#", appVersionLabel);
			        mailBody = mailBody.replace("#APP_VERSION#", appVersion);
			        mailBody = mailBody.replace("#APP_BUILD_LABEL#", appBuildLabel);
			        mailBody = mailBody.replace("#APP_BUILD#", String.valueOf(appBuild));
			        mailBody = mailBody.replace("#DEVICE_MODEL_LABEL#", DeviceModelLabel);
			        mailBody = mailBody.replace("#DEVICE_MODEL#", DeviceModel);
			        mailBody = mailBody.replace("#OS_VERSION_LABEL#", OsVersionLabel);
			        mailBody = mailBody.replace("#OS_VERSION#", OsVersion);
			        mailBody = mailBody.replace("#EMAIL_LABEL#", EmailLabel);
			        // The user name stored in the database is the value placed in the email slot.
			        mailBody = mailBody.replace("#EMAIL#", Email);
			        mailBody = mailBody.replace("#TIME_LABEL#", TimeLabel);
			        mailBody = mailBody.replace("#TIME#", time);
		            
		            // create the send intent			
		            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 
		            emailIntent.setType("text/HTML");
		            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		            // Html.fromHtml turns the template markup into styled text, so the mail app
		            // receives formatting rather than raw tags.
		            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(mailBody) );
		            // Request code 1 sends the result back to onActivityResult, which only
		            // forwards it to the Facebook helper.
		            startActivityForResult(emailIntent, 1);
		        }catch(Exception ex){
		        	ex.printStackTrace();
		        }
			}
        });
        
        // add proposal
        thisView.findViewById(R.id.preferencesAddContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddProposalActivity.class);
				startActivity(intent);
			}
		});
        
        // share at twitter
        thisView.findViewById(R.id.preferencesTwContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShareTwitterActivity.class);
				startActivity(intent);
			}
		});
        
        // share at facebook
        thisView.findViewById(R.id.preferencesFbContainer).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShareFacebookActivity.class);
				startActivity(intent);
			}
		});
		
        return thisView;
    }
	
	/**
	 * If the model already begins with the manufacturer (case-sensitive), only the model is used:
	 * "HTC" with "HTC One" gives "HTC One". Otherwise both are joined: "samsung" with "SM-G900"
	 * gives "Samsung SM-G900".
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
	 }
	
	/**
	 * Returns "" for null or empty input and upper-cases only the first character: "motorola"
	 * becomes "Motorola", and "LGE" is returned unchanged.
	 */
	private String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
	}
	
	/**
	 * Passed to the UiLifecycleHelper in onCreateView, which reports Facebook session state
	 * changes through it.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    };
    
	@Override
    public void onResume() {
        super.onResume();
        // The database must be open before getUser is read; the field is cleared first so no stale
        // name remains when no user is stored.
        database.open();
        userNameTxt.setText("");
        if(database.getUser()!= null){
        	userNameTxt.setText(database.getUser().getUserName());
        }
        
        Session session = Session.getActiveSession();
        
        if (session != null && (!session.isOpened() && !session.isClosed())){
        }
        
        // Forwarded after the view has been refreshed, matching the helper's expected lifecycle
        // order.
        uiHelper.onResume();
    }
	
    @Override
    public void onPause()
    {
        super.onPause();
        uiHelper.onPause();
    }
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        uiHelper.onDestroy();
    }
    
    /**
     * Turns the ActivityNotFoundException from startActivity into a false return, so callers can
     * try a fallback.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try
        {
            startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }
    
    public void btnRateAppOnClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme targets an installed store app. If none handles it, the same intent
        // is retried with the https store page, which a browser can open, and only if both fail is
        // a toast shown.
        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
        if (!MyStartActivity(intent)) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
            if (!MyStartActivity(intent)) {
                Toast.makeText(getActivity(), "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
            }
        }
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper writes its session state into the same bundle that onCreateView later passes
        // to uiHelper.onCreate.
        uiHelper.onSaveInstanceState(outState);
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Lets Facebook login results reach the session; the report email's request code 1 also
		// arrives here and is simply passed along.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
}
