/*
 * Static helpers shared across the app's screens: copying images into a private folder, formatting
 * how long ago a date was, checking emails and connectivity, downloading over HTTP, building
 * dialogs and toasts, posting to Facebook and Twitter, and reading language and currency from the
 * default locale. Most methods stand alone. Two pieces of static state link calls: the progress
 * dialog, which ShareInFacebook shows before posting and its request callback hides, and the
 * database, which setDataBase must store before getPaymentProposals can use it.
 */
package com.dradeto.bhappy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.database.BHappyDatabase;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.social.SocialShareCallback;
import com.dradeto.bhappy.social.Twitt_Sharing;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public final static String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * The publish permission ShareInFacebook looks for on the active session; if the session lacks
	 * it, a request for it is made instead of posting.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("([\\p{L}\\.\\_\\-\\d]+)@([\\p{L}\\-\\.\\d]+)((\\.(\\p{L}){2,63})+)$");
	/**
	 * Outcome codes read by postAsToast. Any value that has no case for the chosen FROM, such as
	 * CANCELLED, shows no toast.
	 */
	public enum MESSAGE {
		SUCCESS, DUPLICATE, FAILED, CANCELLED
	}
	/**
	 * Picks which set of toast texts postAsToast uses.
	 */
	public enum FROM {
		TWITTER_POST, TWITTER_LOGIN
	}
	
	/**
	 * Set only through setDataBase; getPaymentProposals dereferences it without a check.
	 */
	static BHappyDatabase database;
	
	/**
	 * Asks the content resolver for the media DATA column and returns its value from the first
	 * row. The finally block closes the cursor whether the read returns or throws.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies the file into "profile.png" inside the app-private images folder in 1024-byte chunks,
	 * replacing any earlier copy. Failures are only printed, so the caller gets no sign that the
	 * copy failed.
	 */
	public static void saveProfileImage(Context context, File file) {
		File imageFolder = context.getApplicationContext().getDir(
				context.getString(R.string.images_folder), Context.MODE_PRIVATE);
		File downloadImage = new File(imageFolder, "profile.png");
		try {
			InputStream is = new FileInputStream(file);
			OutputStream fout = new FileOutputStream(downloadImage);
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) > 0) {
				fout.write(buffer, 0, len1);
			}
			fout.flush();
			fout.close();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same copy as the File overload, but it returns the saved path, or null after an I/O failure.
	 * The input stream is not closed here, so closing it is left to the caller.
	 */
	public static String saveProfileImage(Context context, InputStream is) {
		File imageFolder = context.getApplicationContext().getDir(
				context.getString(R.string.images_folder), Context.MODE_PRIVATE);
		File downloadImage = new File(imageFolder, "profile.png");
		try {
			OutputStream fout = new FileOutputStream(downloadImage);
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) > 0) {
				fout.write(buffer, 0, len1);
			}
			fout.flush();
			fout.close();
			return downloadImage.getPath();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds a label from the whole number of days between the date and now, and always adds an
	 * "h" suffix. For example, 10 days gives the full date with the month name, 3 days gives the
	 * week_ago text plus "HH:mm", and 1 day gives the yesterday text. A future date gives a
	 * negative count, which no branch handles, so only "h" is returned.
	 */
	public static String getTimeString(Context context, Date proposalDate) {
	    StringBuilder result = new StringBuilder();
	    try {
	      DateTime date = new DateTime(proposalDate);
	      DateTime now = DateTime.now();
	      
	      Period period = new Period(date, now, PeriodType.days());
	      
	      int daysDiff = period.getDays();
	      // shows day numerically
	      if(daysDiff > 7) {
	        result.append(date.toString("dd MMMMM yyyy, HH:mm", Locale.getDefault()));
	      } else if(daysDiff >1 && daysDiff <= 7) {
	          result.append(context.getString(R.string.week_ago));
	          result.append(date.toString("HH:mm", Locale.getDefault()));
	      } else if(daysDiff > 0) {
	          result.append(context.getString(R.string.yesterday));
	          result.append(date.toString("HH:mm", Locale.getDefault()));
	      } else if(daysDiff == 0){
	          if(now.getDayOfMonth() != date.getDayOfMonth()) {
	            result.append(context.getString(R.string.yesterday));
	            result.append(date.toString("HH:mm", Locale.getDefault()));
	          } else {
	            result.append(context.getString(R.string.today));
	            result.append(date.toString("HH:mm", Locale.getDefault()));
	          }
	      }
	      result.append("h");
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return result.toString();
	}
	
	/**
	 * matches() requires the whole string to fit the pattern. A null email throws inside the try,
	 * so it yields false.
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		try {
			isValid = EMAIL_ADDRESS_PATTERN.matcher(email)
					.matches();
		} catch (Exception e) {
			Log.e("Utils", "Error validating email in form.");
		}
		return isValid;
	}

	/**
	 * Sends a broadcast on this action with the text under the "message" extra, for any receiver
	 * registered for that action to show.
	 */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent("com.dradeto.bhappy.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Reads an asset file into a buffer sized by available(), using one read, and decodes it with
	 * the platform default charset. Returns null if the asset cannot be opened or read.
	 */
	public static String getHtlmString(String htmlTitle, Context context) {
		String terms = null;
		try {
			InputStream data = context.getAssets().open(htmlTitle);
			int size = data.available();
			byte[] buffer = new byte[size];
			data.read(buffer);
			data.close();
			terms = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return terms;
	}
	
	/**
	 * True when there is an active network that is connected or still connecting; with no active
	 * network it returns false.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the telephony device id. The fixed "000-000-000" value replaces it when there is no
	 * TelephonyManager, the id is null, or any exception is thrown.
	 */
	public static String getDeviceId(Context context){
		String deviceId = null;
		try {
		    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    if (tm != null)
		        deviceId = tm.getDeviceId();
		    if (deviceId == null)
		    	return "000-000-000";
		} catch (Exception e) {
		    Log.e("Utils", "Can't read imei number");
		    return "000-000-000";
		}

		return deviceId;
	}
	
	/**
	 * Opens a GET request that follows redirects and returns the response body stream only for
	 * HTTP 200. Any other status, a malformed URL, a non-HTTP URL or an I/O error yields null. The
	 * caller owns and must close the returned stream.
	 */
	public static InputStream retrieveStream(String urlStr) {

		InputStream in = null;
		try {
			URL url = new URL(urlStr);
			URLConnection urlConn = url.openConnection();
			if (!(urlConn instanceof HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			HttpURLConnection httpConn = (HttpURLConnection) urlConn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			if( httpConn.getResponseCode() == HttpURLConnection.HTTP_OK){
				in = httpConn.getInputStream();	
			}
		} catch (MalformedURLException e) {
			Log.e("Utlis", e.getMessage());
		} catch (IOException e) {
			Log.e("Utlis", e.getMessage());
		}

		return in;
	}
	
	public static void showAlertDialogAndExit(Context context, String message) {
		AlertDialog dialogError = new AlertDialog.Builder(context).create();
		dialogError.setButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing Close ends the whole process with status 1, not just the
						// dialog.
						System.exit(1);
					}
				});
		dialogError.setMessage(message);
		dialogError.show();
	}
	
	/**
	 * The single progress dialog shared by ShowDialog and the Facebook share callback.
	 */
	private static Dialog progressDialog;
	
	/**
	 * One dialog is shared across the app. It is built with the first activity passed in and is
	 * rebuilt only after a hide call dismisses a dialog that is showing. A hide call while it is
	 * not showing keeps the old instance. Every exception here is swallowed, and the dialog is then
	 * rebuilt on the next call.
	 */
	public static void ShowDialog(Activity activity, boolean show) {
		try {
			if(progressDialog == null) {
				progressDialog = new Dialog(activity, R.style.CustomDialogTheme);
				progressDialog.setContentView(R.layout.dialog_layout);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			if (show){
				progressDialog.show();
			}
			else{
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		} catch (Exception e) {
			progressDialog = null;
		}
	}
	
	/**
	 * The message is parsed as HTML, so markup such as bold tags is rendered rather than shown as
	 * text. The one button just dismisses the dialog.
	 */
	public static void showResultAlert(final Activity activity, String message) {
		final Dialog mDialog = new Dialog(activity, R.style.CustomDialogTheme);
		mDialog.setContentView(R.layout.share_result_alert);
		
		TextView alertTxt = (TextView) mDialog.findViewById(R.id.questAlertMsg);
		Spanned spanned = Html.fromHtml(message);
		alertTxt.setText(spanned);
		mDialog.findViewById(R.id.questAlertOuiBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
		
	}
	/**
	 * Inflates the given layout, which must contain an ImageView with id imgBg and a view with id
	 * closePopupBtn, and puts imgID into that image. Tapping either view closes the dialog;
	 * touches outside it do not.
	 */
	public static void ShowSocialNetworkActionResult(final Activity activity, int layoutID, int imgID) {
		final Dialog mDialog = new Dialog(activity, R.style.CustomDialogTheme);
		LayoutInflater lInflater = activity.getLayoutInflater();
		View popupLayout = lInflater.inflate(layoutID, null);
		ImageView imageView = (ImageView)popupLayout.findViewById(R.id.imgBg);
		imageView.setImageResource(imgID);
		mDialog.setContentView(popupLayout);
		mDialog.setCanceledOnTouchOutside(false);
		View.OnClickListener onClickClose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		};
		mDialog.findViewById(R.id.closePopupBtn).setOnClickListener(onClickClose);
		mDialog.findViewById(R.id.imgBg).setOnClickListener(onClickClose);
		mDialog.show();
	}
	
	
	/**
	 * Uses a nested switch on the source and then the outcome. For example, DUPLICATE after a
	 * login, or CANCELLED for either source, matches no case and shows nothing.
	 */
	public static void postAsToast(final Context context, FROM twitterPost, MESSAGE success)
    {
        switch (twitterPost)
        {
            case TWITTER_POST:
                switch (success)
                {
                    case SUCCESS:
                        Toast.makeText(context, "Posted Successfully", Toast.LENGTH_LONG).show();
                        break;
                    case DUPLICATE:
                        Toast.makeText(context, "Posting Failed because of duplicate message...", Toast.LENGTH_LONG).show();
                        break;
                    case FAILED:
                        Toast.makeText(context, "Posting Failed", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            case TWITTER_LOGIN:
                switch (success)
                {
                    case SUCCESS:
                        Toast.makeText(context, "Login Successful", Toast.LENGTH_LONG).show();
                        break;
                    case FAILED:
                        Toast.makeText(context, "Login Failed", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
        }
    }

    /**
     * Returns true only if every element of subset is found in superset; an empty subset always
     * gives true.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the shared progress dialog, then posts aName as a status update through the active
     * Facebook session. If the publish permission is missing, it requests that permission and
     * returns without posting. The outcome is reported by a toast, the optional callback, and
     * hiding the dialog inside the request callback.
     */
    public static void ShareInFacebook(final Activity activity, String aName, SocialShareCallback aCallback){
		ShowDialog(activity, true);
    	Session session = Session.getActiveSession();
        if (session != null){

            // Check for publish permissions 
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(activity, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }

            // Runs when the request completes. The new post's id is read first: any exception
            // while doing so, for example a response with no graph object, counts as a failure,
            // and the method returns early. Otherwise the response error decides between success
            // and failure.
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    String postId = null;
                    try {
                        GraphObject innerObject = response.getGraphObject();
                        JSONObject object = innerObject.getInnerJSONObject();
                        postId = object.getString("id");
                    } catch (JSONException e) {
                        Log.d("JSON error " + e.getMessage(), postId);
                        Toast.makeText(activity, R.string.FACEBOOK_POST_ERROR, Toast.LENGTH_LONG).show();
                        if (aCallback != null)
                        	aCallback.onShareFailure();
                        ShowDialog(activity, false);
                        return;
                    } catch (Exception e) {
                        Log.d("Request.Callback" ,"Error " + e.getMessage());
                        Toast.makeText(activity, R.string.FACEBOOK_POST_ERROR, Toast.LENGTH_LONG).show();
                        if (aCallback != null)
                        	aCallback.onShareFailure();
                        ShowDialog(activity, false);
                        return;
                    }
                    
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast.makeText(activity, R.string.FACEBOOK_POST_ERROR, Toast.LENGTH_LONG).show();
                        if (aCallback != null)
                        	aCallback.onShareFailure();
                    } else {
                        Toast.makeText(activity, R.string.FACEBOOK_POST_OK, Toast.LENGTH_LONG).show();
                        if (aCallback != null)
                        	aCallback.onShareSuccess();
                    }
					ShowDialog(activity, false);
                }
            };
            	
            // Uses the session that is active when the request is built; RequestAsyncTask then
            // runs it in the background.
            Request request = Request
                    .newStatusUpdateRequest(Session.getActiveSession(), aName, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }

    }
    
    /**
     * Gets the app's Twitter helper from the preference manager. When an image URL is given, the
     * image is downloaded to a file before sharing; otherwise a null file is passed on. The
     * download runs on the calling thread.
     */
    public static void postTwitt(Activity activity, String imgURL, String message,
    		SocialShareCallback aCallback)
    {
    	Twitt_Sharing twitt = AppPreferenceManager.getInstance(activity.getApplication()).getTwitterApp();
		File casted_image = null;
		if(imgURL != null)
			casted_image = String_to_File(imgURL);	
    	twitt.shareToTwitter(message, casted_image, aCallback);	
    }
    
    /**
     * Deletes and recreates "attachment.jpg" at the root of external storage, then streams the
     * URL's response into it. Every call writes to the same path. Any exception is only printed,
     * and the File is still returned, so it may be empty or only partly written.
     */
    public static File String_to_File(String img_url)
	{
		File casted_image = null;
		try
		{
			File rootSdDirectory = Environment.getExternalStorageDirectory();
			casted_image = new File(rootSdDirectory, "attachment.jpg");
			if(casted_image.exists()){
			    casted_image.delete();
			}
			casted_image.createNewFile();
			FileOutputStream fos = new FileOutputStream(casted_image);
			URL url = new URL(img_url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			InputStream in = connection.getInputStream();
			int size = 0;
			byte[] buffer = new byte[1024];
		    while ( (size = in.read(buffer)) > 0 ) 
		    {
		       fos.write(buffer,0, size);
		    }
		    in.close();
		    connection.disconnect();
		    fos.close();
		}
		catch(Exception e)
		{
			System.out.print(e);
		}
		return casted_image;
	}
	/**
	 * Cancelable two-button dialog: the positive button runs the caller's listener, and the
	 * negative button only dismisses the dialog.
	 */
	public static void showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener positiveButtonClick, String positiveButtonText, String negativeButtonText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(positiveButtonText, positiveButtonClick);
		builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Cancelable one-button dialog whose button uses the platform's OK text and the caller's
	 * listener.
	 */
	public static void showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener positiveButtonClick) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(context.getString(android.R.string.ok), positiveButtonClick);
		builder.show();
	}

	/**
	 * Titles the dialog with the app name and uses the app's own ok string for its single button,
	 * which runs the given listener.
	 */
	public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener btnOnclick)	
	{
		android.app.AlertDialog dialogError =new android.app.AlertDialog.Builder(context).create();
		dialogError.setIcon(R.drawable.ic_launcher);
		dialogError.setTitle(R.string.app_name);
		dialogError.setButton(context.getResources().getString(R.string.ok),btnOnclick);
		
		dialogError.setMessage(message);
		dialogError.show();
	}

	/**
	 * Maps stored integer codes to proposal types: 0 and 4 give OTHER, 1 gives TODAY, 2 gives
	 * DONE, 3 gives PENDING. Any other value returns null, which callers must handle.
	 */
	public static ProposalEntry.ProposalType toProposalType(int proposalTypeInt) {
		ProposalEntry.ProposalType type = null;

		if (proposalTypeInt == 0)
			type = ProposalEntry.ProposalType.OTHER;
		else {
			switch (proposalTypeInt) {
			case 2:
				type = ProposalEntry.ProposalType.DONE;
				break;
			case 3:
				type = ProposalEntry.ProposalType.PENDING;
				break;
			case 4:
				type = ProposalEntry.ProposalType.OTHER;
				break;
			case 1:
				type = ProposalEntry.ProposalType.TODAY;
				break;

			default:
				break;
			}
		}

		return type;
	}
	
	/**
	 * Returns the default locale's language code if it is one of the nine listed, otherwise "en".
	 * For example, a "ja" locale gives "en".
	 */
	public static String getLanguage() {
		String[] langs = {"es", "en", "ru", "de", "it", "fr", "zh", "pt", "pl"};
		
		String lang = Locale.getDefault().getLanguage();
		
		for(int i = 0; i < langs.length; i++) {
			if(lang.equals(langs[i])) {
				return lang;
			}
		}
		lang = "en";
		return lang;
	}
	
	/**
	 * Returns the symbol of the default locale's currency, but only for the listed languages.
	 */
	public static String getSymbol() {
		String symbol;
		String[] langs = {"es", "en", "ru", "de", "it", "fr", "zh", "pt", "pl"};
		
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage();
		
		Currency currency;
		
		for(int i = 0; i < langs.length; i++) {
			// Currency.getInstance throws IllegalArgumentException for a locale with no country, for
			// example a bare "en" locale, so such a locale takes the fallback below.
			if(lang.equals(langs[i]) && loc.getCountry().length() > 0) {
				currency = java.util.Currency.getInstance(loc);
				symbol = currency.getSymbol();
				return symbol;
			}
		}
		
		// Unlisted languages, and listed ones with no country, fall back to the US currency symbol.
		currency = java.util.Currency.getInstance(new Locale("en","US"));
		symbol = currency.getSymbol();
		
		return symbol;
	}
	
	/**
	 * Must be called before getPaymentProposals, which relies on this static reference.
	 */
	public static void setDataBase(BHappyDatabase db) {
		database = db;
	}
	
	/**
	 * Passes straight through to the stored database; a NullPointerException follows if
	 * setDataBase has not been called.
	 */
	public static boolean getPaymentProposals() {
		return database.getPaymentProposals();
	}
}
