/*
 * Four menu choices, whose ordinals follow the order they are declared in.
 */
package ru.gallavan.app

// menu options
enum class Menu {
    GALLERY,
    CAMERA,
    CONTACTS,
    REQUEST
}
