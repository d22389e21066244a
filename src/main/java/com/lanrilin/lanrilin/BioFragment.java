/*
 * Setup step for height, weight, age and sex: init copies values from the shared bio into seek
 * bars and a toggle, and save copies them back and posts the bio to the server without the
 * progress indicator. next always leads to one RaceInMindFragment.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.lanrilin.client.Client;
import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;

import popoverseekbar.PopoverSeekBar;

public class BioFragment extends SetupFragment {
	/**
	 * Seek bar positions used for height and weight until bio.savedOnce() is true.
	 */
	private static final int 	DEFAULT_HEIGHT = 15;
	private static final int 	DEFAULT_WEIGHT = 11;
	private PopoverSeekBar 		height;
	private PopoverSeekBar 		weight;
	private PopoverSeekBar 		age;
	private ToggleButton 		sex;
	
	public void save() {
		bio.setHeight(height.getProgress());
		bio.setWeight(weight.getProgress());
		bio.setAge(age.getProgress());
		bio.setSex(sex.isChecked());
		// The activity's client is shared, so its progress display is turned off for this post and
		// back on in the callback.
		final Client 		client = ((SetupActivity) getActivity()).client;
		client.setShowProgress(false);
		client.postBio(user.id, new RequestData(bio.toStorage()), new RequestRunnable() {
			@Override
			public void run() {
				client.setShowProgress(true);
            }
		});
	}
	
	public void init() {
		// Needs onCreateView to have found the controls; age and sex always come from bio, even
		// before it was saved.
		height.setProgress(bio.savedOnce() ? bio.getHeight() : DEFAULT_HEIGHT);
		weight.setProgress(bio.savedOnce() ? bio.getWeight() : DEFAULT_WEIGHT);
		age.setProgress(bio.getAge());
		sex.setChecked(bio.getSex());
	}
	
	public SetupFragment next(int option) {
		// Created once on first call and the same instance returned after that, whatever the
		// option.
		if (nextFragment == null) {
			nextFragment = new RaceInMindFragment();
		}
		
		return nextFragment;
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Keeps this fragment across activity recreation.
    	setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_bio, container, false);
        
        height 	= (PopoverSeekBar) rootView.findViewById(R.id.height);
        weight 	= (PopoverSeekBar) rootView.findViewById(R.id.weight);
        age 	= (PopoverSeekBar) rootView.findViewById(R.id.age);
        sex 	= (ToggleButton) rootView.findViewById(R.id.sex);
        
        return rootView;
    }

	@Override
	public boolean isValid(int direction) {
		return true;
	}

}
