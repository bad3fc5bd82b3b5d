/*
 * Reads the system clipboard and returns the text of each clip item that contains DOMAIN_1 or
 * DOMAIN_2 and for which getIntPartOfQR gives a non-negative value. receiveFirebaseLinks is the
 * entry point. It returns an empty list when MyApp.metrica is null or the clipboard service is
 * missing; otherwise it hands the manager to parseClipboard, which walks the primary clip item by
 * item and logs each decision.
 */
package ru.gallavan.app

import android.content.ClipboardManager
import android.content.Context
import android.util.Log

class Clipboard {
    companion object {
        val TAG = "CameraAR-clbr"

        // c context: Context
        fun receiveFirebaseLinks(c: Context): MutableList<String> {
            val result = mutableListOf<String>()
            // The clipboard is read only when MyApp.metrica is set; otherwise the result stays
            // empty.
            if (MyApp.metrica == null) return result
            val clipboard = c.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return result
            return parseClipboard(clipboard)
        }

        // cm clipboard manager
        fun parseClipboard(cm: ClipboardManager): MutableList<String> {
            val result = mutableListOf<String>()
            if (cm.hasPrimaryClip()) {
                val clip = cm.primaryClip ?: return result
                val itemCount = clip.itemCount
                val cd: String? = clip.description.toString()
                Log.w(TAG, "clipboard.itemCount: $itemCount,\nclipboard.description: $cd")
                for (i in 0 until itemCount) {
                    val item = clip.getItemAt(i)
                    if (item != null) {
                        val sItem = "${item.text}"
                        val okQR1 = sItem.contains(DOMAIN_1)
                        val okQR2 = sItem.contains(DOMAIN_2)
                        val okCompanyId = getIntPartOfQR(sItem) >= 0
                        // Both conditions must hold, so a domain match with a negative
                        // getIntPartOfQR result is skipped; accepted texts keep clip item order.
                        if ((okQR1 || okQR2) && okCompanyId) {
                            result.add(sItem)
                            Log.w(TAG, "clipboard[$i]: text: \"${item.text}\" accepted")
                        } else {
                            Log.w(TAG, "clipboard[$i]: text: \"${item.text}\" skipped ((${okQR1} || ${okQR2}) && ${okCompanyId})")
                        }
                    }
                }
            } else {
                Log.w(TAG, "clipboard is empty (hasPrimaryClip(): false)")
            }
            return result
        }
    }
}
