package ru.gallavan.app

/**
 * The app's signal bus: a signal is a name, its observers live as long as the process.
 * setValue delivers at once on the caller's thread; postValue delivers each value later on the
 * main thread.
 */
internal val signalObservers = HashMap<String, MutableList<(Any?) -> Unit>>()

/** Mutable holder that an observer fills in, so that setValue can ask a question. */
class AnyToken(var value: Any?)

fun observeForever(signal: String, observer: (Any?) -> Unit) {
    synchronized(signalObservers) { signalObservers.getOrPut(signal) { mutableListOf() }.add(observer) }
}

fun removeObserver(signal: String, observer: (Any?) -> Unit) {
    synchronized(signalObservers) { signalObservers[signal]?.remove(observer) }
}

fun setValue(signal: String, value: Any? = null) {
    val observers = synchronized(signalObservers) { signalObservers[signal]?.toList() } ?: return
    observers.forEach { it(value) }
}

fun postValue(signal: String, value: Any? = null) = runOnMainThread(0) { setValue(signal, value) }

@JvmName("setSignalValue")
fun String.setValue(value: Any? = null) = setValue(this, value)

@JvmName("postSignalValue")
fun String.postValue(value: Any? = null) = postValue(this, value)

fun reportEvent(name: String, params: Map<String, Any>? = null) =
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(KEY_NAME to name, KEY_PARAMS to params))
