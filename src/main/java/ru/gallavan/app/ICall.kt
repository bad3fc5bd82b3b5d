/*
 * Single no-argument callback, registered through IAddRemoveCanCall implementations.
 */
package ru.gallavan.app

interface ICall {
    fun call()
}
