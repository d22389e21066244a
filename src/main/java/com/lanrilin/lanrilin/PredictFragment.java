/*
 * Setup step that takes a recent race time from three number pickers and a recent race type from a
 * seek bar, and predicts the time for the goal race type already held in setup. Each picker or
 * seek bar change calls updatePredicted and then save, so setup keeps the current goal, recent
 * time and recent type. onCreateView must run before init, which configures the pickers, restores
 * stored values and computes a first prediction.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.lanrilin.model.PlanSetup;

import popoverseekbar.PopoverSeekBar;

public class PredictFragment extends SetupFragment {
	private NumberPicker hours, minutes, seconds;
	private PopoverSeekBar recentRaceType;
	private FontableTextView predictedTV, predictedLabel;
	private int predictedSeconds;

	@Override
	public void save() {
		// Splits the predicted seconds into hours, minutes and seconds, e.g. 5025 gives 1 h, 23 m,
		// 45 s.
		setup.setGoal(predictedSeconds / 3600, predictedSeconds % 3600 / 60,
				predictedSeconds % 3600 % 60);
		setup.setRecentRaceTime(hours.getValue(), minutes.getValue(),
				seconds.getValue());
		setup.setRecentRaceType(recentRaceType.getProgress());
	}

	@Override
	public void init() {
		// These calls use the nested NumberFormatter below, which shadows the package class of the
		// same name; "%2d" pads each value to two characters.
		hours.setFormatter(new NumberFormatter("%2dh"));
		minutes.setFormatter(new NumberFormatter("%2dm"));
		seconds.setFormatter(new NumberFormatter("%2ds"));

		hours.setMinValue(0);
		minutes.setMinValue(0);
		seconds.setMinValue(0);

		hours.setMaxValue(99);
		minutes.setMaxValue(59);
		seconds.setMaxValue(59);

		if (setup.hasRecentTime()) {
			hours.setValue(setup.getRecentHours());
			minutes.setValue(setup.getRecentMinutes());
			seconds.setValue(setup.getRecentSeconds());
		}

		hours.setWrapSelectorWheel(false);

		if (setup.hasRecentDistance())
			recentRaceType.setProgress(setup.getRecentRaceType());
		
		// Keeps the pickers' inner text fields from taking focus, so values change only through
		// the wheels.
		hours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		seconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		OnTimeChange listener = new OnTimeChange();
		hours.setOnValueChangedListener(listener);
		minutes.setOnValueChangedListener(listener);
		seconds.setOnValueChangedListener(listener);
		recentRaceType.setOnChangeListener(new PopoverSeekBar.OnChangeListener() {
			@Override
			public void onChange(int i) {
				updatePredicted();
				save();
			}

			@Override
			public void onStopTracking(int i) {
			}
		});
		updatePredicted();
	}

	private void updatePredicted() {
		String goalRaceType = PlanSetup.getRaceTypeName(setup.getRaceType(),
				PlanSetup.RACE_TYPES);
		// Race type indexes map to names, through RACE_TYPES for the goal and RECENT_RACE_TYPES
		// for the seek bar, and the names then map to lengths.
		double predictedLength = PlanSetup.raceNameToLength(goalRaceType);
		double pastLength = PlanSetup.raceNameToLength(PlanSetup
				.getRaceTypeName(recentRaceType.getProgress(),
						PlanSetup.RECENT_RACE_TYPES));
		// Recent time in whole seconds, e.g. 0 h 25 m 10 s gives 1510.
		int recentTime = hours.getValue() * 3600 + minutes.getValue() * 60
				+ seconds.getValue();
		predictedSeconds = PlanSetup.predictedTime(recentTime, predictedLength,
				pastLength);
		predictedLabel.setText(getString(
				R.string.Questions_predictedRaceTime, goalRaceType));
		predictedTV.setText(formatTime(predictedSeconds));
	}

	/**
	 * Prints zero-padded hours, minutes and seconds, e.g. 5025 gives "01:23:45".
	 */
	private String formatTime(float seconds) {
		return String.format("%02d:%02d:%02d", (int) (seconds / 3600),
				(int) (seconds % 3600) / 60,
				(int) ((seconds % 60) % 60));
	}

	@Override
	public SetupFragment next(int btn) {
		// Only PRIMARY advances; any other button ends the flow with null, matching hasNext.
		if (btn == PRIMARY) {
			if (nextFragment == null) {
				nextFragment = new GoalFragment();
			}
			return nextFragment;
		} else {
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.setRetainInstance(true);
		View v = inflater.inflate(R.layout.fragment_predict, container, false);
		hours = (NumberPicker) v.findViewById(R.id.hour);
		minutes = (NumberPicker) v.findViewById(R.id.minutes);
		seconds = (NumberPicker) v.findViewById(R.id.seconds);
		recentRaceType = (PopoverSeekBar) v.findViewById(R.id.race_kind);
		predictedTV = (FontableTextView) v.findViewById(R.id.predictedTime);
		predictedLabel = (FontableTextView) v.findViewById(R.id.label4);
		return v;
	}

	@Override
	public boolean isValid(int btn) {
		return true;
	}

	@Override
	public boolean hasNext(int btn) {
		return btn == PRIMARY;
	}

	private class NumberFormatter implements NumberPicker.Formatter {
		private String format;

		public NumberFormatter(String format) {
			this.format = format;
		}

		@Override
		public String format(int value) {
			return String.format(format, value);
		}
	}

	/**
	 * One instance serves all three pickers, since each change needs the same recompute and save
	 * whichever wheel moved.
	 */
	private class OnTimeChange implements NumberPicker.OnValueChangeListener {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			updatePredicted();
			save();
		}
	}
}
