/*
 * Holds a favicon service URL template with a placeholder token where the site address goes.
 */
package ru.gallavan.app.iconapi

val pattern = "<URL>"
val url = "https://t3.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=$pattern&size=256"
