/*
 * A setup step asking how often the user runs, using a seek bar with an intro that names the user.
 * The bar is zero-based while setup.howOften is one-based: save stores progress + 1 and init sets
 * progress to howOften - 1. A howOften of 0 means unset and leaves the bar at its default. next
 * always leads to BioFragment, created once and then reused.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import popoverseekbar.PopoverSeekBar;

public class HowOftenFragment extends SetupFragment {

    private PopoverSeekBar howOften;
    private FontableTextView intro;

    @Override
    public void save(){
        setup.howOften = howOften.getProgress() + 1;
    }

    @Override
    public void init(){
        if(setup.howOften != 0) {
            howOften.setProgress(setup.howOften - 1);
        }
        // Fills the intro string with bio.displayName.
        intro.setText(getString(R.string.Questions_howOftenIntro, bio.displayName));
    }

    @Override
    public SetupFragment next(int code){
        if(nextFragment == null){
            nextFragment = new BioFragment();
        }

        return nextFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_how_often, container, false);
        this.howOften = (PopoverSeekBar)rootView.findViewById(R.id.how_often);
        this.intro = (FontableTextView)rootView.findViewById(R.id.intro);
        return rootView;
    }

    @Override
    public boolean isValid(int code){
        return true;
    }
}
