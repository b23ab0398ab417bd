/*
 * Lets the user pick a stock reason, type extra text and send feedback about one song through the
 * data sync service. The dialog is rebuilt on every resume, and all its clicks go to one onClick
 * handler along with the song id and title read in onCreate. Confirming, cancelling or backing out
 * finishes the activity.
 */
package com.syririo.karaokegallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syririo.common.BaseActivity;
import com.syririo.karaokegallery.network.DataSyncIntentService;

public class FeedbackActivity extends BaseActivity implements
		DialogInterface.OnClickListener {
	String[] reasons;
	String songId;
	String songTitle;
	EditText input;
	AlertDialog feedbackDialog;
	String selectedReason;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		songId = getIntent().getStringExtra("EXTRA_SONG_ID");
		songTitle = getIntent().getStringExtra("EXTRA_TITLE");

		reasons = getResources().getStringArray(R.array.common_feedbacks);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The keyboard opened for the text field is hidden before any branch runs, including a
		// reason tap.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		// Button ids are negative constants, so a list tap arrives with a non-negative index and
		// falls to the last branch, e.g. which = 2 picks reasons[2].
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Bundle extras = new Bundle();
			extras.putInt("EXTRA_SYNC_TYPE", DataSyncIntentService.DATASYNC_TYPE_FEEDBACK);
			extras.putString("EXTRA_SONG_ID", songId);
			extras.putString("EXTRA_TITLE", songTitle);
			extras.putString("EXTRA_SELECTED_REASON", selectedReason);
			extras.putString("EXTRA_INPUTTED_REASON", input.getText()
					.toString());
			DataSyncIntentService.requestSync(this, extras);
			finish();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			finish();
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {

		} else {
			selectedReason = reasons[which];
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showDialog();
	}

	void showDialog() {
		// Rebuilding on each resume resets the choice to the first reason and clears the typed
		// text.
		if (feedbackDialog != null) {
			feedbackDialog.dismiss();
			feedbackDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		selectedReason = reasons[0];
		builder.setSingleChoiceItems(reasons, 0, this);
		input = new EditText(this);
		builder.setTitle(R.string.send_feedback).setView(input)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
		feedbackDialog = builder.show();
		input.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		if (feedbackDialog != null) {
			feedbackDialog.dismiss();
		}
		super.onDestroy();
	}

}
