package ru.gallavan.app

// Signals of the app's bus (see Signals.kt)
const val SIGNAL_ON_ALERT = "SIGNAL_ON_ALERT"
const val SIGNAL_ON_REPORT_EVENT = "SIGNAL_ON_REPORT_EVENT"
const val SIGNAL_YANDEX_PAYLOAD_GET = "SIGNAL_YANDEX_PAYLOAD_GET"
const val SIGNAL_NEED_OFFLINE_ACTIVATION = "SIGNAL_NEED_OFFLINE_ACTIVATION"
const val SIGNAL_ON_INSTALL_FULL_VERSION_TAP = "SIGNAL_ON_INSTALL_FULL_VERSION_TAP"
const val SIGNAL_ON_CATALOG_TAP = "SIGNAL_ON_CATALOG_TAP"

// Keys of signal values and intent extras
const val KEY_TITLE = "title"
const val KEY_MESSAGE = "message"
const val KEY_NAME = "name"
const val KEY_PARAMS = "params"
const val KEY_OFFLINE_ACTIVATION = "offline_activation"
const val KEY_PATH = "path"
const val KEY_POSITION = "position"
const val KEY_SIZE = "size"

// Analytics events
const val STAT_EVENT_OPEN_APPLICATION = "open_application"
const val STAT_ONBOARDING_NEXT_PAGE = "onboarding_next_page"
const val STAT_ONBOARDING_START_PAGE = "onboarding_start_page"

// Screens that EntryPointActivity opens by class name
const val MODULE_ARCAMERA_CLASS = "ru.gallavan.app.cameraeasyar2.CameraActivity"
const val MODULE_ONBOARDING_CLASS = "ru.gallavan.app.onboarding.OnboardingActivity"

// Hosts of the app's QR links
const val DOMAIN_1 = "qr.gallavan.ru"
const val DOMAIN_2 = "gallavan.page.link"
