/*
 * Shows a candidate plan as a day-by-day list with numbered week dividers, scrolled to today's
 * row. Scroll positions go out through PositionChangedListener and come in through setPosition,
 * which lets several lists scroll in step. setCandidate must be called before onCreateView, which
 * builds the rows from the plan with empty logs and a new Pace.
 */
package com.lanrilin.lanrilin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanrilin.model.Logs;
import com.lanrilin.model.Pace;
import com.lanrilin.model.Plan;

import java.util.List;

public class CandidateFragment extends Fragment {
	private ListView 				list;
	private Plan					candidate;
	private PositionChangedListener positionChangedListener;
	/**
	 * False until the first onScroll callback; that first call is skipped and only later scrolls
	 * are reported.
	 */
	private boolean 				firstChange;
	
	public void setCandidate(Plan plan) {
		candidate = plan;
	}
	
	public void setPosition(int position, int offset) {
		// Calls made before onCreateView are ignored because the list does not exist yet. A list
		// already at the position and offset is not moved again, so syncing the lists ends.
		if (list != null && (list.getFirstVisiblePosition() != position || list.getChildCount() == 0
				|| list.getChildAt(0).getTop() != offset)) {
			list.setSelectionFromTop(position, offset);
		}
	}
	
	public void setPositionChangedListener(PositionChangedListener positionChangedListener) {
		this.positionChangedListener = positionChangedListener;
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_candidate, container, false);
        list = (ListView) rootView.findViewById(R.id.list);
        
        List<TrainListItem> data = candidate.toDayListItems(new Logs(), new Pace(), getActivity());
        // One label per week, e.g. a 3-week plan gives #1, #2 and #3.
        Object[] dividerItems = new Object[candidate.numberOfWeeks()];
        for (int i = 0; i < dividerItems.length; ++i) {
        	dividerItems[i] = "#" + (i+1); 
        }
        ListAdapter adapter = new TrainListAdapter(getActivity(), R.layout.train_list_row_future, data, dividerItems, true);
        
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (positionChangedListener != null) {
					if (firstChange) {
						View v = list.getChildAt(0);
						// Offset is the top pixel of the first visible row, or 0 when no row is
						// shown.
						int offset = v == null? 0 : v.getTop();
						positionChangedListener.onPositionChanged(firstVisibleItem, offset);
					} else {
						firstChange = true;
					}
				}
			}
		});
        list.setAdapter(adapter);
        // Set after the adapter so today's row is the first visible one.
        list.setSelection(candidate.todayPosition());

		return rootView;
    }
}
