/*
 * RateMeMaybe builds the dialog through newInstance, which stores the title, message and button
 * texts in the fragment's arguments, then sets itself as the listener and shows the dialog.
 * onCreateDialog reads those arguments back and routes all three buttons to onClick, which
 * forwards each one to the matching listener method; a cancel goes through onCancel to
 * _handleCancel.
 */
package com.dradeto.bhappy.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The rating dialog: title, message and three buttons (positive, neutral, negative). The
 * choice goes to the RMMFragInterface listener; a dialog recreated without one (after a
 * configuration change) reports to a RateMeMaybe for its activity.
 */
public class RateMeMaybeFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	public interface RMMFragInterface {
		public void _handlePositiveChoice();

		public void _handleNeutralChoice();

		public void _handleNegativeChoice();

		public void _handleCancel();
	}

	private RMMFragInterface mListener;

	public static RateMeMaybeFragment newInstance(String title, String message,
			String positiveBtn, String neutralBtn, String negativeBtn) {
		RateMeMaybeFragment frag = new RateMeMaybeFragment();
		// The texts go in the arguments Bundle rather than in fields, so the system can restore
		// them when it recreates the fragment; mListener is not restored and has to be set again.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive", positiveBtn);
		args.putString("neutral", neutralBtn);
		args.putString("negative", negativeBtn);
		frag.setArguments(args);
		return frag;
	}

	public void setListener(RMMFragInterface listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (mListener == null)
			mListener = new RateMeMaybe(getActivity());
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString("title"));
		builder.setMessage(args.getString("message"));
		builder.setPositiveButton(args.getString("positive"), this);
		builder.setNeutralButton(args.getString("neutral"), this);
		builder.setNegativeButton(args.getString("negative"), this);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			mListener._handlePositiveChoice();
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			mListener._handleNeutralChoice();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			mListener._handleNegativeChoice();
			break;
		// Any other value of which is ignored; only these three buttons are wired to this
		// listener.
		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs after the framework's own cancel handling, so a dismissal by back press reaches the
		// listener's cancel path rather than a button method.
		mListener._handleCancel();
	}

}
