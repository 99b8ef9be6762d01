/*
 * Holds a three-part version number, builds it from text with parse and orders versions field by
 * field: major first, then minor, then patch.
 */
package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

data class SemVersion(
    var major: Int,
    var minor: Int,
    var patch: Int
) : Comparable<SemVersion> {
    companion object {
        /**
         * find searches anywhere in the text, so "v2.5-beta" yields 2, 5 and 0; the first digit
         * run is greedy, and missing parts leave empty groups.
         */
        private val REGEX = "([0-9]+)[.]?([0-9]*)[.]?([0-9]*)".toRegex()
        @JvmStatic
        fun parse(version: String): SemVersion {
            val result = REGEX.find(version)
            result?.groupValues?.let { firstGroupValues ->
                val (majorStr, minorStr, patchStr) = firstGroupValues.drop(1)
                // The leading '0' makes empty groups parse as 0
                return SemVersion(
                    ('0' + majorStr).toInt(),
                    ('0' + minorStr).toInt(),
                    ('0' + patchStr).toInt())
            }

            // Reached only when the text contains no digit at all.
            throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
        }
    }

    /**
     * Returns only -1, 0 or 1; a lower field decides only when all higher fields are equal.
     */
    override fun compareTo(other: SemVersion) =
        if (major < other.major) -1
        else if (major > other.major) 1
        else if (minor < other.minor) -1
        else if (minor > other.minor) 1
        else if (patch < other.patch) -1
        else if (patch > other.patch) 1
        else 0
}
