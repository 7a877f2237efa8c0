/*
 * Holds a package's display text, with traffic and due date showing "--" until set.
 */
package io.beltaro.nil.function

data class PackageWrapper(
    var title: String = "",
    var summary: String = "",
    var trafficLeft: String = "--",
    var dueDate: String = "--"
)
