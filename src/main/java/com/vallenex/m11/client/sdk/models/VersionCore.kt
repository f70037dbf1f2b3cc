/*
 * Wraps a version string in a variant chosen by its count of dot-separated numeric parts, from one
 * to four. fromString validates with anchored regexes; the variants keep only the raw string and
 * compare nothing numerically.
 */
package com.vallenex.m11.client.sdk.models

interface VersionCore {
    companion object {
        /**
         * Built directly, bypassing fromString; both strings fit the three-part pattern.
         */
        val DEFAULT_MIN = Triple("0.0.0")
        val DEFAULT_MAX = Triple("999.999.999")

        /**
         * Parts allow 1 to 5 digits, so "123456" or "1.2.3.4.5" give null.
         */
        private val singleRegex = "^\\d{1,5}$".toRegex()
        private val doubleRegex = "^\\d{1,5}\\.\\d{1,5}$".toRegex()
        private val tripleRegex = "^\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}$".toRegex()
        private val quadrupleRegex = "^\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}$".toRegex()

        // Picks the variant by the number of dot-separated parts; null if the format is not recognised
        fun fromString(value: String): VersionCore? {
            return when {
                singleRegex.matches(value) -> {
                    Single(value)
                }

                doubleRegex.matches(value) -> {
                    Double(value)
                }

                tripleRegex.matches(value) -> {
                    Triple(value)
                }

                quadrupleRegex.matches(value) -> {
                    Quadruple(value)
                }

                else -> null
            }
        }
    }

    val value: String
    data class Single(override val value: String) : VersionCore
    /**
     * Inside VersionCore, Double and Triple refer to these classes, not the Kotlin types.
     */
    data class Double(override val value: String) : VersionCore
    data class Triple(override val value: String) : VersionCore
    data class Quadruple(override val value: String) : VersionCore
}
