/*
 * Stacks a TextView above a SeekBar in one vertical layout, configured from XML: content sets the
 * number of steps, contentLabels the text for each step, and progress the starting index. Each
 * progress change, whether dragged or set in code, rewrites the popover's text, moves it over the
 * thumb and, when a listener is set, reports the new index. Lifting the finger reports the final
 * index once more through onStopTracking.
 */
package popoverseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.popoverseekbar.popoverseekbar.R;

/**
 * A seek bar over an array of values (content) whose popover above the thumb shows the label of
 * the current value (contentLabels, or the value itself). The progress is the value's index.
 */
public class PopoverSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private CharSequence[] content;
    /**
     * Read at the bar's progress, so it needs an entry for each index of content.
     */
    private CharSequence[] labels;
    private TextView popover;
    private SeekBar bar;
    private OnChangeListener listener;

    public interface OnChangeListener {
        void onChange(int progress);

        void onStopTracking(int progress);
    }

    public PopoverSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout is attached to this view, and the code relies on its first child being the
        // label and its second the bar.
        LayoutInflater.from(context).inflate(R.layout.popover_seekbar, this, true);
        popover = (TextView) getChildAt(0);
        bar = (SeekBar) getChildAt(1);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PopoverSeekBar);
        content = a.getTextArray(R.styleable.PopoverSeekBar_content);
        labels = a.getTextArray(R.styleable.PopoverSeekBar_contentLabels);
        int progress = a.getInt(R.styleable.PopoverSeekBar_progress, 0);
        a.recycle();
        // Empty content becomes one blank step, so the max below is 0 and not -1.
        if (content == null)
            content = new CharSequence[] {""};
        if (labels == null)
            labels = content;

        // Progress runs over the indexes of content: five values give 0 to 4.
        bar.setMax(content.length - 1);
        bar.setOnSeekBarChangeListener(this);
        setProgress(progress);
    }

    public int getProgress() {
        return bar.getProgress();
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
        showLabel();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    private void showLabel() {
        popover.setText(labels[bar.getProgress()]);
        placeLabel();
    }

    /** Keeps the popover over the thumb, inside the bar's width. */
    private void placeLabel() {
        // Worked example: width 300 with padding 10 on each side gives a track of 280; progress 2
        // of max 4 puts thumbX at 10 + 140 = 150. Math.max keeps a max of 0 from dividing by zero.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float thumbX = bar.getPaddingLeft() + track * bar.getProgress() / (float) Math.max(1, bar.getMax());
        // The label is centred on the thumb, then clamped to the view: a 60-wide label at thumbX
        // 10 would start at -20 and is held at 0.
        popover.setTranslationX(Math.max(0, Math.min(getWidth() - popover.getWidth(), thumbX - popover.getWidth() / 2f)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Widths are zero until layout, so the label is placed again once sizes are known.
        placeLabel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showLabel();
        if (listener != null)
            listener.onChange(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // onChange fires on each step of a drag, while this fires once when the finger lifts.
        if (listener != null)
            listener.onStopTracking(seekBar.getProgress());
    }
}
