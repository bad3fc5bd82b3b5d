/*
 * Contract for registering and unregistering ICall callbacks, one at a time.
 */
package ru.gallavan.app

interface IAddRemoveCanCall {
    fun addICall(value: ICall)
    fun removeICall(value: ICall)
}
