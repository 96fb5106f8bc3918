/*
 * Tests a Joda LocalDate against today's and yesterday's dates in the default time zone.
 */
package com.pi.revolution.utils

import org.joda.time.LocalDate

val LocalDate.isToday get() = this == LocalDate.now()

val LocalDate.isYesterday get() = this == LocalDate.now().minusDays(1)
