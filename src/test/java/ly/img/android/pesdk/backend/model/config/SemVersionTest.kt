/*
 * Checks SemVersion.parse. A leading v and a suffix after the numbers are dropped, and missing
 * minor and patch parts become 0. Ordering compares the parts as numbers, so 1.10.0 is above
 * 1.9.5, and text with no digits throws ParseException.
 */
package ly.img.android.pesdk.backend.model.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.ParseException

@RunWith(RobolectricTestRunner::class)
class SemVersionTest {
    @Test
    fun parsesPartialVersionsAndComparesFieldByField() {
        assertEquals(SemVersion(3, 1, 0), SemVersion.parse("v3.1-beta"))
        assertEquals(SemVersion(2, 0, 0), SemVersion.parse("2"))
        assertTrue(SemVersion.parse("1.10.0") > SemVersion.parse("1.9.5"))
        assertTrue(SemVersion.parse("1.9.4") < SemVersion.parse("1.9.5"))
        assertEquals(0, SemVersion.parse("4.2.1").compareTo(SemVersion(4, 2, 1)))
    }

    @Test(expected = ParseException::class)
    fun rejectsStringWithoutDigits() {
        SemVersion.parse("beta")
    }
}
