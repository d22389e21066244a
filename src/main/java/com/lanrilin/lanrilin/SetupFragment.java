/*
 * Base class for setup wizard pages, each supplying init, save, validation and its successor page.
 * onAttach copies the hosting activity's storage, setup, bio and user, so the host must be a
 * SetupActivity. onViewCreated then runs init.
 */
package com.lanrilin.lanrilin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.lanrilin.model.PlanSetup;
import com.lanrilin.model.User;
import com.lanrilin.model.UserBio;
import com.lanrilin.storage.Storage;

public abstract class SetupFragment extends Fragment {
    protected SetupFragment nextFragment;

    protected Storage storage;
    protected PlanSetup setup;
    protected UserBio bio;
    protected User user;

    private EditText focused;

    protected View view;

    /**
     * Button codes sent by SetupActivity's next, next2 and next3.
     */
    protected static final int PRIMARY = 0;
    protected static final int SECONDARY = 1;
    protected static final int TERTIARY = 2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        storage = ((SetupActivity) activity).getStorage();
        setup = ((SetupActivity) activity).getSetup();
        bio = ((SetupActivity)activity).getBio();
        user = ((SetupActivity)activity).user;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init();
    }

    public boolean canAdvance(int code) {
        return hasNext(code) && isValid(code);
    }

    public abstract void init();
    public abstract void save();
    public abstract SetupFragment next(int code);
    public abstract boolean isValid(int code);

    /**
     * By default the tertiary button has no successor, so a valid tertiary press ends setup
     * instead of advancing.
     */
    public boolean hasNext(int code) {
        return code != TERTIARY;
    }

    protected boolean showKeyboard() { return false; }

    protected String getValidationError() { return getString(R.string.error); }
}
