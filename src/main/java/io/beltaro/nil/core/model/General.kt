/*
 * Wraps the core's proxy mode. fromString upper-cases the name first, so "rule" gives RULE and an
 * unknown name throws.
 */
package io.beltaro.nil.core.model

data class General(val mode: Mode) {
    enum class Mode {
        DIRECT, GLOBAL, RULE;

        companion object {
            fun fromString(value: String) = valueOf(value.uppercase())
        }
    }
}
