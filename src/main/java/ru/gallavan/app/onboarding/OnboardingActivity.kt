/*
 * Shows a four-page onboarding pager with tab indicators and one button that advances the pages
 * and, on the last page, opens the AR camera module activity. onCreate sets the layout, then
 * initObservers wires the adapter, the indicator mediator, the page-change callback and the click
 * handler, then offline activation is reset and the brand configurator runs. The page callback
 * relabels the button as start or next and sets a caption for each page, preferring LocaleAPI
 * strings and falling back to bundled resources. Each lifecycle override only logs its name with
 * memory info.
 */
package ru.gallavan.app.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import ru.gallavan.app.KEY_OFFLINE_ACTIVATION
import ru.gallavan.app.MODULE_ARCAMERA_CLASS
import ru.gallavan.app.ModuleActivity
import ru.gallavan.app.R
import ru.gallavan.app.SIGNAL_NEED_OFFLINE_ACTIVATION
import ru.gallavan.app.STAT_ONBOARDING_NEXT_PAGE
import ru.gallavan.app.STAT_ONBOARDING_START_PAGE
import ru.gallavan.app.api.locale.LocaleAPI
import ru.gallavan.app.getMemoryInfo
import ru.gallavan.app.reportEvent
import ru.gallavan.app.setValue

class OnboardingActivity: ModuleActivity() {
    companion object {
        var TAG = "CameraAR-onbr"
    }

    fun nextPage(){
        // Returns silently when the layout has no pager.
        val vp = findViewById<ViewPager2>(R.id.viewPager) ?: return

        vp.setCurrentItem(vp.currentItem + 1, true)
    }

    fun completeOnboarding(){
        val intent = Intent()
        intent.setClassName(this, MODULE_ARCAMERA_CLASS)
        // CLEAR_TOP together with SINGLE_TOP reuses an existing camera activity in the task
        // instead of stacking a new instance on top of it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // Disabling clicks makes another tap do nothing, so the camera is not launched twice.
        findViewById<View?>(R.id.onboardingNextButton)?.isClickable = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.w(TAG, "OnboardingActivity.onAttachedToWindow() (${getMemoryInfo()}) $this")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "OnboardingActivity.onCreate() (${getMemoryInfo()}) $this")
        setContentView(R.layout.activity_onboarding)
        initObservers()
        // Publishes offline activation as false each time the activity is created.
        resetOfflineActivation()
        OnboardingActivityBrandConfigurator.configure(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "OnboardingActivity.onDestroy() (${getMemoryInfo()})  $this")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.w(TAG, "OnboardingActivity.onDetachedFromWindow() (${getMemoryInfo()}) $this")
    }

    override fun onPause() {
        super.onPause()
        Log.w(TAG, "OnboardingActivity.onPause() (${getMemoryInfo()}) $this")
    }

    override fun onResume() {
        super.onResume()
        Log.w(TAG, "OnboardingActivity.onResume() (${getMemoryInfo()}) $this")
    }

    override fun onStart() {
        super.onStart()
        Log.w(TAG, "OnboardingActivity.onStart() (${getMemoryInfo()}) $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "OnboardingActivity.onStop() (${getMemoryInfo()}) $this")
    }

    fun resetOfflineActivation() = SIGNAL_NEED_OFFLINE_ACTIVATION.setValue(mapOf(KEY_OFFLINE_ACTIVATION to false))

    var targetVideoIndex = 0

    override fun initObservers() {
        Log.w(TAG, "initObservers $this")
        super.initObservers()

        val vp = findViewById<ViewPager2>(R.id.viewPager) ?: return

        // Four pages, numbered 0 to 3; the adapter's item count drives both the last-page test and
        // the button label.
        val items = listOf(0,1,2,3)
        vp.adapter = OnboardingAdapter(items)

        val ti = findViewById<TabLayout>(R.id.pageIndicators) ?: return
        // The empty tab configurator leaves the tabs without text or icons.
        TabLayoutMediator(ti, vp) {_, _ -> }.attach()

        val nextButton: View? = findViewById<View>(R.id.onboardingNextButton)

        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // This holds itemCount, so the last page is at lastPosition - 1, which is 3 for
                // the four items.
                val lastPosition: Int = vp.adapter?.itemCount ?: return
                val s = nextButton?.findViewById<View?>(R.id.onboardingNextButtonText) as? TextView ?: return
                s.text = if(position == lastPosition - 1)  LocaleAPI.value("start") ?: resources.getString(R.string.start) else LocaleAPI.value("next") ?: resources.getString(R.string.next)

                val label = findViewById<TextView?>(R.id.order_button_label) ?: return

                // Pages 0 to 2 each get their own caption, and page 3 falls to else and reuses the
                // first caption.
                label.text = when(position){
                    0 -> LocaleAPI.value("onboarding_page1_title3_1") ?: resources.getString(R.string.onboarding_page1_title3_1)
                    1 -> LocaleAPI.value("onboarding_page1_title3_2") ?: resources.getString(R.string.onboarding_page1_title3_2)
                    2 -> LocaleAPI.value("onboarding_page1_title3_3") ?: resources.getString(R.string.onboarding_page1_title3_3)
                    else -> LocaleAPI.value("onboarding_page1_title3_1") ?: resources.getString(R.string.onboarding_page1_title3_1)
                }
                Log.w(TAG,"$position (${getMemoryInfo()})")
            }
        })

        nextButton?.setOnClickListener{
            val itemCount = vp.adapter?.itemCount ?: return@setOnClickListener
            // With itemCount 4, a tap on page 3 completes onboarding, and a tap on pages 0 to 2
            // moves one page forward.
            if(vp.currentItem >= itemCount - 1){
                completeOnboarding()

                reportEvent(STAT_ONBOARDING_START_PAGE)
            } else {
                nextPage()
                reportEvent(STAT_ONBOARDING_NEXT_PAGE)
            }
        }
        // Re-enables the button each time the observers are set up, undoing the disable in
        // completeOnboarding.
        nextButton?.isClickable = true
    }
}
