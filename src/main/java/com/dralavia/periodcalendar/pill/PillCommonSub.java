/*
 * Subclass of Pill that adds no fields or behaviour of its own.
 */
package com.dralavia.periodcalendar.pill;

import java.io.Serializable;

public class PillCommonSub extends Pill implements Serializable {
}
