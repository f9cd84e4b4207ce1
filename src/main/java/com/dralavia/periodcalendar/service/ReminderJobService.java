/*
 * Concrete subclass that adds nothing; all behaviour comes from BaseReminderJobService.
 */
package com.dralavia.periodcalendar.service;

public class ReminderJobService extends BaseReminderJobService {
}
