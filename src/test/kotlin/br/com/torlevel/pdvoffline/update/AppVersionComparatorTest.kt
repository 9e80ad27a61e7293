/*
 * Pins down how AppVersionComparator orders version strings: segments compare as numbers, a
 * missing segment counts as zero, and suffixes after "-" or "+" and letters such as a leading "v"
 * leave the result unchanged.
 */
package br.com.torlevel.pdvoffline.update

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppVersionComparatorTest {
    @Test
    fun `segmentos comparam como numeros`() {
        // Compared as text, "1.10.0" would sort before "1.9.9" since '1' < '9'; compared
        // numerically, 10 > 9 wins.
        assertTrue(AppVersionComparator.isNewer("1.10.0", "1.9.9"))
        assertFalse(AppVersionComparator.isNewer("1.9.9", "1.10.0"))
    }

    @Test
    fun `segmento ausente vale zero`() {
        assertEquals(0, AppVersionComparator.compare("1.2", "1.2.0"))
        assertTrue(AppVersionComparator.isNewer("1.2.1", "1.2"))
    }

    @Test
    fun `sufixos e letras sao ignorados`() {
        assertEquals(0, AppVersionComparator.compare("1.4.0-beta+7", "1.4.0"))
        assertEquals(0, AppVersionComparator.compare("v2.0", "2.0"))
    }
}
