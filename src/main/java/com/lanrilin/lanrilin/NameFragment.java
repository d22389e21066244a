/*
 * Setup step that asks for a display name, loads it from and saves it to bio, and always moves on
 * to a cached HowOftenFragment. onCreateView must run before init, save or isValid, since only it
 * looks up the name field.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class NameFragment extends SetupFragment {
	
	private EditText name;
	
	@Override
	public void save() {
		bio.displayName = name.getText().toString().trim();
	}
	
	@Override
	public void init() {
		// Skips a missing name and the literal text "null", so neither appears in the field.
		if (bio.displayName != null && !bio.displayName.equals("null"))
			name.setText(bio.displayName);
	}
	
	@Override
	public SetupFragment next(int btn) {
		if (nextFragment == null)
			nextFragment = new HowOftenFragment();
		return nextFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.setRetainInstance(true);
		View v = inflater.inflate(R.layout.fragment_name, container, false);
		name = (EditText) v.findViewById(R.id.name);
		return v;
	}
	
	@Override
	public boolean isValid(int button) {
		// Checks the trimmed length, so whitespace alone does not pass as a name.
		return name.getText().toString().trim().length() > 0;
	}
	
	@Override
	protected boolean showKeyboard() {
		return true;
	}
	
	@Override
	protected String getValidationError() {
		return getString(R.string.error_name);
	}
}
