/*
 * Draws a horizontal scroll indicator for a RecyclerView: a rounded background bar with a thumb
 * whose width and position follow the list's scroll. initPrority must come first; it stores the
 * row count and divider width and adds a scroll listener that sums horizontal offsets.
 * calculateHeight then hooks the list's global layout, where the scrollable width and page count
 * are worked out from the first item's width. onDraw maps the summed offset onto the bar, and
 * clearData resets the measurements for new data.
 */
package com.calsavex.mystyle.boardktv.widget.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

import androidx.recyclerview.widget.RecyclerView

class HorScrollProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalLayoutListener {
    private val TAG= HorScrollProgressView::class.java.simpleName
    private var mRecyclerView: RecyclerView? = null
    private var mCurrentWidth: Int =0//当前滑动到的距离
    private var mTotalWidth: Int= 0//滑动的总长度
    private var mViewWidth: Int=0//自定义view的宽度
    private var mLine: Int=2 //size spanCount
    private var mDividerWidth=0//两个item 之间的分割线的宽度
    private var mPage=1//几个页面
    private var itemViewWidth=66//item w
    private var mGetItemViewWidth=false//是否获取过了item的w

    /**
     * line is the number of rows the list lays items in, and dividerWidth is added once per
     * column.
     */
    fun initPrority(recyclerView: RecyclerView,line:Int=1,dividerWidth:Int=0){
        mRecyclerView=recyclerView
        mLine=line
        mDividerWidth=dividerWidth
        mRecyclerView?.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dx accumulates into the scrolled distance, which is clamped to 0..mTotalWidth so
                // the thumb never leaves the bar.
                mCurrentWidth +=dx
                if (mCurrentWidth>mTotalWidth){
                    mCurrentWidth =mTotalWidth
                }else if (mCurrentWidth<0){
                    mCurrentWidth=0
                }
                postInvalidate()
            }
        })
    }
    private var mBgColor=Color.YELLOW//背景颜色
    fun setBgColor(resid:Int){
        mBgColor=resid
    }
    private val mBgPaint by lazy {
        Paint().apply {
            isDither=true
            style=Paint.Style.FILL
            isAntiAlias=true
            color=mBgColor
        }
    }
    private var mProgressColor=Color.GREEN//进度颜色
    fun setProgressColor(resid:Int){
        mProgressColor=resid
    }
    private val mProgressPaint by lazy {
        Paint().apply{
            style=Paint.Style.FILL
            isAntiAlias=true
            color=mProgressColor
        }
    }
    fun calculateHeight(){
        mRecyclerView?.apply {
            // Removing first keeps repeated calls from registering the listener twice.
            viewTreeObserver?.removeOnGlobalLayoutListener(this@HorScrollProgressView)
            viewTreeObserver?.addOnGlobalLayoutListener(this@HorScrollProgressView)
        }
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mRecyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mViewWidth=measuredWidth-paddingLeft-paddingRight
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        mViewWidth=measuredWidth-paddingLeft-paddingRight
        val height=measuredHeight-paddingTop-paddingBottom
        val rectBg=RectF(0f,0f,mViewWidth.toFloat(),height.toFloat())
        // The paints are created once, so each draw copies the current colors onto them, and later
        // setter calls still take effect.
        mBgPaint.color=mBgColor
        canvas?.drawRoundRect(rectBg,7f,7f,mBgPaint)
        if (mPage>1){
            mProgressPaint.color=mProgressColor
            // The thumb covers one page's share of the bar, at least 20 px, and slides across the
            // remaining width. With a 100 px bar, 2 pages and 65 of 130 px scrolled, it is 50 wide
            // and starts at 25.
            var perViewWidth=mViewWidth/mPage
            if (perViewWidth<20){
                perViewWidth=20
            }
            val left=(mCurrentWidth*1.0f/ mTotalWidth *(mViewWidth-perViewWidth))
            val rectProgress=RectF(left,0f,perViewWidth+left,height.toFloat())
            canvas?.drawRoundRect(rectProgress,7f,7f,mProgressPaint)
        }else{
            // With one page everything fits, so the whole bar is drawn in the progress color.
            canvas?.drawRoundRect(rectBg,7f,7f,mProgressPaint)
        }
    }

    override fun onGlobalLayout() {
        mRecyclerView?.apply {
            val itemCount=adapter?.itemCount
            if (itemCount!=null && itemCount>0){
                // Inside apply these read the RecyclerView's size, not this view's.
                val measuredWidth = measuredWidth
                val measuredHeight = measuredHeight
                val layoutManager = mRecyclerView?.layoutManager
                val adapter = mRecyclerView?.adapter
                val firstItemWidth = layoutManager?.getChildAt(0)?.width
                firstItemWidth?.let{
                    // The first child's width is taken only once and reused until clearData.
                    if (!mGetItemViewWidth) {
                        itemViewWidth = it
                        mGetItemViewWidth=true
                    }
                }
                if (adapter!=null){
                    var line=0
                    // Columns are the item count divided by rows, rounded up: 10 items over 2 rows
                    // give 5 columns.
                    if (adapter.itemCount % mLine ==0){
                        line=adapter.itemCount/ mLine
                    }else{
                        line=adapter.itemCount/mLine+1
                    }
                    val totalWidth=itemViewWidth*line+mDividerWidth*line
                    mTotalWidth=totalWidth-measuredHeight
                    if (measuredWidth>0){
                        if (totalWidth-measuredWidth<=0){
                            mTotalWidth=0
                            mPage = 1
                        }else{
                            // The scroll range is the content width minus the visible width. For
                            // example, 5 columns of 66 px in a 200 px list give 330 total, a range
                            // of 130 and 2 pages.
                            mTotalWidth=totalWidth-measuredWidth
                            // round the page count up
                            val flag=(totalWidth%measuredWidth!=0)
                            mPage=totalWidth/measuredWidth
                            if (flag)mPage++
                        }
                        this@HorScrollProgressView.postInvalidate()
                    }
                }
            }else{
                // When the list has no adapter or no items, this falls back to one page, which
                // draws a full bar.
                mPage = 1
                this@HorScrollProgressView.postInvalidate()
            }
        }
    }
    /**
     * Resets the item width to its default and clears the scroll state, so the next layout pass
     * measures again. It does not redraw by itself.
     */
    fun clearData() {
        mGetItemViewWidth=false
        itemViewWidth=66
        mTotalWidth=0
        mCurrentWidth=0
        mPage=1
    }
}
