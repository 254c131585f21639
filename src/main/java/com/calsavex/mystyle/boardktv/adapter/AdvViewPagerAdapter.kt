/*
 * Pages over a fixed list of pre-inflated views, one per advert. When a page is created, the
 * advert's fileUrl is loaded into that page's ivAdv image view.
 */
package com.calsavex.mystyle.boardktv.adapter

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.bean.AdvertBean
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The karaoke screen's advert pages: one inflated page per advert, showing its picture.
 */
class AdvViewPagerAdapter(private val views: List<View>, private val list: List<AdvertBean>) : PagerAdapter() {

    /**
     * The page count follows views, so list needs at least as many entries, or instantiateItem
     * goes out of bounds.
     */
    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        view.findViewById<SimpleDraweeView>(R.id.ivAdv)?.setImageURI(Uri.parse(list[position].fileUrl))
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
