/*
 * A plain holder for one theme grid entry: an id, a display name, an image resource id and whether
 * it is the selected entry. Each field has a getter and a setter, and starts at its Java default
 * (0, false or null) until set.
 */
package com.dralavia.periodcalendar.model;

/**
 * One entry of the theme grid.
 */
public class ThemeItem {
    private int id;
    private boolean selected;
    private int imageRes;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
