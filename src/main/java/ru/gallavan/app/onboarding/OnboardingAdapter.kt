/*
 * Supplies the onboarding pages as full-size images, one per item, each item choosing one of four
 * bundled pictures.
 */
package ru.gallavan.app.onboarding

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ru.gallavan.app.R

/** One page per item, each with its own picture. */
class OnboardingAdapter(val items: List<Int>) : RecyclerView.Adapter<OnboardingAdapter.Page>() {

    class Page(val image: ImageView) : RecyclerView.ViewHolder(image)

    private val pictures = intArrayOf(R.drawable.onboarding_page1, R.drawable.onboarding_page2,
        R.drawable.onboarding_page3, R.drawable.onboarding_page4)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Page(ImageView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.FIT_CENTER
    })

    override fun onBindViewHolder(holder: Page, position: Int) {
        // Item numbers wrap over the four pictures: 1 and 5 both show onboarding_page2, and 4
        // shows onboarding_page1.
        holder.image.setImageResource(pictures[items[position] % pictures.size])
    }

    override fun getItemCount() = items.size
}
