/*
 * Lets an object hand out its Activity through GetActivity.
 */
package ru.gallavan.app

import android.app.Activity

interface IGetActivity {
    fun GetActivity(): Activity
}
