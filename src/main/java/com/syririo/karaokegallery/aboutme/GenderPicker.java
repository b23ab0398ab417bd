/*
 * Alert dialog showing a radio group of genders with one confirm button. On confirm it reads the
 * checked radio button from the inflated layout and passes that button's label text to the
 * listener; AboutMe compares the label with its localized male string.
 */
package com.syririo.karaokegallery.aboutme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syririo.karaokegallery.R;

public class GenderPicker extends AlertDialog implements DialogInterface.OnClickListener {

	public static final int GENDER_FEMALE = 0;
	public static final int GENDER_MALE = 1;
	
	public interface OnGenderChangeListener {
		
		public void onGenderChange(String sexStr);
	}
	
	private RadioGroup radioSexGroup = null;
	private RadioButton radioSexButton = null;
	private final OnGenderChangeListener mCallBack;
	
	public GenderPicker(Context context, OnGenderChangeListener callBack) {
		super(context, 0);
		mCallBack = callBack;

		setButton(DialogInterface.BUTTON_POSITIVE, 
				getContext().getString(R.string.confirm), this);
		
		setIcon(0);
        setTitle(getContext().getString(R.string.info_text_choose_gender));
        
		LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = factory.inflate(R.layout.gender_picker_dialog, null);
        setView(view); 
	}
	
	/**
	 * The selection is read at click time rather than tracked, so the label passed on is whichever
	 * button is checked when confirm is pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    radioSexGroup = (RadioGroup)findViewById(R.id.radioSex);
	    int selectedId=radioSexGroup.getCheckedRadioButtonId();
	    radioSexButton=(RadioButton)findViewById(selectedId);
	    
	    mCallBack.onGenderChange((String)radioSexButton.getText());
	}
}
