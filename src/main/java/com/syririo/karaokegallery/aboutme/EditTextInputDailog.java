/*
 * Alert dialog with one text field and confirm and cancel buttons that passes the entered text to
 * a listener on confirm. The clicked button is recorded before AlertDialog's automatic dismiss, so
 * the overridden dismiss can keep the dialog open and show a toast when confirm is pressed with
 * empty text and empty input is not accepted. AboutMe uses it to edit the registered name.
 */
package com.syririo.karaokegallery.aboutme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syririo.karaokegallery.R;

public class EditTextInputDailog extends AlertDialog implements DialogInterface.OnClickListener{
	
	public interface OnEditTextChangeListener {
		
		public void onTextChange(String s);
	}
	
	public static final int INPUT_TYPE_ALL = 0;
	public static final int INPUT_TYPE_NUM = 1;
	
	private EditText editText = null;
	private final OnEditTextChangeListener mCallBack;
	private boolean acceptEmptyInput = false;
	/**
	 * Starts as negative, so closing without pressing a button dismisses normally.
	 */
	private int clickedButtonId = DialogInterface.BUTTON_NEGATIVE;
	
	public EditTextInputDailog(Context context,
			OnEditTextChangeListener mCallBack) {
		super(context, 0);
		this.mCallBack = mCallBack;
		this.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(R.string.confirm), this);
		this.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.cancel), this);
		this.setIcon(0);
		this.setTitle(context.getString(R.string.dialog_text_input_username));
		
		LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.edit_text_diaglog, null);
        setView(view); 
        
        editText = (EditText) view.findViewById(R.id.input_edit_text);
	}

	@Override
	public void onClick(DialogInterface arg0, int id) {
		// Recorded first because dismiss runs after this click and checks it.
		this.clickedButtonId = id;
		
		if (id == DialogInterface.BUTTON_POSITIVE) {
			 String inputStr = editText.getText().toString();
			 // With the default setting, empty text reaches no listener.
			 if(acceptEmptyInput  || !inputStr.isEmpty()) {
			     mCallBack.onTextChange(inputStr);
			     Log.i("EditTextInputDailog", "Text content: " + inputStr);	
			 }
		}
	}
	
	@Override
	public void dismiss() {
		// Repeats the empty-input test from onClick, so a rejected confirm keeps the dialog on
		// screen.
		if( this.clickedButtonId == DialogInterface.BUTTON_POSITIVE
				&& !acceptEmptyInput 
				&& editText.getText().toString().isEmpty()) {

			Toast.makeText(this.getContext(), R.string.dialog_text_input_is_null, Toast.LENGTH_SHORT).show();
			// a later back key or outside tap closes the dialog
			this.clickedButtonId = DialogInterface.BUTTON_NEGATIVE;
		} else {
			super.dismiss();
		}
	}
	
	/**
	 * Defaults to false; true lets an empty string reach the listener and close the dialog.
	 */
	public void setEmptyInputAccept(boolean b) {
		acceptEmptyInput = b;
	}
}
