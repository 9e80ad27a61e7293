@file:JvmName("FiscalCertificateServiceKt")

package br.com.torlevel.pdvoffline.fiscal

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Days until the certificate expires (can be negative if already expired). */
fun FiscalCertificateInfo.daysUntilExpiry(now: Instant = Instant.now()): Long {
    val nowDay = LocalDate.ofInstant(now, ZoneId.systemDefault())
    // Both instants are reduced to calendar dates in the system zone, so the count is whole days:
    // expiring later today gives 0, yesterday gives -1.
    val until = LocalDate.ofInstant(notAfter, ZoneId.systemDefault())
    return ChronoUnit.DAYS.between(nowDay, until)
}
