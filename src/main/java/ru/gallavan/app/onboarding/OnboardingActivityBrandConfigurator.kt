/*
 * Provides the configure hook that onboarding creation calls; its body does nothing.
 */
package ru.gallavan.app.onboarding

class OnboardingActivityBrandConfigurator {
    companion object {
        fun configure(body: OnboardingActivity) {
        }
    }
}
