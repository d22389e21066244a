/*
 * Callback that receives a position together with its maximum value.
 */
package com.lanrilin.lanrilin;

public interface PositionChangedListener {
	public void onPositionChanged(int position, int max);
}
