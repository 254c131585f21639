/*
 * Runs the karaoke playback screen: a two-line lyric view, two seek bars, a bottom control bar, a
 * side drawer play menu, a report-error panel, a download overlay and a flipping QR/advert panel.
 * The companion's open() methods pack a MusicBean list, a command string and a local flag into a
 * bundle and start the activity. KSongPresenter drives playback and calls back through the
 * IKSongView methods to update lyrics, progress, the menu and dialogs. Remote keys arrive through
 * onKeyDown and onKey, and clicks through onClick. Most interactions restart or cancel coroutine
 * timers that hide the bottom bar or the error panel, and exitActivity does its full teardown only
 * once per instance.
 */
package com.calsavex.mystyle.boardktv.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.hn.library.extension.startAppActivity
import com.calsavex.mystyle.boardktv.R
import com.calsavex.mystyle.boardktv.adapter.AdvViewPagerAdapter
import com.calsavex.mystyle.boardktv.adapter.PlayMenuAdapter
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.base.baseView.BaseMvpNetworkActivity
import com.calsavex.mystyle.boardktv.bean.AdvertBean
import com.calsavex.mystyle.boardktv.bean.MusicBean
import com.calsavex.mystyle.boardktv.bean.SinglePicBean
import com.calsavex.mystyle.boardktv.dialog.KSongErrorDialog
import com.calsavex.mystyle.boardktv.dialog.MemoryInsufficientDialog
import com.calsavex.mystyle.boardktv.extension.ContextUtils
import com.calsavex.mystyle.boardktv.extension.initAdapter
import com.calsavex.mystyle.boardktv.extension.loadMoreFinish
import com.calsavex.mystyle.boardktv.http.subscribeSafe
import com.calsavex.mystyle.boardktv.presenter.ksong.KSongPresenter
import com.calsavex.mystyle.boardktv.ui.controller.CommonController
import com.calsavex.mystyle.boardktv.utils.LogUtils
import com.calsavex.mystyle.boardktv.utils.animation.Rotate3D
import com.calsavex.mystyle.boardktv.utils.kugou.MediaUtil
import com.calsavex.mystyle.boardktv.view.ksong.IKSongView
import com.calsavex.mystyle.boardktv.widget.download.DownLoadiView
import com.calsavex.mystyle.boardktv.widget.ksong.HPApplication
import com.calsavex.mystyle.boardktv.widget.ksong.MySurfaceView
import com.calsavex.mystyle.boardktv.widget.ksong.SingerImageView
import com.calsavex.mystyle.boardktv.widget.ksong.util.ColorUtil
import com.calsavex.mystyle.boardktv.widget.ksong.util.FontUtil
import com.calsavex.mystyle.boardktv.widget.recyclerview.LoadMoreVerticalGridView
import com.calsavex.mystyle.boardktv.widget.seekbar.TongSeekBarView
import com.calsavex.mystyle.boardktv.widget.seekbar.music.MusicSeekBar
import com.calsavex.mystyle.boardktv.widget.textview.MarqueeTextView
import com.obtazo.library.abs.AbsRecyclerAdapter
import com.obtazo.library.util.DipUtil
import com.obtazo.library.util.MainHandlerUtil
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.fenteria.lyric.Lyric as LyricsReader
import com.fenteria.lyric.DoubleLinesLyricView as FloatLyricsView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class KSongActivity : BaseMvpNetworkActivity<KSongPresenter>(), IKSongView, View.OnKeyListener, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Static state kept outside any instance: labels for the play/pause and track-switch actions,
     * pause/resume flags and whether the download overlay is up. open() and exitActivity reset
     * them to defaults, so a new screen never starts with labels left over from an earlier one.
     */
    companion object {
        var mPlayOrPauseTxt = ContextUtils.getString(R.string.play)
        var mBanZouOrOriginTxt = ContextUtils.getString(R.string.origin_switch)
        @Volatile
        var mNeedPause = true
        @Volatile
        var mNeedResume = true
        var mIsShowDownLoadView = false;
        /**
         * Wraps the single bean in a one-element list, so the activity always finds a list under
         * "data". cmd defaults to "-1" and isLocal to false. It starts from ContextUtils.context
         * rather than from a calling activity.
         */
        fun open(data: MusicBean, cmd: String = "-1", isLocal: Boolean = false) {
            val list: MutableList<MusicBean> = mutableListOf()
            mPlayOrPauseTxt = ContextUtils.getString(R.string.play)
            mBanZouOrOriginTxt = ContextUtils.getString(R.string.origin_switch)
            mIsShowDownLoadView = false
            mNeedResume = false
            LogUtils.i("点击进入：" + data.toString())
            list.add(data)
            val bundle = Bundle()
            // The cast succeeds because Kotlin's mutableListOf returns a java.util.ArrayList,
            // which implements Serializable.
            bundle.putSerializable("data", list as Serializable)
            bundle.putString("cmd", cmd)
            bundle.putBoolean("isLocal", isLocal)
            startAppActivity(ContextUtils.context, KSongActivity::class.java, bundle)
        }

        /**
         * Copies the caller's list into a fresh ArrayList, so the Serializable cast holds whatever
         * List implementation is passed in. It then resets the same static labels and flags as the
         * single-bean overload.
         */
        fun open(data: List<MusicBean>, cmd: String = "-1", isLocal: Boolean = false) {
            val list = mutableListOf<MusicBean>()
            list.addAll(data)
            mPlayOrPauseTxt = ContextUtils.getString(R.string.play)
            mBanZouOrOriginTxt = ContextUtils.getString(R.string.origin_switch)
            mIsShowDownLoadView = false
            mNeedResume = false
            LogUtils.i("点击进入：" + data.toString())
            val bundle = Bundle()
            bundle.putSerializable("data", list as Serializable)
            bundle.putString("cmd", cmd)
            bundle.putBoolean("isLocal", isLocal)
            startAppActivity(ContextUtils.context, KSongActivity::class.java, bundle)
        }
    }

    /**
     * Handle of the pending bottom-bar hide check. startHideBottomTask cancels it before storing a
     * new one, so only the newest timer can hide the bar.
     */
    private var mHideBottomViewTask : Deferred<Boolean>? = null
    /**
     * Handle of the pending report-error-panel hide check; hideReportErrorViewTask replaces and
     * cancels it the same way.
     */
    private var mReportErrorViewTask : Deferred<Boolean>? = null
    /**
     * Interval that flips the QR and advert panels. Null means it is not running, and
     * switchViewTask starts one only in that case.
     */
    private var mSwitchVideoTask: Disposable? = null

    /**
     * True while a fast-forward or rewind key is held. updateAudioProgress then leaves
     * currentPosition alone, so presenter ticks don't overwrite the seek target being built up.
     */
    var isChanging = false;
    /**
     * Built on first use, so the drawer menu adapter exists only once the menu or a presenter
     * callback touches it.
     */
    private val mPlayMenuAdapter by lazy { createPlayMenuAdapter(this) }
    private var mAdvViewPagerAdapter: AdvViewPagerAdapter? = null
    private var mRotate3D: Rotate3D? = null
    private val mKSongDialog: KSongErrorDialog by lazy {createKSongDialog(this)}
    private val mReportErrorEnterAnim by lazy {createReportErrorEnterAnim(this)}
    private val mReportErrorOutAnim by lazy {createReportErrorOutAnim(this)}
    private val mMemoryInsufficientDialog: MemoryInsufficientDialog by lazy { createMemoryInsufficientDialog(this) }
    /**
     * Logical visibility of the report-error panel. It becomes false as soon as the hide animation
     * starts, which can happen before the background view is gone.
     */
    private var mShowReportErrorView = false
    /**
     * Time of the last centre-key press that onKeyDown let through, used to drop repeats that come
     * within 300 ms.
     */
    private var lastTime: Long = 0
    /**
     * Set on the first full exitActivity run; later calls only reset the static labels.
     */
    private var isFinsh = false
    /**
     * Text of the error category currently chosen in the panel. btnReportErrorSure sends it to the
     * presenter.
     */
    private var mReportErrorStatusTxt = ""
    private var lastSelectedView: View? = null
    /**
     * Playback position in the same units as the seek bars' progress. The presenter's progress
     * ticks update it, and fast-forward or rewind rewrite it.
     */
    var currentPosition = 0
    /**
     * Total length taken from updateLrcMusicData's maxProgress. Fast-forward uses it as the upper
     * clamp.
     */
    var duration = 0
    /**
     * True while either seek bar is being dragged, so progress ticks don't move the thumb under
     * the user.
     */
    private var mTrackingTouch: Boolean = false
    /**
     * Mirrors whether the play-menu drawer is open; openOrCloseDrawerLayout flips it.
     */
    private var isShowPlayMenu = false
    /**
     * While true, showOrHideReportErrorView refuses to change the panel and returns false.
     */
    private var mShowAniming = false
    /**
     * Bottom-bar button that had focus when DPAD_UP moved focus up to the report-error entry.
     */
    private var mLastBottomForceView: View? = null

    override fun bindPresenter(): KSongPresenter {
        return KSongPresenter(this)
    }

    override fun getRootLayoutId(): Int {
        return R.layout.activity_lrc
    }

    /**
     * Keeps the display awake for as long as this window is shown. The flag is added before the
     * content view is set.
     */
    override fun initBeforeSetContentView() {
        super.initBeforeSetContentView()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Sets up the views once the layout exists: the panel background, QR image, lyric styling,
     * seek-bar and volume listeners, and the starting bottom-bar state. It then focuses the
     * report-error entry and starts the video surface.
     */
    override fun loadData() {
        // Sets alpha to (0.65 * 255).toInt() = 165.75 truncated to 165, of 255.
        findViewById<RelativeLayout>(R.id.rlReportErrorBg)?.background?.alpha = (0.65 * 255).toInt()
        // The presenter hands back a bitmap through the callback, which is then placed in ivQr.
        mPresenter?.getErCodeBtimap {
            findViewById<ImageView>(R.id.ivQr)?.setImageBitmap(it)
        }
        findViewById<MarqueeTextView>(R.id.tvNextMusic)?.setFocus(true)
        findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setOnKeyListener(loadDataKeyListener)
        // When 1dp converts to more than one whole pixel, the lyric view gets 30dp line spacing
        // and 50dp text. Otherwise it gets 40dp and 60dp.
        if (DipUtil.getIntDip(1f) > 1) {
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setSpaceLineHeight(DipUtil.getFloatDip(30f))
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setSize(DipUtil.getIntDip(50f), DipUtil.getIntDip(50f), false)
        } else {
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setSpaceLineHeight(DipUtil.getFloatDip(40f))
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setSize(DipUtil.getIntDip(60f), DipUtil.getIntDip(60f), false)
        }
        // Picks the lyric highlight colour by the stored index into HPApplication's colour-string
        // list. Both entries of each colour array are equal, so sung and unsung text are each a
        // single solid colour.
        val currentColor = ColorUtil.parserColor(HPApplication.getLrcColorStr()[HPApplication.getLrcColorIndex()])
        findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setPaintHLColor(intArrayOf(currentColor, currentColor), false)//播放过的颜色
        findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setPaintColor(intArrayOf(Color.WHITE, Color.WHITE), false) //普通颜色
        findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setTypeFace(FontUtil.getInstance(this).getTypeFace())
        // Listener for the full seek bar. Dragging sets mTrackingTouch so updateAudioProgress
        // stops moving the thumb. Releasing seeks the presenter to the thumb's progress and clears
        // the flag.
        findViewById<MusicSeekBar>(R.id.lrcseekbar)?.setOnMusicListener(object : MusicSeekBar.OnMusicListener {
            override fun getTimeText(): String {
                return MediaUtil.parseTimeToString(findViewById<MusicSeekBar>(R.id.lrcseekbar).progress)
            }

            override fun getLrcText(): String? {
                return null
            }

            override fun onTrackingTouchStart(seekBar: MusicSeekBar?) {
                mTrackingTouch = true
            }

            // A null seekBar skips the seek but still clears mTrackingTouch, so progress updates
            // resume either way.
            override fun onTrackingTouchFinish(seekBar: MusicSeekBar?) {
                if (seekBar != null) {
                    mPresenter?.seekToMusic(true, seekBar.progress)
                }
                mTrackingTouch = false
            }

            override fun onProgressChanged(seekBar: MusicSeekBar?) {

            }
        })
        findViewById<MusicSeekBar>(R.id.lrcseekbar)?.setThumbColor(ContextUtils.getColor(R.color.color_F8E71C))
        // Same behaviour for the compact seek bar, which is visible while the bottom menu is
        // hidden.
        findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.setOnMusicListener(object : MusicSeekBar.OnMusicListener {
            override fun getTimeText(): String {
                return MediaUtil.parseTimeToString(findViewById<MusicSeekBar>(R.id.lrcseekbar2).progress)
            }

            override fun getLrcText(): String? {
                return null
            }

            override fun onTrackingTouchStart(seekBar: MusicSeekBar?) {
                mTrackingTouch = true
            }

            override fun onTrackingTouchFinish(seekBar: MusicSeekBar?) {
                if (seekBar != null) {
                    mPresenter?.seekToMusic(true, seekBar.progress)
                }
                mTrackingTouch = false
            }

            override fun onProgressChanged(seekBar: MusicSeekBar?) {

            }
        })
        findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.setThumbColor(ContextUtils.getColor(R.color.color_F8E71C))
        // Each volume change keeps the bottom bar up by cancelling its hide timer, then passes the
        // value to the presenter.
        findViewById<TongSeekBarView>(R.id.tongSeekBarView)?.setOnProgress {
            startHideBottomTask(true)
            mPresenter?.setVolume(it)
        }
        // When the volume bar hides itself, the bottom-bar hide timer is restarted.
        findViewById<TongSeekBarView>(R.id.tongSeekBarView)?.setOnHide {
            startHideBottomTask(false)
        }
        // Starts with the full bar hidden and the compact seek bar shown. The report-error entry
        // gets the initial focus.
        this.showAndHideBottomView(false)
        findViewById<RelativeLayout>(R.id.rlReportError)?.requestFocus()
        findViewById<MySurfaceView>(R.id.surface)?.start()
    }

    /**
     * Wires key, focus and click handling to this activity. The fast-forward and rewind text views
     * get only key listeners, so their behaviour lives entirely in onKey.
     */
    override fun initListener() {
        super.initListener()
        // Checks the local MV path before any listener can trigger playback-related actions.
        CommonController.checkLocalMVPath()
        findViewById<RelativeLayout>(R.id.rlReportError).setOnKeyListener(this)
        findViewById<RelativeLayout>(R.id.rlReportError).onFocusChangeListener = this
        findViewById<RelativeLayout>(R.id.rlReportError).setOnClickListener(this)
        findViewById<Button>(R.id.btnReportErrorSure).setOnClickListener(this)
        findViewById<TextView>(R.id.tvBanZou).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivNext).setOnClickListener(this)
        findViewById<TextView>(R.id.tvPlayRestart).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivTiaoYin).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivYiDian).setOnClickListener(this)
        findViewById<AppCompatCheckedTextView>(R.id.rbSongError).setOnClickListener(this)
        findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).setOnClickListener(this)
        findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPlayOrPause).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_kuai_jin).setOnKeyListener(this)
        findViewById<TextView>(R.id.tv_kuai_tui).setOnKeyListener(this)
        findViewById<Button>(R.id.btnReportErrorSure).setOnKeyListener(this)
        findViewById<Button>(R.id.btnReportErrorSure).onFocusChangeListener = this
        findViewById<TextView>(R.id.tvBanZou).setOnKeyListener(this)
        findViewById<TextView>(R.id.tvBanZou).onFocusChangeListener = this
        findViewById<ImageView>(R.id.ivNext).setOnKeyListener(this)
        findViewById<ImageView>(R.id.ivNext).onFocusChangeListener = this
        findViewById<TextView>(R.id.tvPlayRestart).setOnKeyListener(this)
        findViewById<TextView>(R.id.tvPlayRestart).onFocusChangeListener = this
        findViewById<ImageView>(R.id.ivYiDian).setOnKeyListener(this)
        findViewById<ImageView>(R.id.ivYiDian).onFocusChangeListener = this
        findViewById<ImageView>(R.id.ivTiaoYin).setOnKeyListener(this)
        findViewById<ImageView>(R.id.ivTiaoYin).onFocusChangeListener = this
        findViewById<AppCompatCheckedTextView>(R.id.rbSongError).setOnKeyListener(this)
        findViewById<AppCompatCheckedTextView>(R.id.rbSongError).onFocusChangeListener = this
        findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).setOnKeyListener(this)
        findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).onFocusChangeListener = this
        findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).setOnKeyListener(this)
        findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).onFocusChangeListener = this
        findViewById<ImageView>(R.id.ivPlayOrPause).setOnKeyListener(this)
        findViewById<ImageView>(R.id.ivPlayOrPause).onFocusChangeListener = this
        // Closing the drawer hides the play-menu stub. Opening it moves the adapter's selection
        // back to the first item.
        findViewById<DrawerLayout>(R.id.mDrawerLayout)?.let {
            it.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {

                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                }

                override fun onDrawerClosed(drawerView: View) {
                    // Setting a ViewStub to VISIBLE inflates its layout the first time; GONE here
                    // hides the menu content again.
                    findViewById<ViewStub>(R.id.ilPlayMenu)?.visibility = View.GONE
                }

                override fun onDrawerOpened(drawerView: View) {
                    LogUtils.i("打开侧滑菜单11:")
                    mPlayMenuAdapter?.setSelectedIndex(0)
                    mPlayMenuAdapter?.setItemViewSelect()
                }
            })
        }
    }

    /**
     * Toggles the right-hand (END) drawer and keeps isShowPlayMenu in step with it.
     */
    fun openOrCloseDrawerLayout() {
        if (findViewById<DrawerLayout>(R.id.mDrawerLayout).isDrawerOpen(GravityCompat.END)) {
            isShowPlayMenu = false
            // Focus goes to ivYiDian, which opens the menu in onClick, before the drawer closes,
            // so focus lands on a view that stays on screen.
            findViewById<ImageView>(R.id.ivYiDian)?.requestFocus()
            findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawers()
            LogUtils.i("关闭侧滑菜单")
        } else {
            isShowPlayMenu = true
            // Shows the stub (inflating it on first use), sets up the list and resets it to the
            // top with item 0 selected, then opens the drawer.
            findViewById<ViewStub>(R.id.ilPlayMenu)?.visibility = View.VISIBLE
            initadapter()
            mPlayMenuAdapter?.setSelectedIndex(0)
            findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView)?.scrollToPosition(0)
            mPlayMenuAdapter?.setItemViewSelect()
            // Menu background alpha is (0.789 * 255).toInt() = 201.195 truncated to 201.
            findViewById<LinearLayout>(R.id.llMenu)?.background?.alpha = (0.789 * 255).toInt()
            findViewById<DrawerLayout>(R.id.mDrawerLayout)?.openDrawer(GravityCompat.END)
            LogUtils.i(TAG, "打开侧滑菜单：" + findViewById<ViewStub>(R.id.ilPlayMenu)?.findViewById<View>(com.calsavex.mystyle.boxktv.R.id.mRecyclerView) + "--》" + findViewById<LinearLayout>(R.id.llMenu) + "--》" + findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView))
            // Cancels the bottom-bar hide timer while the menu is open.
            startHideBottomTask(true)
        }
    }

    /**
     * Returns true only when this call actually started a show or hide. That lets onBackPressed
     * consume the key only when something changed. Example: isShow=true while rlReportErrorBg is
     * already VISIBLE returns false and does nothing.
     */
    private fun showOrHideReportErrorView(isShow: Boolean): Boolean {
        if (mShowAniming) {
            return false
        }
        // The hide path runs only when the background is VISIBLE. It clears the flag, plays the
        // out animation, cancels the panel's hide timer and restarts the bottom-bar timer. It does
        // not set the background to GONE itself.
        if (!isShow) {
            if (findViewById<RelativeLayout>(R.id.rlReportErrorBg)?.visibility == View.VISIBLE) {
                mShowReportErrorView = false
                findViewById<LinearLayout>(R.id.llReportError)?.clearAnimation()
                findViewById<LinearLayout>(R.id.llReportError)?.animation = mReportErrorOutAnim
                mReportErrorOutAnim?.start()
                hideReportErrorViewTask(true)
                startHideBottomTask(false)
                return true
            }
        } else {
            // The show path runs only when the background is GONE, so an INVISIBLE background
            // matches neither branch.
            if (findViewById<RelativeLayout>(R.id.rlReportErrorBg)?.visibility == View.GONE) {
                startHideBottomTask(true)
                // Each opening preselects the first option, "song wrong", and sets
                // mReportErrorStatusTxt to match. A confirm without any other choice reports that
                // category.
                findViewById<AppCompatCheckedTextView>(R.id.rbSongError)?.isChecked = true
                findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).isChecked = false
                findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).isChecked = false
                mShowReportErrorView = true
                mReportErrorStatusTxt = ContextUtils.getString(R.string.song_wrong)
                findViewById<RelativeLayout>(R.id.rlReportErrorBg)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llReportError)?.clearAnimation()
                findViewById<LinearLayout>(R.id.llReportError)?.animation = mReportErrorEnterAnim
                mReportErrorEnterAnim?.start()
                return true
            }
        }
        return false
    }

    /**
     * Writes the hint only when it differs from the current text, so repeated identical hints
     * leave the view untouched. If the view is missing, txt is the string "null".
     */
    override fun updateSongHint(hint: String) {
        val txt = findViewById<MarqueeTextView>(R.id.tvNextMusic)?.text.toString()
        if (hint != txt) {
            LogUtils.i("updateSongHint:$txt-->$hint")
            findViewById<MarqueeTextView>(R.id.tvNextMusic)?.text = hint
        }
    }

    /**
     * Rebuilds the advert pager from the presenter's list.
     */
    override fun updateAdvBitmap(list: MutableList<AdvertBean>) {
        initViewPagerAdapter(list)
    }

    /**
     * 初始化广告页面
     */
    private fun initViewPagerAdapter(list: MutableList<AdvertBean>) {
        // Inflates one page per advert and gives the adapter both the pages and the beans, so page
        // i pairs with list[i]. An empty list gives an empty pager.
        val inflater = LayoutInflater.from(this)
        val views = ArrayList<View>()
        list?.let {
            for (bean in list) {
                val view = inflater.inflate(R.layout.item_adv_layout, null)
                views.add(view)
            }
        }


        mAdvViewPagerAdapter = AdvViewPagerAdapter(views, list)
        findViewById<ViewPager>(R.id.mAdvViewPager)?.adapter = mAdvViewPagerAdapter
        mAdvViewPagerAdapter?.notifyDataSetChanged()
        findViewById<ViewPager>(R.id.mAdvViewPager)?.currentItem = 0
        // Only with two or more adverts does a 7000 ms interval advance the pager, bound to this
        // activity's lifecycle. Each call to this method starts its own interval.
        if (list.size > 1) {
            Observable.interval(7000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .bindToLifecycle(this)//生命周期管理
                    .subscribeSafe {
                        // A missing pager raises NullPointerException inside the subscriber
                        // instead of moving a page.
                        var current: Int? = findViewById<ViewPager>(R.id.mAdvViewPager)?.currentItem
                        if (current == null) throw NullPointerException()
                        current += 1
                        // Wraps to the first page. Example: with 3 adverts, page 2 + 1 = 3, which
                        // is >= 3, so the pager goes to page 0.
                        if (current >= list.size) {
                            current = 0
                        }
                        findViewById<ViewPager>(R.id.mAdvViewPager)?.currentItem = current
                    }
        }
    }

    /**
     * Sets up the drawer's grid list and requests the full play list from the presenter.
     * openOrCloseDrawerLayout calls this on every opening.
     */
    private fun initadapter() {
        // The load-more callback passes the current list size as the offset. Example: 20 loaded
        // songs ask the presenter for loadMore(20). Any pending delayed adapter action is removed
        // first.
        findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView)?.initAdapter(1, null, mPlayMenuAdapter) {
            mPlayMenuAdapter?.removePostDelay()
            mPresenter?.loadMore(mPlayMenuAdapter.list.size)
        }

        findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                LogUtils.i(TAG, "-----------onScrollStateChanged-----------")
                LogUtils.i(TAG, "newState: $newState")
                // While scrolling, the adapter's delayed action is removed, and it is posted again
                // once scrolling stops. In both cases the bottom auto-hide is cancelled.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    mPlayMenuAdapter?.removePostDelay()
                    startHideBottomTask(true)
                } else {
                    mPlayMenuAdapter?.setPostDelay()
                    startHideBottomTask(true)
                }
            }
        })
        // Hands the grid's layout manager to the adapter.
        mPlayMenuAdapter?.setLayoutManager(findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView)?.layoutManager)
        // The presenter answers with updatePlayMenu(list), which replaces the adapter contents.
        mPresenter?.updateAllMusicList()
    }

    /**
     * Resets the lyric view, time labels, both seek bars and the play/pause button to an empty
     * state. Seeking stays disabled until updateLrcMusicData supplies a length. Returns at once if
     * the activity is finishing.
     */
    override fun initLrcMusicData() {
        if (isFinishing) return
        // Posted with runOnUiThread, so the presenter may call this from any thread.
        runOnUiThread {
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.initLrcData()
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setLrcStatus(1)
            findViewById<TextView>(R.id.songProgress).text = "00:00"
            findViewById<TextView>(R.id.songDuration).text = "00:00"
            findViewById<MusicSeekBar>(R.id.lrcseekbar).isEnabled = false
            findViewById<MusicSeekBar>(R.id.lrcseekbar).progress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar).secondaryProgress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar).max = 0

            findViewById<MusicSeekBar>(R.id.lrcseekbar2).isEnabled = false
            findViewById<MusicSeekBar>(R.id.lrcseekbar2).progress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar2).secondaryProgress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar2).max = 0
            findViewById<ImageView>(R.id.ivPlayOrPause)?.isEnabled = false
        }
    }

    /**
     * Loads a song's lyrics and length into the views. Controls are enabled only when lyricsReader
     * is non-null. duration is stored in every case, including when lyricsReader is null.
     */
    override fun updateLrcMusicData(lyricsReader: LyricsReader?, maxProgress: Int) {
        if (isFinishing) return
        duration = maxProgress
        if (lyricsReader != null) {
            findViewById<ImageView>(R.id.ivPlayOrPause)?.isEnabled = true
            findViewById<MusicSeekBar>(R.id.lrcseekbar)?.isEnabled = true
            findViewById<MusicSeekBar>(R.id.lrcseekbar)?.max = maxProgress
            findViewById<MusicSeekBar>(R.id.lrcseekbar)?.progress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar)?.secondaryProgress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.isEnabled = true
            findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.max = maxProgress
            findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.progress = 0
            findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.secondaryProgress = 0
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.lyricsReader = lyricsReader
            // Lyrics start from position 0 only when the length is positive.
            if (maxProgress > 0) {
                findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.play(0)
            }
            // The first song with a positive length in the process, tracked by
            // Constants.hasOpenKSong, shows the full bottom bar once. Later songs keep whatever
            // state the bar has.
            if (maxProgress > 0 && !Constants.hasOpenKSong) {
                Constants.hasOpenKSong = true
                showAndHideBottomView(true)
            }
        }
        // mIsVisable, inherited and kept by onResume and onPause, pauses playback that became
        // ready while the screen is in the background.
        if (!mIsVisable) {
            mPresenter?.pauseMusic()
        }
    }

    /**
     * On a lyrics load failure, disables play/pause and both seek bars with a max of 0, and sets
     * the lyric view to status 3.
     */
    override fun loadlrcFail() {
        findViewById<ImageView>(R.id.ivPlayOrPause)?.isEnabled = false
        findViewById<MusicSeekBar>(R.id.lrcseekbar)?.isEnabled = false
        findViewById<MusicSeekBar>(R.id.lrcseekbar)?.max = 0
        findViewById<MusicSeekBar>(R.id.lrcseekbar)?.progress = 0
        findViewById<MusicSeekBar>(R.id.lrcseekbar)?.secondaryProgress = 0

        findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.isEnabled = false
        findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.max = 0
        findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.progress = 0
        findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.secondaryProgress = 0
        findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.setLrcStatus(3)
    }

    /**
     * Per-tick playback update, posted to the UI thread. The time labels and the lyric position
     * always follow the real progress. The seek bars follow currentPosition, which is frozen
     * during fast-forward or rewind and not pushed to the bars while a bar is dragged.
     */
    override fun updateAudioProgress(timeCurrent: String, timeAll: String, progress: Int) {
        if (isFinishing) return
        runOnUiThread {
            // Example: with a fast-forward target of 71000 built up, a tick reporting 60000 leaves
            // currentPosition at 71000, so the bars keep showing the target.
            if (!isChanging) {
                currentPosition = progress
            }
            if (!mTrackingTouch) {
                findViewById<MusicSeekBar>(R.id.lrcseekbar)?.progress = currentPosition
                findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.progress = currentPosition
            }
            findViewById<TextView>(R.id.songProgress)?.text = timeCurrent
            findViewById<TextView>(R.id.songDuration)?.text = timeAll
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView).seekto(progress)
        }
    }

    /**
     * Appends a page of songs starting at index start through loadMoreFinish, then re-arms the
     * adapter's delayed action.
     */
    override fun updatePlayMenu(mAllMusic: MutableList<MusicBean>, start: Int) {
        if (isFinishing) return
        findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView)?.loadMoreFinish(mAllMusic, start, mPlayMenuAdapter as AbsRecyclerAdapter<Any>) {
            mPlayMenuAdapter?.setPostDelay()
        }
    }

    /**
     * Replaces the whole menu list with mAllMusic and redraws it.
     */
    override fun updatePlayMenu(mAllMusic: MutableList<MusicBean>) {
        if (isFinishing) return
        mPlayMenuAdapter?.list?.clear()
        mPlayMenuAdapter?.setList(mAllMusic)
        mPlayMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * Shows the singer pictures only when the video surface is not both visible and backed by a
     * local MV. In that case the pictures would add nothing to the video.
     */
    override fun updateArtistPic(pics: List<SinglePicBean>) {
        if (isFinishing) return
        runOnUiThread {
            val isVisble = findViewById<MySurfaceView>(R.id.surface).visibility == View.VISIBLE && CommonController.hasLocalMV()
            if (!isVisble) {
                findViewById<SingerImageView>(R.id.singerimg)?.visibility = View.VISIBLE
                findViewById<SingerImageView>(R.id.singerimg)?.setSongSingerInfos(pics)
            }
        }
    }

    /**
     * Highlights the song at index, scrolls the grid to it and re-arms the adapter's delayed
     * action.
     */
    override fun updateSelectIndex(index: Int) {
        mPlayMenuAdapter?.setSlectPosition(index)
        findViewById<LoadMoreVerticalGridView>(R.id.mRefreshRecyclerView)?.scrollToPosition(index)
        mPlayMenuAdapter?.setPostDelay()
    }

    /**
     * Removes the menu entry at index and redraws. An index at or beyond the end of the list is
     * ignored.
     */
    override fun removeSong(index: Int) {
        if (mPlayMenuAdapter?.list != null && index < mPlayMenuAdapter?.list!!.size) {
            mPlayMenuAdapter?.list?.removeAt(index)
            mPlayMenuAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Updates only the static play/pause label; the button image is set in playOrPause.
     */
    override fun isPlaying(isPlaying: Boolean) {
        mPlayOrPauseTxt = if (isPlaying) ContextUtils.getString(R.string.pause) else ContextUtils.getString(R.string.play)
    }

    /**
     * state true means playing: it shows the pause image, resumes the lyric view and surface, and
     * reports status "1" for the song. false pauses both and reports "2". data and its uid must be
     * non-null, because both are dereferenced with !!.
     */
    override fun playOrPause(state: Boolean, data: MusicBean?) {
        findViewById<ImageView>(R.id.ivPlayOrPause)?.setImageResource(if (state) R.drawable.select_music_pause_bg else R.drawable.select_music_play_bg)
        if (state) {
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView).resume()
            findViewById<MySurfaceView>(R.id.surface)?.resume()
        } else {
            findViewById<FloatLyricsView>(R.id.mManyLineLyricsView).pause()
            findViewById<MySurfaceView>(R.id.surface)?.pause()
        }
        if (state) {
            mPresenter?.reportPlayStatus(data!!.uid!!, "1")
        } else {
            mPresenter?.reportPlayStatus(data!!.uid!!, "2")
        }
    }

    /**
     * Sets the switch button text and the static switch label. When an original track exists, the
     * pair depends on which track is playing: ban_zou/accompany_switch while the original plays,
     * origin_music/origin_switch otherwise. With no original track, it always shows
     * ban_zou/origin_switch.
     */
    override fun onUpdatePlayMusicType(isHavaOrigin: Boolean, playingOrigin: Boolean) {
        if (isHavaOrigin) {
            findViewById<TextView>(R.id.tvBanZou)?.text = if (playingOrigin) ContextUtils.getString(R.string.ban_zou) else ContextUtils.getString(R.string.origin_music)
            mBanZouOrOriginTxt = if (playingOrigin) ContextUtils.getString(R.string.accompany_switch) else ContextUtils.getString(R.string.origin_switch)
        } else {
            findViewById<TextView>(R.id.tvBanZou)?.text = ContextUtils.getString(R.string.ban_zou)
            mBanZouOrOriginTxt = ContextUtils.getString(R.string.origin_switch)
        }
    }

    /**
     * Handles commands from the base class's message channel. Commands with null data are ignored
     * entirely. For non-null data, localToNetWork runs first for every command, including unknown
     * codes, and then the code chooses the action. Both "1" and "2" refresh.
     */
    override fun onCommandEvent(commanType: String, data: MusicBean?) {//收发指令
        super.onCommandEvent(commanType, data)
        LogUtils.i("ChildReceiverMessageLis", "onCommandEvent k歌界面获取到数据:" + commanType)
        data?.let { bean ->
            mPresenter?.localToNetWork()
            when (commanType) {
                "1" -> {
                    mPresenter?.refresh()
                }
                "2" -> {
                    mPresenter?.refresh()
                }
                "3" -> {//延长选中歌曲
                    mPresenter?.yanChang(bean)
                }
                "4" -> {//重新开唱
                    mPresenter?.restartPlay()
                }
                "5" -> {//播放
                    mPresenter?.playOrPause()
                }
                "6" -> {//切歌
                    // Cancels the hint dialog's pending task before skipping, so it does not act
                    // on the song being left.
                    mKSongDialog?.cancleTask()
                    mPresenter?.playNext()
                }
                "7" -> {
                    mPresenter?.originalOrAccompanySwitch()
                }
                "8" -> {//删除
                    LogUtils.i("delete 8:删除指定歌曲：" + bean.toString())
                    mPresenter?.delete(bean)
                }
            }
        }
    }

    /**
     * Shows or hides the download overlay and resets its text to the "0" progress value followed
     * by "%". The overlay's visibility also decides whether onResume and onPause touch playback
     * and whether onKeyDown swallows D-pad keys.
     */
    override fun showDownloadView(isShow: Boolean) {
        findViewById<DownLoadiView>(R.id.downLoadiView)?.visibility = if (isShow) View.VISIBLE else View.GONE
        findViewById<DownLoadiView>(R.id.downLoadiView)?.setProgress(String.format(ContextUtils.getString(R.string.audio_load_progress), "0") + "%")
        mIsShowDownLoadView = isShow
        // While the overlay is shown, the drawer and the report-error panel are closed so neither
        // sits on top of it.
        if (isShow && isShowPlayMenu) {
            openOrCloseDrawerLayout()
        }
        if (isShow && mShowReportErrorView) {
            hideReportErrorViewTask(true)
            showOrHideReportErrorView(false)
        }
    }

    /**
     * When an existing instance receives a new intent, the download overlay is hidden.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        showDownloadView(false)
    }

    /**
     * Marks the screen visible and resumes music unless the download overlay is up.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.i("ksong resume:$mNeedResume-->$mNeedPause")
        mIsVisable = true
        if (findViewById<DownLoadiView>(R.id.downLoadiView).visibility == View.GONE) {
            mPresenter?.resumeMusic()
        }
    }

    /**
     * Marks the screen hidden and pauses music unless the download overlay is up.
     */
    override fun onPause() {
        super.onPause()
        LogUtils.i("ksong pause$mNeedResume-->$mNeedPause")
        mIsVisable = false
        if (findViewById<DownLoadiView>(R.id.downLoadiView).visibility == View.GONE) {
            mPresenter?.pauseMusic()
        }
    }

    /**
     * Sets the overlay's progress text to the string passed in.
     */
    override fun updateDownLoadProgress(it: String) {
        findViewById<DownLoadiView>(R.id.downLoadiView)?.setProgress(it)
    }

    /**
     * Closes the drawer and the report-error panel if they are open, then goes through the same
     * back handling as the back key.
     */
    override fun onfinish() {
        if (isShowPlayMenu) {
            openOrCloseDrawerLayout()
        }
        if (mShowReportErrorView) {
            showOrHideReportErrorView(false)
        }
        onBackPressed()
    }

    /**
     * Teardown on destroy. If a back press already ran exitActivity, this call only resets the
     * static labels.
     */
    override fun onDestroy() {
        super.onDestroy()
        exitActivity()
    }

    /**
     * Back closes layers one at a time. The first press hides a visible report-error panel, the
     * next closes the drawer, and only then does the activity finish and run exitActivity.
     */
    override fun onBackPressed() {
        if (showOrHideReportErrorView(false)) {
            return
        }
        if (isShowPlayMenu) {
            openOrCloseDrawerLayout()
            return
        }
        super.onBackPressed()
        exitActivity()
    }

    /**
     * Teardown for this screen. It closes the drawer and panel, cancels the bottom-bar timer,
     * clears presenter data, pauses the lyric view unless its status is 0 or 1, releases the
     * surface and resets the static labels.
     */
    override fun exitActivity() {
        // A second and later call only resets the static labels, so onBackPressed followed by
        // onDestroy does not release twice.
        if (isFinsh) {
            mPlayOrPauseTxt = ContextUtils.getString(R.string.play)
            mBanZouOrOriginTxt = ContextUtils.getString(R.string.origin_switch)
            mIsShowDownLoadView = false
            return
        }
        if (isShowPlayMenu) {
            openOrCloseDrawerLayout()
        }
        if (mShowReportErrorView) {
            hideReportErrorViewTask(true)
            showOrHideReportErrorView(false)
        }
        startHideBottomTask(true)
        // Set before the presenter is cleared and the surface released, so any later call takes
        // the early return.
        isFinsh = true
        mPresenter?.cleardata()
        if (findViewById<FloatLyricsView>(R.id.mManyLineLyricsView) != null) {
            LogUtils.i("当前歌词状态：" + findViewById<FloatLyricsView>(R.id.mManyLineLyricsView).lrcStatus)
            if (findViewById<FloatLyricsView>(R.id.mManyLineLyricsView).lrcStatus != 1 && findViewById<FloatLyricsView>(R.id.mManyLineLyricsView).lrcStatus != 0) {
                findViewById<FloatLyricsView>(R.id.mManyLineLyricsView)?.pause()
            }
        }
        findViewById<MySurfaceView>(R.id.surface)?.release()
        mPlayOrPauseTxt = ContextUtils.getString(R.string.play)
        mBanZouOrOriginTxt = ContextUtils.getString(R.string.origin_switch)
        mIsShowDownLoadView = false
    }

    /**
     * With isShow true and a presenter present, it asks for the current volume, cancels the
     * bottom-bar timer and anchors the volume bar at ivTiaoYin. false hides the volume bar.
     */
    private fun showTiaoYinView(isShow: Boolean) {
        if (isShow) {
            mPresenter?.let {
                it.getVolume()
                startHideBottomTask(true)
                findViewById<TongSeekBarView>(R.id.tongSeekBarView)?.showTongView(findViewById<ImageView>(R.id.ivTiaoYin))
            }
        } else {
            findViewById<TongSeekBarView>(R.id.tongSeekBarView)?.hideView()
        }
    }

    /**
     * Timer that hides the report-error panel. true only cancels the pending check. false restarts
     * it: the old Deferred is cancelled, hideReportErrorViewCheck runs on the IO dispatcher, and
     * the panel is hidden only if it returns true and the panel is still flagged as shown.
     */
    fun hideReportErrorViewTask(isCancle:Boolean) = CoroutineScope(Dispatchers.Main).launch {
        if (isCancle) {
            mReportErrorViewTask?.cancel()
            return@launch
        }
        // Cancelling the previous Deferred makes that older coroutine's await throw
        // CancellationException. Only the newest restart can hide the panel, so each key or click
        // inside the panel pushes the hide back.
        mReportErrorViewTask?.cancel()
        mReportErrorViewTask = async(Dispatchers.IO) {
            hideReportErrorViewCheck()
        }
        if (mReportErrorViewTask?.await()==true && mShowReportErrorView) {
            showOrHideReportErrorView(false)
        }
    }

    /**
     * D-pad keys are swallowed while the download overlay is visible. If the compact seek bar is
     * showing, the first D-pad press only brings up the full bottom bar and is consumed. Otherwise
     * the press restarts the bottom-bar hide timer.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (findViewById<DownLoadiView>(R.id.downLoadiView).visibility == View.VISIBLE) {
                return true
            }
            if (findViewById<MusicSeekBar>(R.id.lrcseekbar2).visibility == View.VISIBLE) {
                this.showAndHideBottomView(true)
                return true
            }
            startHideBottomTask(false)
        }
        // Centre presses less than 300 ms after the last accepted one are dropped. Example:
        // accepted at 1000 ms, a press at 1200 is dropped (200 < 300), one at 1400 passes and
        // becomes the new lastTime. Fast-forward and rewind are exempt, so holding centre on them
        // keeps stepping.
        if (!findViewById<TextView>(R.id.tv_kuai_jin).hasFocus() && !findViewById<TextView>(R.id.tv_kuai_tui).hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (System.currentTimeMillis() - lastTime < 300L) {
                    return true
                }
                this.lastTime = System.currentTimeMillis()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 快进快退
     */
    var addTime = 5000
    /**
     * Key handler for the registered views, acting on ACTION_DOWN and ACTION_UP. In the report
     * panel, up and down walk the options in the order song error, lyric text error, accompaniment
     * error, confirm, and every such key restarts the panel's hide timer. Keys it does not consume
     * return false and fall through to normal handling.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            // Back on any listened view goes through onBackPressed, so the report panel and drawer
            // still close first.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                LogUtils.i("点击返回按钮")
                onBackPressed()
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {//下
                if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongError)) {
                    findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)?.requestFocus()
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<Button>(R.id.btnReportErrorSure)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)) {
                    findViewById<Button>(R.id.btnReportErrorSure)?.requestFocus()
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)) {
                    findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)?.requestFocus()
                    hideReportErrorViewTask(false)
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ) {//上
                if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)) {
                    findViewById<AppCompatCheckedTextView>(R.id.rbSongError)?.requestFocus()
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)) {
                    findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)?.requestFocus()
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<Button>(R.id.btnReportErrorSure)) {
                    findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)?.requestFocus()
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<ImageView>(R.id.ivYiDian) || v == findViewById<ImageView>(R.id.ivTiaoYin) || v == findViewById<TextView>(R.id.tvBanZou) || v == findViewById<TextView>(R.id.tvPlayRestart) || v == findViewById<ImageView>(R.id.ivNext) || v == findViewById<ImageView>(R.id.ivPlayOrPause)) {
                    mLastBottomForceView = v
                    findViewById<RelativeLayout>(R.id.rlReportError)?.requestFocus()
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {//左
                if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<Button>(R.id.btnReportErrorSure)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<ImageView>(R.id.ivTiaoYin)) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {//右
                if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<Button>(R.id.btnReportErrorSure)) {
                    hideReportErrorViewTask(false)
                    return true
                } else if (v == findViewById<ImageView>(R.id.ivYiDian)) {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {//OK
                when (v?.id) {
                    com.calsavex.mystyle.boxktv.R.id.tv_kuai_jin -> {
                        this.isChanging = true
                        this.currentPosition = currentPosition + addTime
                        addTime+=1000
                        // Clamp near the end. Example: duration 180000 and position 176000: 176000
                        // + 5000 = 181000 > 180000, so the position becomes 178000. From 60000,
                        // repeats give 65000, then 71000, then 78000.
                        if (currentPosition>duration) {
                            currentPosition = duration - 2000
                        }
                        startHideBottomTask(false)
                        return false
                    }
                    com.calsavex.mystyle.boxktv.R.id.tv_kuai_tui -> {
                        this.isChanging = true
                        this.currentPosition = currentPosition - addTime
                        addTime += 1000
                        // Example: from 3000 with a 5000 step, 3000 - 5000 = -2000, clamped to 0.
                        if (currentPosition<0) {
                            currentPosition = 0
                        }
                        startHideBottomTask(false)
                        return false
                    }
                    else -> {
                    }
                }
                return false
            }
        } else if (event?.action == KeyEvent.ACTION_UP) {//OK
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (v?.id==com.calsavex.mystyle.boxktv.R.id.tv_kuai_jin || v?.id==com.calsavex.mystyle.boxktv.R.id.tv_kuai_tui) {
                    addTime=5000
                    mPresenter?.seekToMusic(true, currentPosition)
                    // isChanging is cleared 100 ms after the seek, on the main handler. Until then
                    // progress ticks cannot overwrite currentPosition, so the bars don't jump back
                    // to the old position.
                    MainHandlerUtil.postDelayed({
                        isChanging = false
                    }, 100)
                }
            }
        }
        return false
    }

    /**
     * Shows the memory-insufficient dialog, created on first use.
     */
    override fun memoryInsufficient() {
        mMemoryInsufficientDialog?.show()
    }

    /**
     * Only logs focus changes for every view that registered this listener.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        LogUtils.i("焦点事件：" + hasFocus + "-->" + v)
    }

    /**
     * Turns off the inherited network listener flag and dismisses the inherited no-network dialog
     * if it exists.
     */
    override fun closeNetworkDialog() {
        needNetworkListener = false
        noNetworkDialog?.dismiss()
    }

    /**
     * Sets the dialog text and whether it starts its task, then shows it. The next-song paths call
     * cancleTask on the same dialog.
     */
    override fun showHintDialog(str: String,isStartTask:Boolean) {
        mKSongDialog.setStr(str,isStartTask)
        mKSongDialog?.show()
    }

    /**
     * The full bottom menu and the compact seek bar are never shown together. Showing the menu
     * starts its hide timer and focuses play/pause; hiding it cancels the timer.
     */
    fun showAndHideBottomView(isShow: Boolean) {
        if (isShow) {
            findViewById<FrameLayout>(R.id.flBottomMenu)?.visibility = View.VISIBLE
            findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.visibility = View.GONE
            startHideBottomTask(false)
            findViewById<ImageView>(R.id.ivPlayOrPause)?.requestFocus()
        } else {
            findViewById<FrameLayout>(R.id.flBottomMenu)?.visibility = View.GONE
            findViewById<MusicSeekBar>(R.id.lrcseekbar2)?.visibility = View.VISIBLE
            startHideBottomTask(true)
        }
    }

    /**
     * 底部播放按钮任务
     */
    fun startHideBottomTask(isCancle:Boolean)  = CoroutineScope(Dispatchers.Main).launch {
        // Same cancel-and-restart pattern as hideReportErrorViewTask, driven by
        // startHideBottomCheck. Each new scope is launched on the main dispatcher, so the view
        // changes after await happen on the main thread.
        if (isCancle) {
            mHideBottomViewTask?.cancel()
            return@launch
        }
        // Cancelling first means that, after many quick clicks, only the last restart's check can
        // hide the bar.
        mHideBottomViewTask?.cancel()
        mHideBottomViewTask = async (Dispatchers.IO) {
            startHideBottomCheck()
        }
        if (mHideBottomViewTask?.await() == true) {
            // Hides only if the menu is still visible when the check completes; otherwise the
            // result is dropped.
            if (findViewById<FrameLayout>(R.id.flBottomMenu)?.visibility == View.VISIBLE) {
                showAndHideBottomView(false)
            }
        }
    }

    /**
     * Every 20000 ms, starting after the first 20 s, flips between the QR panel and the advert
     * panel with a 3D rotation. The interval is bound to this activity's lifecycle.
     */
    private fun switchViewTask() {
        if (null == mSwitchVideoTask) {
            mSwitchVideoTask = Observable.interval(20000, 20000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .bindToLifecycle(this)//生命周期管理
                    .subscribeSafe {
                        // The Rotate3D helper is built on the first tick, and flAdv is made
                        // visible at that moment so the back face of the flip has content.
                        if (null == mRotate3D) {
                            findViewById<FrameLayout>(R.id.flAdv)?.visibility = View.VISIBLE
                            mRotate3D = Rotate3D.Builder(this)
                                    .bindParentView(findViewById<RelativeLayout>(R.id.rlLeftBg))
                                    .bindPositiveView(findViewById<RelativeLayout>(R.id.rlQrBg))
                                    .bindNegativeView(findViewById<FrameLayout>(R.id.flAdv))
                                    .create()
                        }
                        mRotate3D?.transform()
                    }
        }
    }

    /**
     * true starts the flip interval if none is running. false disposes it and clears the handle,
     * so a later true starts a fresh one.
     */
    override fun startShowTask(isShowTask: Boolean) {
        if (isShowTask) {
            switchViewTask()
        } else {
            mSwitchVideoTask?.dispose()
            mSwitchVideoTask = null
        }
    }

    /**
     * Starts the video surface for the next song.
     */
    override fun playNext() {
        findViewById<MySurfaceView>(R.id.surface)?.start()
    }

    /**
     * Plays the surface from the start again.
     */
    override fun restartPlay() {
        findViewById<MySurfaceView>(R.id.surface)?.rePlay()
    }

    /**
     * Matches the clicked view against looked-up views with equality, one branch per control.
     * Playback buttons act through the presenter and restart the bottom-bar hide timer.
     */
    override fun onClick(v: View?) {
        when(v){
            findViewById<AppCompatTextView>(R.id.tvBack)->{
                LogUtils.i("点击返回按钮")
                onBackPressed()
            }
            // Opening the report panel cancels the bottom-bar timer, so the bar cannot hide under
            // the panel.
            findViewById<RelativeLayout>(R.id.rlReportError)->{
                startHideBottomTask(true)
                showOrHideReportErrorView(true)
            }
            // Cancels the panel timer, sends the chosen category text to the presenter, then hides
            // the panel.
            findViewById<Button>(R.id.btnReportErrorSure)->{
                hideReportErrorViewTask(true)
                mPresenter?.requestToError(mReportErrorStatusTxt,true)
                showOrHideReportErrorView(false)
            }
            findViewById<TextView>(R.id.tvBanZou)->{
                mPresenter?.originalOrAccompanySwitch()
                startHideBottomTask(false)
            }
            findViewById<ImageView>(R.id.ivNext)->{
                mKSongDialog?.cancleTask()
                mPresenter?.playNext()
                startHideBottomTask(false)
            }
            findViewById<TextView>(R.id.tvPlayRestart)->{
                mPresenter?.restartPlay()
                startHideBottomTask(false)
            }
            findViewById<ImageView>(R.id.ivTiaoYin)->{
                showTiaoYinView(true)
            }
            findViewById<ImageView>(R.id.ivYiDian)->{
                openOrCloseDrawerLayout()
            }
            // The three options act as a radio group: the clicked one is checked, the other two
            // are cleared, its category text is stored and the panel's hide timer restarts.
            findViewById<AppCompatCheckedTextView>(R.id.rbSongError)->{
                findViewById<AppCompatCheckedTextView>(R.id.rbSongError).isChecked = true
                findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).isChecked = false
                findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).isChecked = false
                mReportErrorStatusTxt = ContextUtils.getString(R.string.song_wrong)
                hideReportErrorViewTask(false)
            }
            findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError)->{
                findViewById<AppCompatCheckedTextView>(R.id.rbSongError).isChecked = false
                findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).isChecked = true
                findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).isChecked = false
                mReportErrorStatusTxt = ContextUtils.getString(R.string.lyric_text_error)
                hideReportErrorViewTask(false)
            }
            findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError)->{
                findViewById<AppCompatCheckedTextView>(R.id.rbSongError).isChecked = false
                findViewById<AppCompatCheckedTextView>(R.id.rbSongTxtError).isChecked = false
                findViewById<AppCompatCheckedTextView>(R.id.rbSongBanZouError).isChecked = true
                mReportErrorStatusTxt = ContextUtils.getString(R.string.lyrics_not_match_accompaniment)
                hideReportErrorViewTask(false)
            }
            findViewById<ImageView>(R.id.ivPlayOrPause)->{
                mPresenter?.playOrPause()
                startHideBottomTask(false)
            }
        }
    }
}
