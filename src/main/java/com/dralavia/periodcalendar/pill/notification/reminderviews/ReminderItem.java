/*
 * Empty common base type that each reminder row view class extends.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

public abstract class ReminderItem {
}
