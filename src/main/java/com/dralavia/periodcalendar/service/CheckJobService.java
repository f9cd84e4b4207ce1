/*
 * Concrete subclass that adds nothing; all job behaviour comes from BaseCheckJobService.
 */
package com.dralavia.periodcalendar.service;

public class CheckJobService extends BaseCheckJobService {
}
