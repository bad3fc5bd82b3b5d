/*
 * Adds addOnce and removeOnce registration of ICall on top of IAddRemoveCanCall.
 */
package ru.gallavan.app

interface IAddRemoveOnceCanCall : IAddRemoveCanCall {
    fun addOnceICall(value: ICall)
    fun removeOnceICall(value: ICall)
}
