/*
 * Callback that receives a detected QR string through onQRDetected.
 */
package ru.gallavan.app

interface IQRListener {
    fun onQRDetected(qr: String)
}
