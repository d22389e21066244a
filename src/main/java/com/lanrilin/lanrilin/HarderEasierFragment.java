/*
 * The last setup step: it asks the server for candidate training plans, lets the user page through
 * them by difficulty and sends back the chosen level. Each time the view state is restored, it
 * saves the setup locally and posts it with client.postCandidates. It then parses the reply in an
 * AsyncTask, and displayCandidates updates the UI in onPostExecute. No candidates shows the
 * no-plan view. One candidate fetches the plan and launches straight away. More than one shows a
 * pager at the middle level, where the harder and easier buttons and swipes keep
 * currentDifficultyLevel in step with the page. Finish sends that level with putCandidates, and on
 * success getPlanAndLaunch saves the plan and user and swaps this activity for TrainActivity.
 */
package com.lanrilin.lanrilin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanrilin.client.APIPlan;
import com.lanrilin.client.APIResult;
import com.lanrilin.client.Client;
import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;
import com.lanrilin.model.Candidates;
import com.lanrilin.model.Plan;
import com.lanrilin.model.TrainingPreference;

import java.util.ArrayList;
import java.util.List;

public class HarderEasierFragment extends SetupFragment {

    private static final String TAG = "LanriLin - HarderEasierFragment";

    private CustomViewPager pager;
    private ProgressBar progress;
    private FontableTextView difficultyLabel;
    CandidatesPagerAdapter pagerAdapter;
    /**
     * The list the pager adapter reads. It starts empty and is replaced by the parsed server
     * reply.
     */
    List<Plan> candidates;
    private Client client;
    private View controls;
    private View content;
    private View noPlan;
    /**
     * Zero-based index of the shown candidate; maxDifficultyLevel is the last index. Both stay 0
     * until candidates arrive.
     */
    private int currentDifficultyLevel = 0;
    private int maxDifficultyLevel = 0;

    @Override
    public void save() {

    }

    @Override
    public void init() {

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);

        // This runs every time the view is recreated, so each return to this step saves and posts
        // the setup again.
        client = ((SetupActivity) getActivity()).client;
        // An empty list gives the first adapter zero pages until the reply arrives.
        this.candidates = new ArrayList<Plan>();
        this.pagerAdapter = new CandidatesPagerAdapter(((SetupActivity) getActivity()).getSupportFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);

        // Unless the goal was confirmed with PRIMARY in GoalFragment, it is dropped before the
        // setup is saved and posted.
        if(!setup.hasModifiedGoal){
            setup.goal = null;
        }

        TrainingPreference trainingPreference = new TrainingPreference();
        trainingPreference.entry = setup;
        storage.saveTraining(trainingPreference);

