/*
 * Callback reporting a new position together with the total item count.
 */
package popoverseekbar;

public interface PositionChangedListener {
    void onPositionChanged(int position, int itemCount);
}
