/*
 * A MenuItem label paired with an integer action; the label-only constructor leaves the action at
 * 0.
 */
package com.lanrilin.menu;

public class LeftMenuItem extends MenuItem {

    private int action;

    public LeftMenuItem(String label) {
        super(label);
    }

    public LeftMenuItem(String label, int action) {
        super(label);
        this.action = action;
    }

    public int getAction() {
        return action;
    }

}
