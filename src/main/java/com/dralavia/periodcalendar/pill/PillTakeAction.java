/*
 * Plain serializable holder for a time, a count and a note.
 */
package com.dralavia.periodcalendar.pill;

import java.io.Serializable;

public class PillTakeAction implements Serializable {
    public long time;
    public int count;
    public String note;
}
