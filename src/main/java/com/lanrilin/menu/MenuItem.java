package com.lanrilin.menu;

/**
 * A row of the drawer's menu.
 */
public class MenuItem {

    private String label;

    public MenuItem(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
