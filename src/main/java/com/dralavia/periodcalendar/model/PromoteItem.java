package com.dralavia.periodcalendar.model;

/**
 * A promoted app shown as a settings row.
 */
public class PromoteItem {
    // text of the settings row
    public String title;
    // label sent with the analytics event
    public String name;
}
