/*
 * Shows the logged-in user's name and email, and lets them edit height, weight, age and sex with
 * sliders and a toggle. save() builds a new bio from a JSON copy of the current one and posts it.
 * Only when the server accepts it does the bio replace user.bio and get stored with the user.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.UserBio;

import popoverseekbar.PopoverSeekBar;

/**
 * The logged in user and the bio that the setup asked for, saved to the server and the store.
 */
public class ProfileActivity extends BaseActivity {

	private PopoverSeekBar height;
	private PopoverSeekBar weight;
	private PopoverSeekBar age;
	private ToggleButton sex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_profile);
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.title_activity_profile));

		((TextView) findViewById(R.id.loggedInAs)).setText(getString(R.string.Profile_loggedInAs, user.name()));
		((TextView) findViewById(R.id.email)).setText(user.email);

		// A user without a bio gets an empty one, so the controls below always have values to
		// read.
		if (user.bio == null) {
			user.bio = new UserBio();
		}
		height = (PopoverSeekBar) findViewById(R.id.height);
		weight = (PopoverSeekBar) findViewById(R.id.weight);
		age = (PopoverSeekBar) findViewById(R.id.age);
		sex = (ToggleButton) findViewById(R.id.sex);
		height.setProgress(user.bio.getHeight());
		weight.setProgress(user.bio.getWeight());
		age.setProgress(user.bio.getAge());
		sex.setChecked(user.bio.getSex());
	}

	public void save(View v) {
		// The bio is copied through its JSON form, so the edits leave user.bio untouched until the
		// server accepts them. A failed post keeps the old bio both in memory and in storage.
		final UserBio bio = UserBio.fromStorage(user.bio.toStorage(), UserBio.class);
		bio.setHeight(height.getProgress());
		bio.setWeight(weight.getProgress());
		bio.setAge(age.getProgress());
		bio.setSex(sex.isChecked());
		client.postBio(user.id, new RequestData(bio.toStorage()), new RequestRunnable() {
			@Override
			public void run() {
				if (result.ok()) {
					user.bio = bio;
					storage.saveUser(user);
					Toast.makeText(ProfileActivity.this, R.string.saved_toast, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ProfileActivity.this, R.string.profile_save_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
