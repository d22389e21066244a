/*
 * Runs the plan-setup wizard as a growing list of SetupFragment pages in a pager with swiping
 * turned off. The list starts with one page, chosen by whether setup restarts from the goal or
 * skips the first steps. Each forward button asks the current page whether it can advance, saves
 * it and appends the page it returns; back saves the current page and drops it. Pages reach the
 * shared Storage, PlanSetup, UserBio and User through this activity. When a page is valid but has
 * no successor, the collected bio is stored on the user and saved.
 */
package com.lanrilin.lanrilin;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanrilin.client.Client;
import com.lanrilin.model.PlanSetup;
import com.lanrilin.model.User;
import com.lanrilin.model.UserBio;
import com.lanrilin.storage.Storage;

import java.util.ArrayList;
import java.util.List;

public class SetupActivity extends FragmentActivity {
    public static final String SKIP_FIRST_STEPS = "skip-first-step";

    private static final String TAG = "LanriLin - SetupActivity";

    private PlanSetup setup;
    public User user;
    private Storage storage;
    public Client client;
    private UserBio bio;

    /**
     * Set when the stored user already has a bio; skipFirstSteps() combines it with the intent
     * extra.
     */
    private boolean skipFirstSteps;

    /**
     * Pages in order. The adapter reads and changes this list, and each init call rebuilds it.
     */
    private List<SetupFragment> items;

    /**
     * Index of the visible page; next and back keep it equal to the last index of items.
     */
    private int current;
    private CustomViewPager pager;
    private SetupPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_setup);

        storage = new Storage(this);
        user = storage.getUser();
        client = new Client(this, user.getRequestCredentials());
        setup = new PlanSetup();
        // A user who already has a bio starts at the race question and edits that existing bio.
        if (user.bio != null) {
            skipFirstSteps = true;
        }

        bio = user.bio != null ? user.bio : new UserBio();

        pager = (CustomViewPager)findViewById(R.id.pager);
        // Swiping is off, so pages change only through next and back, which keep items and current
        // in step.
        pager.setSwipeEnabled(false);

        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        pagerAdapter.init();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(getResources().getDrawable(R.drawable.ic_action_lanrilin));

        ImageView icon = (ImageView)this.findViewById(android.R.id.home);
        FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams)icon.getLayoutParams();
        iconLp.bottomMargin = 0;
        iconLp.topMargin = 0;
        icon.setLayoutParams(iconLp);
    }

    /**
     * Restarts the wizard at the goal page with a fresh adapter and page list, and sets
     * forceShowRecent on the shared setup.
     */
    public void restartFromGoal() {
        setup.forceShowRecent = true;
        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setStartFromGoal(true);
        pagerAdapter.init();
        pager.setAdapter(pagerAdapter);
        current = 0;
        pager.setCurrentItem(0);
    }

    private boolean skipFirstSteps() {
        return getIntent().getBooleanExtra(SKIP_FIRST_STEPS, false) || skipFirstSteps;
    }

    public Storage getStorage() { return storage; }

    public PlanSetup getSetup() { return setup; }

    public UserBio getBio() { return bio; }

    private class SetupPagerAdapter extends FragmentStatePagerAdapter {
        private boolean fromGoal;

        public void addItem(SetupFragment item) {
            items.add(item);
        }

        public void setStartFromGoal(boolean fromGoal) {
            this.fromGoal = fromGoal;
        }

        public void removeLastItem() {
            items.remove(items.size() - 1);
        }

        public SetupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Rebuilds items with one first page: the goal page when restarting from the goal, the
         * race question when the first steps are skipped, and the name page otherwise.
         */
        public void init() {
            items = new ArrayList<SetupFragment>();

            SetupFragment fragment;
            if (fromGoal)
                fragment = new GoalFragment();
            else if (skipFirstSteps())
                fragment = new RaceInMindFragment();
            else
                fragment = new NameFragment();

            items.add(fragment);
            handleKeyboardState(fragment);
        }

        /**
         * POSITION_NONE makes the pager recreate its pages on notifyDataSetChanged, so appended
         * and removed entries appear.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    public void next(View v) {
        next(SetupFragment.PRIMARY);
    }

    public void next2(View v) {
        next(SetupFragment.SECONDARY);
    }

    public void next3(View v) {
        next(SetupFragment.TERTIARY);
    }

    /**
     * There are three outcomes. A page that can advance is saved, and its successor is appended
     * and scrolled to. A valid page with no successor is saved and ends setup. An invalid page
     * shows its validation error. The up button is shown from the second page on.
     */
    private void next(int code) {
        SetupFragment item = (SetupFragment)pagerAdapter.getItem(current);
        // has next item in queue...just show it and queue up the next item
        if (item.canAdvance(code)) {
            SetupFragment next = item.next(code);
            save();
            hideKeyboard();
            pagerAdapter.addItem(next);
            pagerAdapter.notifyDataSetChanged();
            current++;
            pager.setCurrentItem(current, true);
            handleKeyboardState(next);
        } else if (item.isValid(code)) {
            item.next(code);
            save();
            end();
        }else if (!item.isValid(code)) {
            hideKeyboard();
            Toast.makeText(this, item.getValidationError(), Toast.LENGTH_LONG).show();
        }

        if (current >= 1) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * toggleSoftInput flips the keyboard state, so next hides the keyboard first to make sure the
     * toggle opens it.
     */
    private void handleKeyboardState(SetupFragment f) {
        if (f.showKeyboard()) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (pager.getWindowToken(), 0);
    }

    private void end() {
        user.bio = bio;
        storage.saveUser(user);
    }

    private void save() {
        SetupFragment item = (SetupFragment)pagerAdapter.getItem(current);
        item.save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (current != 0)
                back();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * On the first page, back closes the activity. Otherwise the current page is saved and
     * removed, and the previous page is shown without animation, with its keyboard setting applied
     * again.
     */
    private void back() {
        if (current == 0) {
            finish();
        } else {
            SetupFragment item = (SetupFragment)pagerAdapter.getItem(current);
            item.save();
            pagerAdapter.removeLastItem();
            pagerAdapter.notifyDataSetChanged();
            current--;
            pager.setCurrentItem(current, false);
            if (current == 0) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }
            handleKeyboardState((SetupFragment)pagerAdapter.getItem(current));
        }
    }
}
