/*
 * Pairs an input value of any type with its accompanying BaseSettings.
 */
package io.beltaro.nil.pipeline

import io.beltaro.nil.common.settings.BaseSettings

data class Pipeline<T>(val input: T, val settings: BaseSettings)
