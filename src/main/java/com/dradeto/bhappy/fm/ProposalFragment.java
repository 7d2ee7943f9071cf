package com.dradeto.bhappy.fm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradeto.bhappy.AppGlobalFacade;
import com.dradeto.bhappy.ProposalDetailActivity;
import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.ProposalEntry;
import com.dradeto.bhappy.entity.User;
import com.dradeto.bhappy.json.UnlockHappyPackResponse;
import com.dradeto.bhappy.rate.RateMeMaybe;
import com.dradeto.bhappy.rate.RateMeMaybeFragment;
import com.dradeto.bhappy.util.AppPreferenceManager;
import com.dradeto.bhappy.util.Util;
import com.dradeto.bhappy.view.TodayImageView;
import com.dradeto.bhappy.ws.ServiceManagerFacade;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Shows the user's proposals with ALL / DONE / PENDING filters and loads
 * them from the server when needed.
 */
public class ProposalFragment extends BaseFragment implements
		RateMeMaybeFragment.RMMFragInterface {
	
	ProposalListFragment proposalListFragment;
	// This is the Adapter being used to display the list's data.
	static ProposalListAdapter mAdapter;
	Tracker tracker;
	String _pakageId ="";
	Bundle b = null;

	private View thisView;
	static Button allBtn, pendingBtn, doneBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	// A ViewHolder records the components in a single row of the ListView.
	protected static class ViewHolder {
		protected TextView proposalText;
		protected TextView proposalDate;
		protected ImageView icon;
		protected TextView todayMonth;
		protected TextView todayDay;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (thisView != null) {
			ViewGroup parent = (ViewGroup) thisView.getParent();
			if (parent != null)
				parent.removeView(thisView);
		}
		try {
			thisView = inflater.inflate(R.layout.proposal, container, false);
		} catch (InflateException e) {
			e.printStackTrace();
		}
		
		AdView publicityView = (AdView) thisView.findViewById(R.id.adView);
		
		if (!Util.getPaymentProposals())
			publicityView.setVisibility(View.VISIBLE);
		else
			publicityView.setVisibility(View.GONE);

		
		proposalListFragment = (ProposalListFragment) getFragmentManager().findFragmentById(R.id.proposalListFm);
		
		Typeface fontLiteType = Typeface.createFromAsset(getActivity()
				.getAssets(), getResources().getString(R.string.FONT_LITE));
		
		allBtn = (Button) thisView.findViewById(R.id.proposalAllBtn);
		allBtn.setTypeface(fontLiteType);
		
		
		doneBtn = (Button) thisView.findViewById(R.id.proposalDoneBtn);
		doneBtn.setTypeface(fontLiteType);
		
		pendingBtn = (Button) thisView
				.findViewById(R.id.proposalPendingBtn);
		pendingBtn.setTypeface(fontLiteType);
		
		if (Util.getLanguage().equals("ru")) {
			allBtn.setTextSize(11);
			doneBtn.setTextSize(11);
			pendingBtn.setTextSize(11);
		}

		// Toggle the menu
		thisView.findViewById(R.id.mainMenuBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCallback.toggleMenu();
					}
				});

		// Listener for the ALL button, "refresh" the proposal list with all
		// proposals on the adapter
		allBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allBtn.setEnabled(false);
				doneBtn.setEnabled(true);
				pendingBtn.setEnabled(true);

				Log.d("Filter ALL proposal.");
				mAdapter.getFilter().filter(null);

			}
		});
		// Listener for the DONE button, "refresh" the proposal list with only
		// the DONE proposals
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allBtn.setEnabled(true);
				doneBtn.setEnabled(false);
				pendingBtn.setEnabled(true);

				Log.d("Filter DONE proposal.");

				mAdapter.getFilter().filter(
						ProposalEntry.ProposalType.DONE.name());
			}
		});
		// Listener for the PENDING button, "refresh" the proposal list with
		// only the PENDING proposals
		pendingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allBtn.setEnabled(true);
				doneBtn.setEnabled(true);
				pendingBtn.setEnabled(false);

				Log.d("Filter PENDING proposal.");

				mAdapter.getFilter().filter(
						ProposalEntry.ProposalType.PENDING.name());
			}
		});

		// Recuperar si hay parametros pasados desde el activity
		Bundle fromAcivityBoundle = null;
		if (getArguments() != null) {
			fromAcivityBoundle = getArguments();
		}
		
		loadProposals(fromAcivityBoundle);
		
		// Registrar el receptor de las notificaciones push
		IntentFilter filter = new IntentFilter("PROPOSAL_PUSH");
		getActivity().registerReceiver(mHandleMessageReceiver, filter);
		
        //set up the rating mechanism, if it's not already in place
        setUpRatingMechanism();
		
		return thisView;
	}
	
	private void setUpRatingMechanism(){
		try{
		// Set up the rating mechanism and run it
		RateMeMaybe rmm = new RateMeMaybe(getActivity());
        rmm.setPromptMinimums(3, 0, 3, 0);
        rmm.setRunWithoutPlayStore(true);
        rmm.setDialogMessage(getResources().getString(R.string.rate_text));
        rmm.setDialogTitle(getResources().getString(R.string.rate_title));
        rmm.setPositiveBtn(getResources().getString(R.string.rate_btn_yes));
        rmm.setNeutralBtn(getResources().getString(R.string.rate_btn_not_now));
        rmm.setNegativeBtn(getResources().getString(R.string.rate_btn_never));
        rmm.run();
		}catch(Exception ignore){}
        
	}
	
	private void loadProposals(Bundle bundle) {
		// Validar que existan parametros
		String userGuid = "";
		if (bundle != null) {
			// Obtener GUID
			User user = mCallback.getCurrentUser();
			if (user != null)
				userGuid = user.getGuid();

			// Leer el parametro
			String fromactivity = bundle.getString("NAVEGATE_ACTIVITY_KEY");
			if (fromactivity != null && fromactivity != "") {
				if (fromactivity.equals("REGISTER")) {
					// Cargar el 1 packete
					initializeUserPurposals(userGuid);
				} else if (fromactivity.equals("LOGIN")) {
					// Mostrar todos las propuestas (Free y compradas)
					getUserProposalsSycronized(userGuid);
				}
			} else {
				// Mostrar todos las propuestas (Free y compradas) desde el
				// proxy
				getUserProposalsSycronized(userGuid);
			}
		}
	}

	/**
	 * Downloads the first happy pack for a newly registered user, stores its
	 * proposals and generates the first proposal.
	 */
	private void initializeUserPurposals(String pUserGuid) {

		if (mCallback.getAllProposals() == null) {
			// Preparar los parametros para llamar al proxy
			Map<String, String> params = new HashMap<String, String>();
			params.put("aUserGuid", pUserGuid);
			params.put("aHappyPackId", "1");
			if (Util.getLanguage().equals("zh"))
				params.put("lang", "ch");
			else
				params.put("lang", Util.getLanguage());

			// Realizar la llamada al proxy
			ServiceManagerFacade facade = ServiceManagerFacadeImpl
					.getInstance(getActivity());
			Util.ShowDialog(getActivity(), true);

			facade.getHappyPack(params, new WebServiceCallback() {

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(Object response) {

					// Marcar bandera de proposals
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(proposalListFragment.getActivity()
									.getApplicationContext());
					SharedPreferences.Editor editCache = settings.edit();
					editCache.putString("PROPOSALS_LOADED", "true");
					editCache.commit();

					UnlockHappyPackResponse.UnlockHappyPackResp unlockHappyPackResponse = (UnlockHappyPackResponse.UnlockHappyPackResp) response;
					Log.d("WS Response Proposals count :"
							+ unlockHappyPackResponse.proposalList.size());

					for (UnlockHappyPackResponse.UnlockHappyPackResp.ProposalRes entry : unlockHappyPackResponse.proposalList) {
						ProposalEntry proposal = new ProposalEntry();
						proposal.setProposalDesc(entry.description);
						proposal.setProposalDescEN(entry.description_en);
						proposal.setType(ProposalEntry.ProposalType.OTHER);
						proposal.setPoints(entry.points);
						proposal.setServerId(entry.proposalId);
						proposal.setIsFree(entry.isFree);

						mCallback.insertProposal(proposal, false);
					}

					// Marcar como descargado
					AppPreferenceManager.getInstance(proposalListFragment.getActivity())
							.setFreeHappyPackDownloaded(true);

					// Generar la primera propuesta
					mCallback.generateProposal();

					// Refrescar la lista de propousestas
					mAdapter.setData(mCallback.getAllProposals());
					mAdapter.notifyDataSetChanged();
					// Refrescar el proposallist
					proposalListFragment.getLoaderManager().restartLoader(0, null,
							proposalListFragment);

					Util.ShowDialog(getActivity(), false);
				}

				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onFailure(String error) {
					Log.e(error);
					Util.ShowDialog(getActivity(), false);
					Util.showAlertDialog(getActivity()
							.getApplicationContext(),
							"Ocurri\u00f3 un error cargando las propuestas", null);
				}

			});
		}
	}

	/**
	 * Fetches the user's proposals from the server once, stores them, updates
	 * the user points and generates a proposal if none exists for today.
	 */
	private void getUserProposalsSycronized(String pUserGuid) {

		// Salir si las propuestas ya se descargaron
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String PROPOSALS_LOADED = settings.getString("PROPOSALS_LOADED", "false");
		if (PROPOSALS_LOADED.equals("true"))
			return;

		// Preparar los parametros para llamar al proxy
		Util.ShowDialog(getActivity(), true);
	    
		Map<String, String> params = new HashMap<String, String>();
		params.put("aUserGuid", pUserGuid);
		if (Util.getLanguage().equals("zh"))
			params.put("aLanguage", "ch");
		else
			params.put("aLanguage", Util.getLanguage());

		// Realizar la llamada al proxy
		ServiceManagerFacade facade = ServiceManagerFacadeImpl
				.getInstance(getActivity());
		facade.getUserProposalsSycronized(params, new WebServiceCallback() {

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(Object response) {

				// Marcar bandera de proposals
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(proposalListFragment.getActivity()
								.getApplicationContext());
				SharedPreferences.Editor editCache = settings.edit();
				editCache.putString("PROPOSALS_LOADED", "true");
				editCache.commit();

				int userPoints = 0;
				UnlockHappyPackResponse.UnlockHappyPackResp unlockHappyPackResponse = (UnlockHappyPackResponse.UnlockHappyPackResp) response;

				Log.d("WS Response Proposals count :"
						+ unlockHappyPackResponse.proposalList.size());
				SimpleDateFormat formater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				for (UnlockHappyPackResponse.UnlockHappyPackResp.ProposalRes entry : unlockHappyPackResponse.proposalList) {
					ProposalEntry proposal = new ProposalEntry();
					proposal.setProposalDesc(entry.description);
					proposal.setProposalDescEN(entry.description_en);
					proposal.setType(Util.toProposalType(entry.status));
					proposal.setPoints(entry.points);
					proposal.setServerId(entry.proposalId);
					proposal.setIsFree(entry.isFree);
					try{
						if (entry.creationDate != null)
							proposal.setCreationDate(formater
									.parse(entry.creationDate));
						if (entry.finishDate != null)
							proposal.setFinishDate(formater
									.parse(entry.finishDate));
					}catch(Exception ignore){}
						

					// Points
					if (proposal.getType() == ProposalEntry.ProposalType.DONE) {
						userPoints += proposal.getPoints();
					}

					mCallback.insertProposal(proposal, true);
				}

				// Actualizar el valor de los puntos del usuario
				mCallback.updateUserPoints(userPoints);

				// Marcar como descargado
				AppPreferenceManager.getInstance(proposalListFragment.getActivity())
						.setFreeHappyPackDownloaded(true);

				// Generar proposal, si no hay una propuesta para hoy (si ya se
				// completo una propuesta (done), y el usuario
				// entro por primera vez el mismo dia)
				List<ProposalEntry> proposalsList = mCallback.getAllProposals();

				// Existe propuesta para hoy???
				boolean todayProposalFound = false;

				// Compare the fecha of the proposal against de current device
				// date
				DateTime today = DateTime.now();
				int year = today.getYear();
				int month = today.getMonthOfYear();
				int day = today.getDayOfMonth();

				if (proposalsList != null)
					for (ProposalEntry entry : proposalsList) {
						DateTime proposalDate = new DateTime(
								entry.getCreationDate());
						int yearPr = proposalDate.getYear();
						int monthPr = proposalDate.getMonthOfYear();
						int dayPr = proposalDate.getDayOfMonth();

						if (year == yearPr && month == monthPr && day == dayPr) {
							todayProposalFound = true;
							break;
						}
					}

				if (!todayProposalFound)
					// Generar propuesta
					mCallback.generateProposal();

				// Refrescar la lista de propousestas
				mAdapter.setData(proposalsList);
				mAdapter.notifyDataSetChanged();

				// Refrescar el proposallist
				proposalListFragment.getLoaderManager().restartLoader(0, null,
						proposalListFragment);
				Util.ShowDialog(getActivity(), false);
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(String error) {
				Log.e(error);
				Util.ShowDialog(getActivity(), false);
				Util.showAlertDialog(getActivity()
						.getApplicationContext(),
						"Ocurri\u00f3 un error cargando las propuestas", null);
			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Iniciar el tracking de analytics
		tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", "ProposalList");
		tracker.send(MapBuilder.createAppView().build());

		// Volver a descargar el paquete cuyo id quedo guardado en las
		// preferencias de la app
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		String _pakageId = settings.getString("PREFERENCE_KEY_PACKAGE_ID",
				"");

		if (!_pakageId.equals("")) {
			Log.d("Cargando los paquetes a partir de id guardado en preferencias");
			downloadHappyPack(_pakageId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mCallback.setMenuTouchMode(true);
		Log.d("onResume");

		if (mCallback.getAllProposals() != null
				&& !mCallback.hasProposalForAsign())
			Util.showAlertDialog(getActivity(),
					getString(R.string.proposal_empty), null);

	}

	@Override
	public void onDestroyView() {
		try {
			ProposalListFragment f = (ProposalListFragment)  getFragmentManager()
					.findFragmentById(R.id.proposalListFm);
			if (f != null)
				getFragmentManager().beginTransaction().remove(f).commit();
		} catch (Exception ignore) {

		}
		try {
			getActivity().unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
			Log.e("Error unregisterReceiver push.");
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	// Loader for the proposals stored in the app
	public static class ProposalListLoader extends
			AsyncTaskLoader<List<ProposalEntry>> {

		AppGlobalFacade mFacade;
		List<ProposalEntry> mProposals;

		public ProposalListLoader(Context context, AppGlobalFacade facade) {

			super(context);

			mFacade = facade;

		}

		InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

		@Override
		public List<ProposalEntry> loadInBackground() {
			// Retrieve all stored proposals.
			List<ProposalEntry> result = mFacade.getAllProposals();

			return result;

		}

		@Override
		public void deliverResult(List<ProposalEntry> apps) {
			if (isReset()) {
				// An async query came in while the loader is stopped. We
				// don't need the result.
				if (apps != null) {
					onReleaseResources(apps);
				}
			}
			List<ProposalEntry> oldApps = apps;
			mProposals = apps;

			if (isStarted()) {
				// If the Loader is in a started state, deliver the results to
				// the
				// client. The superclass method does this for us.
				super.deliverResult(apps);
			}

			// At this point we can release the resources associated with
			// 'oldApps'
			// if needed.
			if (oldApps != null) {
				onReleaseResources(oldApps);
			}

		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			if (mProposals != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mProposals);
			}

			// Has something interesting in the configuration changed since we
			// last loaded?

			boolean configChange = mLastConfig.applyNewConfig(getContext()
					.getResources());

			if (takeContentChanged() || mProposals == null || configChange) {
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
		public void onCanceled(List<ProposalEntry> apps) {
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
			if (mProposals != null) {
				onReleaseResources(mProposals);
				mProposals = null;
			}

		}

		/**
		 * Helper function to take care of releasing resources associated with
		 * an actively loaded data set.
		 */
		protected void onReleaseResources(List<ProposalEntry> apps) {
			// For a simple List<> there is nothing to do.
		}
	}

	// List of proposals fed by the ProposalListLoader.
	public static class ProposalListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ProposalEntry>> {
		
		String mCurFilter;

		SearchViewCompat.OnQueryTextListenerCompat mOnQueryTextListenerCompat;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Give some text to display if there is no data.
			setEmptyText(getString(R.string.proposal_empty_list));

			// Create an empty adapter we will use to display the loaded data.
			mAdapter = new ProposalListAdapter(getActivity());
			setListAdapter(mAdapter);

			// Set background color
			// Note: this looks fixes the flashing in the list
			getListView().setCacheColorHint(0);

			getListView().setDivider(null);

			// Prepare the loader. Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(0, savedInstanceState, this);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			Log.e(String.format(" >>>>>> RequestCode: %d, resultCode: %d",
					requestCode, resultCode));
			
			if (data != null && data.getAction().contentEquals("PROPOSAL_UPDATE")) {
				Log.e("refreshLoader");
				// Give some text to display if there is no data.
				setEmptyText(getString(R.string.proposal_empty_list));

				// Create an empty adapter we will use to display the loaded
				// data.
				mAdapter = new ProposalListAdapter(getActivity());
				setListAdapter(mAdapter);

				// Set background color
				// Note: this looks fixes the flashing in the list
				getListView().setCacheColorHint(0);

				getListView().setDivider(null);
				
				getLoaderManager().restartLoader(0, null, this);
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Log.i("LoaderCustom, Item clicked: " + id);

			// Open the detail of the selected proposal
			Intent intent = new Intent(getActivity(),
					ProposalDetailActivity.class);
			intent.putExtra("PROPOSAL_PARAM", mAdapter.getItem(position));

			startActivityForResult(intent, 1);
		}

		@Override
		public Loader<List<ProposalEntry>> onCreateLoader(int id, Bundle args) {
			// This is called when a new Loader needs to be created. This
			// sample only has one Loader, so we don't care about the ID.

			return new ProposalListLoader(getActivity(),
					(AppGlobalFacade) getActivity());
		}

		/**
		 * Called when a previously created loader has finished its load.
		 * 
		 * @param loader
		 *            The Loader that has finished.
		 * @param data
		 *            The data generated by the Loader.
		 */
		@Override
		public void onLoadFinished(Loader<List<ProposalEntry>> loader,
				List<ProposalEntry> data) {

			// Set the new data in the adapter.
			mAdapter.setData(data);

			//Simular un toque en el boton ALL para refrescar la lista
			allBtn.performClick();
			
			// The list should now be shown.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}

		/**
		 * Called when a previously created loader is being reset, thus making
		 * its data unavailable.
		 * 
		 * @param loader
		 *            The Loader that is being reset.
		 */
		@Override
		public void onLoaderReset(Loader<List<ProposalEntry>> loader) {

			// Clear the data in the adapter.
			mAdapter.setData(null);

			loader.forceLoad();

			//Simular un toque en el boton ALL para refrescar la lista
			allBtn.performClick();
		}

	}

	/**
	 * Adapter that shows each proposal with its status icon, text and date.
	 */
	public static class ProposalListAdapter extends
			ArrayAdapter<ProposalEntry> {

		private ArrayList<ProposalEntry> mData = new ArrayList<ProposalEntry>();

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_TODAY = 1;
		private static final int TYPE_MAX_COUNT = TYPE_TODAY + 1;

		private final LayoutInflater mInflater;

		private static Drawable doneIcon;
		private static Drawable pendingIcon;
		private static Drawable todayOnTime;
		private static Drawable todayDone;
		private static Drawable todayPending;

		Typeface fontLiteType, fontItalicType;

		public ProposalListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Load the status icons.
			doneIcon = getContext().getResources().getDrawable(
					R.drawable.done_icon);
			pendingIcon = getContext().getResources().getDrawable(
					R.drawable.pending_icon);
			todayOnTime = getContext().getResources().getDrawable(
					R.drawable.today_ontime_img);
			todayDone = getContext().getResources().getDrawable(
					R.drawable.today_done_icon);
			todayPending = getContext().getResources().getDrawable(
					R.drawable.today_pending_icon);
			
			fontLiteType = Typeface.createFromAsset(context
					.getAssets(), context.getResources().getString(R.string.FONT_LITE));
			fontItalicType = Typeface.createFromAsset(context
					.getAssets(), context.getResources().getString(R.string.FONT_ITALIC));

		}

		public void setData(List<ProposalEntry> data) {
			clear();
			if (data != null) {
				for (ProposalEntry appEntry : data) {
					add(appEntry);
				}
			}
		}

		public void addItem(final ProposalEntry item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_item_icon_text2, parent,
						false);
			} else {
				view = convertView;
			}

			ProposalEntry item = getItem(position);
			switch (item.getType()) {
			case TODAY:
				if (item.isForToday()) {
					Log.i("TODAY");
					((TodayImageView) view.findViewById(R.id.icon))
							.setProposalEntry(item);
					( (TodayImageView) view.findViewById(R.id.icon))
							.setImageDrawable(todayOnTime);
					
					((TextView) view.findViewById(R.id.text)).setTextSize(16);
					
				} else {
					Log.i("DEFAULT PENDING");
					((TodayImageView) view.findViewById(R.id.icon))
							.setProposalEntry(null);
					( (TodayImageView) view.findViewById(R.id.icon))
							.setImageDrawable(pendingIcon);
					
					((TextView) view.findViewById(R.id.text)).setTextSize(13);
				}
				break;
			case DONE:
				if (item.isForToday()) {
					Log.i("DONE TODAY");
					((TodayImageView) view.findViewById(R.id.icon))
							.setProposalEntry(item);
					( (TodayImageView) view.findViewById(R.id.icon))
							.setImageDrawable(todayDone);
					
					((TextView) view.findViewById(R.id.text)).setTextSize(16);
					
				} else {
					Log.i("DONE");
					((TodayImageView) view.findViewById(R.id.icon))
							.setProposalEntry(null);
					( (TodayImageView) view.findViewById(R.id.icon))
							.setImageDrawable(doneIcon);
					
					((TextView) view.findViewById(R.id.text)).setTextSize(13);
					
				}
				break;
			default:
				if (item.isForToday()) {
					Log.i("DEFAULT");
					((TodayImageView) view.findViewById(R.id.icon))
							.setProposalEntry(item);
					( (TodayImageView) view.findViewById(R.id.icon))
							.setImageDrawable(todayOnTime);
					
					((TextView) view.findViewById(R.id.text)).setTextSize(16);
				} else {
					Log.i("DEFAULT PENDING");
					((TodayImageView) view.findViewById(R.id.icon))
							.setProposalEntry(null);
					( (TodayImageView) view.findViewById(R.id.icon))
							.setImageDrawable(pendingIcon);
					
					((TextView) view.findViewById(R.id.text)).setTextSize(13);
				}
			}

			// Text
			((TextView) view.findViewById(R.id.text)).setText(item
					.getProposalDesc());
			((TextView) view.findViewById(R.id.text)).setTypeface(fontLiteType);

			// Date
			((TextView) view.findViewById(R.id.date)).setText(Util.getTimeString(
					getContext(), item.getCreationDate()));
			((TextView) view.findViewById(R.id.date)).setTypeface(fontItalicType);
			return view;
		}

	}

	// Perform alphabetical comparison of proposal descriptions.
	public static final Comparator<ProposalEntry> ALPHA_COMPARATOR = new Comparator<ProposalEntry>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(ProposalEntry object1, ProposalEntry object2) {
			return sCollator.compare(object1.getProposalDesc(),
					object2.getProposalDesc());
		}
	};

	// Order by creation date, newest first.
	public static final Comparator<ProposalEntry> DATE_COMPARATOR = new Comparator<ProposalEntry>() {

		@Override
		public int compare(ProposalEntry object1, ProposalEntry object2) {
			return new Long(object2.getCreationDate().getTime())
					.compareTo(new Long(object1.getCreationDate().getTime()));

		}
	};

	// Helper for detecting configuration changes that tell us we have to
	// reload the proposal list.
	public static class InterestingConfigChanges {
		final Configuration mLastConfiguration = new Configuration();
		int mLastDensity;

		boolean applyNewConfig(Resources res) {
			int configChanges = mLastConfiguration.updateFrom(res
					.getConfiguration());
			boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
			if (densityChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE
							| ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				mLastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}
	}

	/**
	 * Downloads the proposals of a happy pack, stores them and marks the pack
	 * as bought.
	 */
	private void downloadHappyPack(String packageServerId) {
		
		Log.d("ProposalFragment->Descargando el paquete: " + packageServerId);
		
		// Obtener GUID
		String userGuid = "";
		User user = mCallback.getCurrentUser();
		if (user != null)
			userGuid = user.getGuid();

		// Preparar los parametros para enviar al proxy
		Map<String, String> params = new HashMap<String, String>();
		params.put("aUserGuid", userGuid);
		params.put("aHappyPackId", packageServerId);
		if (Util.getLanguage().equals("zh"))
			params.put("lang", "ch");
		else
			params.put("lang", Util.getLanguage());

		// Guardar el id del paquete solicitado (Se usara posteriormente en el
		// onSucess)
		_pakageId = packageServerId;

		// Realizar la llamada al proxy
		ServiceManagerFacade facade = ServiceManagerFacadeImpl
				.getInstance(getActivity());
		Util.ShowDialog(getActivity(), true);
		facade.getHappyPack(params, new WebServiceCallback() {

			@Override
			public void onFinish() {
				super.onFinish();

				// Limpiar el id de paquete guardado en preferencias
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				SharedPreferences.Editor editCache = settings.edit();
				editCache.putString("PREFERENCE_KEY_PACKAGE_ID", "");
				editCache.commit();

				Log.d("Limpiando preferencias");
			}

			@Override
			public void onSuccess(Object response) {
				UnlockHappyPackResponse.UnlockHappyPackResp unlockHappyPackResponse = (UnlockHappyPackResponse.UnlockHappyPackResp) response;
				Log.d("WS Response Proposals count :"
						+ unlockHappyPackResponse.proposalList.size());

				for (UnlockHappyPackResponse.UnlockHappyPackResp.ProposalRes entry : unlockHappyPackResponse.proposalList) {
					ProposalEntry proposal = new ProposalEntry();
					proposal.setProposalDesc(entry.description);
					proposal.setProposalDescEN(entry.description_en);
					proposal.setType(ProposalEntry.ProposalType.OTHER);
					proposal.setPoints(entry.points);
					proposal.setServerId(entry.proposalId);

					mCallback.insertProposal(proposal, false);
				}

				Util.ShowDialog(getActivity(), false);

				// Marcar que se ha comprado
				mCallback.buyHappyPackServerId(Long.parseLong(_pakageId));
				_pakageId = "";

			}

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			public void onFailure(String error) {
				Log.e(error);
				Util.ShowDialog(getActivity(), false);
				Util.showAlertDialog(getActivity()
						.getApplicationContext(),
						"Ocurri\u00f3 un error cargando las propuestas", null);

			}

		});

	}

	AppGlobalFacade getAppGlobalFacade() {
		return mCallback;
	}

	/*
	 * Handle the broadCast message sent from the push message.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String packageId = intent.getExtras().getString("packageId");

				if (packageId != null)
					downloadHappyPack(packageId);
			}
			
			onNotificationReceive();
		}
	};
	
    public void onNotificationReceive() {
		Log.d("onNotificationReceive, refresh proposal list.");

		//Reload proposal list
		proposalListFragment.getLoaderManager().restartLoader(0, null,
				proposalListFragment);
	}

	@Override
	public void _handlePositiveChoice() {
		
	}

	@Override
	public void _handleNeutralChoice() {
		
	}

	@Override
	public void _handleNegativeChoice() {
		
	}

	@Override
	public void _handleCancel() {
		
	}

}