        this.client.postCandidates(user.id, new RequestData(setup.toStorage()), new RequestRunnable(){
            @Override
            public void run(){
                // Shows the progress bar and hides all other panels while the reply is parsed.
                progress.setVisibility(View.VISIBLE);
                controls.setVisibility(View.INVISIBLE);
                content.setVisibility(View.INVISIBLE);
                noPlan.setVisibility(View.INVISIBLE);
                new AsyncTask<Object, Void, Candidates>(){
                    @Override
                    protected Candidates doInBackground(Object...params){
                        // params[0] is the result passed to execute below, which holds the
                        // postCandidates response.
                        String json = ((APIResult)params[0]).getResponse();
                        return APIPlan.fromCandidates(json);
                    }

                    @Override
                    protected void onPostExecute(Candidates result){
                        displayCandidates(result);
                    }
                }.execute(result);
            }
        });
    }

    private void displayCandidates(Candidates result){
        // From here on, candidates refers to the parsed list; the adapters read it by index.
        candidates = result.candidates;
        if(candidates == null || candidates.size() == 0){
            progress.setVisibility(View.GONE);
            noPlan.setVisibility(View.VISIBLE);
        }

        else if(candidates.size() == 1){
            // With one candidate there is nothing to choose: putCandidates is not called and the
            // plan is fetched directly.
            getPlanAndLaunch();
        }

        else{
            checkDisplayFeedbackPopup(result);

            // A fresh adapter is needed because its refs array is sized from candidates when it is
            // built. The adapter made before the reply has size zero.
            pagerAdapter = new CandidatesPagerAdapter(((SetupActivity)getActivity()).getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

            progress.setVisibility(View.GONE);

            if(candidates.size() > 0){
                maxDifficultyLevel = candidates.size() - 1;
                // Starts on the middle plan: 2 candidates give index 1, 3 give 1, and 4 give 2.
                // With 3 candidates the label then reads "2/3".
                currentDifficultyLevel = candidates.size() / 2;

                pager.setCurrentItem(currentDifficultyLevel);
                updateDifficultyLabel(currentDifficultyLevel, maxDifficultyLevel);

                controls.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);
            }

            else{
                noPlan.setVisibility(View.VISIBLE);
            }
        }
    }

    private void checkDisplayFeedbackPopup(Candidates result){
        // The dialog appears only for non-empty feedback. It cannot be cancelled, so the user must
        // pick a button. The negative button just closes it and stays on the pager. The positive
        // button calls restartFromGoal.
        if(result.feedback != null && !result.feedback.equals("")) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(getString(R.string.aggressive_dialog_title));
            dialog.setMessage(result.feedback);
            dialog.setCancelable(false);

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.aggressive_dialog_negative), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.aggressive_dialog_positive), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((SetupActivity)getActivity()).restartFromGoal();
                }
            });

            dialog.show();
        }
    }

    private void updateDifficultyLabel(int current, int max){
        // Example: current 1 and max 2 give "2__/3__", shown as "2/3" with "2" in condensed bold
        // and "/3" in condensed light, both at size 30.
        difficultyLabel.setText(Helper.stringToSpannableWithTwoStyles((current+1) + "__/" + (max+1) + "__", "RobotoCondensed-Bold.ttf", 30, "RobotoCondensed-Light.ttf", 30));
    }

    @Override
    public SetupFragment next(int code) {
        // No step follows, which matches hasNext returning false.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        View rootView = inflater.inflate(R.layout.fragment_harder_easier, container, false);
        difficultyLabel = (FontableTextView) rootView.findViewById(R.id.difficultyLabel);
        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        pager = (CustomViewPager) rootView.findViewById(R.id.candidates_pager);
        noPlan = rootView.findViewById(R.id.no_plan);
        controls = rootView.findViewById(R.id.controls);
        content = rootView.findViewById(R.id.candidates);

        pager.setSwipeEnabled(true);
        // Swipes update the level through onPageSelected, so the finish button always sends the
        // page being shown.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){

            }

            @Override
            public void onPageScrollStateChanged(int state){

            }

            @Override
            public void onPageSelected(int position){
                currentDifficultyLevel = position;
                updateDifficultyLabel(currentDifficultyLevel, maxDifficultyLevel);
            }
        });

        RoughButton harder = (RoughButton)rootView.findViewById(R.id.harder);
        RoughButton easier = (RoughButton)rootView.findViewById(R.id.easier);
        RoughButton finish = (RoughButton)rootView.findViewById(R.id.finish);

        harder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                harder();
            }
        });

        easier.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                easier();
            }
        });

        finish.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Sends the zero-based index of the current page. On failure the response is only
                // logged and the user stays on this step.
                client.putCandidates(user.id, currentDifficultyLevel, new RequestRunnable(){

                    @Override
                    public void run(){
                        if(result.ok()){
                            getPlanAndLaunch();
                        }

                        else{
                            Log.i(TAG, result.getResponse());
                        }
                    }
                });
            }
        });

        return rootView;
    }

    public void harder(){
        // Clamped at the last index. Changing the page also fires onPageSelected, which repeats
        // the same label update.
        currentDifficultyLevel = Math.min(currentDifficultyLevel + 1, maxDifficultyLevel);
        updateDifficultyLabel(currentDifficultyLevel, maxDifficultyLevel);
        pager.setCurrentItem(currentDifficultyLevel, true);
    }

    public void easier(){
        // Clamped at index 0, mirroring harder.
        currentDifficultyLevel = Math.max(currentDifficultyLevel - 1, 0);
        updateDifficultyLabel(currentDifficultyLevel, maxDifficultyLevel);
        pager.setCurrentItem(currentDifficultyLevel, true);
    }

    @Override
    public boolean isValid(int code) {
        return true;
    }

    @Override
    public boolean hasNext(int code) {
        return false;
    }

    /**
     * Creates one CandidateFragment per page and keeps a reference to each by index, so a position
     * change reported by one page can be passed on to every page created so far.
     */
    private class CandidatesPagerAdapter extends FragmentStatePagerAdapter implements PositionChangedListener {
        private CandidateFragment[] refs;

        public CandidatesPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
            // The array is sized once from the current list, so the adapter must be rebuilt
            // whenever candidates is replaced.
            this.refs = new CandidateFragment[candidates.size()];
        }

        @Override
        public Fragment getItem(int index){
            CandidateFragment c = new CandidateFragment();
            c.setCandidate(candidates.get(index));
            c.setPositionChangedListener(this);
            // Holds the latest instance made for each index. Entries stay null until their page is
            // first created.
            this.refs[index] = c;
            return c;
        }

        @Override
        public void onPositionChanged(int position, int offset){
            // Pages not yet created are null and are skipped.
            for(CandidateFragment f : refs){
                if(f != null){
                    f.setPosition(position, offset);
                }
            }
        }

        @Override
        public int getCount(){
            return candidates == null? 0 : candidates.size();
        }
    }

    private void getPlanAndLaunch(){
        this.client.getPlan(user.id, new RequestRunnable(){
            @Override
            public void run(){
                // Does nothing on failure. On success it saves the plan, copies bio into the user
                // and saves it, then starts TrainActivity and finishes the setup activity so Back
                // does not return here.
                if(result.ok()){
                    Plan plan = APIPlan.fromGetPlan(result.getResponse());
                    storage.savePlan(plan);
                    user.bio = bio;
                    storage.saveUser(user);
                    getActivity().startActivity(new Intent(getActivity(), TrainActivity.class));
                    getActivity().finish();
                }
            }
        });
    }
}
