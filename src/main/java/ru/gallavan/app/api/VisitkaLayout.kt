/*
 * Two layout options, each paired with its lowercase string value.
 */
package ru.gallavan.app.api

enum class VisitkaLayout(val value: String) {
    HORIZONTAL("horizontal"),
    VERTICAL("vertical");
}
