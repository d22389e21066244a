/*
 * Common type for the training list's rows, letting adapters tell week headers from day rows
 * through isHeader.
 */
package com.lanrilin.lanrilin;

public interface TrainListItem {
	public boolean isHeader();
}
