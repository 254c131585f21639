/*
 * Shows a looping, swipeable carousel of image and video advertisements with a row of indicator
 * dots over it. setViewUrls turns each data bean into an image view or a video view, and setViews
 * puts them in a ViewPager whose adapter reports a near-endless page count and maps each page
 * number back to a view by modulo, starting near the middle so the user can swipe both ways. A
 * page change moves the selected dot and starts the video on the new page. For timed items it also
 * queues a Handler message that moves one page on after the item's play time, while the listener
 * startVideoPlay installs moves the pager when a video ends or fails. A press cancels the queued
 * move and a release queues it again unless the touch changed page, and the isScroll flag can lock
 * swiping; most public methods read the adapter, pager and item count that setViewUrls builds.
 */
package com.calsavex.mystyle.boardktv.widget.banner;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.application.Constants;
import com.calsavex.mystyle.boardktv.bean.AdvertisDataBean;
import com.calsavex.mystyle.boardktv.utils.LogUtil;
import com.calsavex.mystyle.boardktv.utils.LogUtils;
import com.calsavex.mystyle.boardktv.widget.textureview.bean.VideoSource;
import com.calsavex.mystyle.boardktv.widget.textureview.bean.VideoSourceInfo;
import com.calsavex.mystyle.boardktv.widget.textureview.view.VideoPlayerListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Holds the pager, dot row and adapter built by setViews, the style values read once in init, and
 * the timing state shared by the Handler, the page listener and the touch handlers.
 */
public class HnBannerLayout extends RelativeLayout {

    //跳转的图片控件
    private ViewPager pager;
    //跳转的底部点的容器
    private LinearLayout indicatorContainer;
    //内部图片的适配器
    private LoopPagerAdapter pagerAdapter;
    //图片的条目数量
    private int itemCount;
    //当前所在条目位置
    private int currentPosition;
    //自动跳转消息
    private int WHAT_AUTO_PLAY = 1000;
    //是否自动播放
    private boolean isAutoPlay = true;
    /**
     * Picks the pager class when setViews first creates the pager: true gives HnBannerViewPager,
     * false a plain ViewPager. The pager is reused afterwards, so this only matters before the
     * first non-empty setViewUrls.
     */
    private boolean isHeader = true;
    //底部点选中时的颜色
    private int selectedIndicatorColor = 0xffff0000;
    //底部点未选中时的颜色
    private int unSelectedIndicatorColor = 0x88888888;
    //底部点的形状/rect or oval
    private Shape indicatorShape = Shape.oval;
    //选中点的高度
    private int selectedIndicatorHeight = 6;
    //选中点的宽度
    private int selectedIndicatorWidth = 6;
    //未选中点的高度
    private int unSelectedIndicatorHeight = 6;
    //未选中点的宽度
    private int unSelectedIndicatorWidth = 6;
    //底部点的位置
    private Position indicatorPosition = Position.centerBottom;
    //自动播放的毫秒
    private int autoPlayDuration = -1;
    //滚动的毫秒
    private int scrollDuration = 900;
    //点的间隔
    private int indicatorSpace = 3;
    //点的Margin
    private int indicatorMargin = 10;
    //选中时的drawable
    private Drawable selectedDrawable;
    //未选中时的drawable
    private Drawable unSelectedDrawable;

    /**
     * Receives clicks from every image and video page and back actions from video pages; it is
     * checked for null at each call, so it may be set or cleared at any time.
     */
    private OnBannerItemClickListener onBannerItemClickListener;

    /**
     * Copy of the last list passed to setViewUrls; the timing code reads it by pager position
     * modulo its size, so it must stay in step with itemCount.
     */
    private List<AdvertisDataBean> mDatas = new ArrayList<>();

    /**
     * Set by the page listener and cleared on each ACTION_DOWN, so the delayed release code can
     * tell whether the touch already changed page and queued the next move.
     */
    private boolean onPageSelected = false;

    /**
     * Each WHAT_AUTO_PLAY message moves one page forward with a smooth scroll, and is ignored
     * while auto play or scrolling is off. The page listener then queues the next message if the
     * new item is timed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHAT_AUTO_PLAY) {
                if (pager != null && isAutoPlay && isScroll) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    public HnBannerLayout(@NonNull Context context) {
        this(context, null);
    }

    public HnBannerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private enum Shape {
        rect,
        oval
    }

    private enum Position {
        centerBottom,
        rightBottom,
        leftBottom,
        centerTop,
        rightTop,
        leftTop
    }

    /**
     * All constructors end here, so the styled attributes are read and the dot drawables built
     * before the view is used.
     */
    public HnBannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * Reads the BannerLayoutStyle attributes over the field defaults and builds the selected and
     * unselected dot drawables from the result; it runs only from the constructor.
     */
    private void init(AttributeSet attrs, int defStyleAttr) {
        // Attributes missing from the XML fall back to the field defaults; dimension defaults such
        // as 6 come back unchanged, so they act as raw pixels rather than density scaled values.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BannerLayoutStyle, defStyleAttr, 0);
        selectedIndicatorColor = typedArray.getColor(R.styleable.BannerLayoutStyle_selectedIndicatorColor, selectedIndicatorColor);
        unSelectedIndicatorColor = typedArray.getColor(R.styleable.BannerLayoutStyle_unSelectedIndicatorColor, unSelectedIndicatorColor);

        // Maps the stored integer back to an enum by ordinal; a value with no matching ordinal
        // leaves the oval default in place.
        int shapeInt = typedArray.getInt(R.styleable.BannerLayoutStyle_indicatorShape, Shape.oval.ordinal());
        for (Shape shapeEnum : Shape.values()) {
            if (shapeEnum.ordinal() == shapeInt) {
                indicatorShape = shapeEnum;
                break;
            }
        }

        // getDimension returns a float and the cast truncates it, so 6.8 px becomes 6.
        selectedIndicatorHeight = (int) typedArray.getDimension(R.styleable.BannerLayoutStyle_selectedIndicatorHeight, selectedIndicatorHeight);
        selectedIndicatorWidth = (int) typedArray.getDimension(R.styleable.BannerLayoutStyle_selectedIndicatorWidth, selectedIndicatorWidth);
        unSelectedIndicatorHeight = (int) typedArray.getDimension(R.styleable.BannerLayoutStyle_unSelectedIndicatorHeight, unSelectedIndicatorHeight);
        unSelectedIndicatorWidth = (int) typedArray.getDimension(R.styleable.BannerLayoutStyle_unSelectedIndicatorWidth, unSelectedIndicatorWidth);

        int PositionInt = typedArray.getInt(R.styleable.BannerLayoutStyle_indicatorPosition, Position.centerBottom.ordinal());

        // There is no break, but ordinals are unique, so at most one constant matches and an
        // unknown value keeps centerBottom.
        for (Position shapeEnum : Position.values()) {
            if (PositionInt == shapeEnum.ordinal()) {
                indicatorPosition = shapeEnum;
            }
        }

        indicatorSpace = (int) typedArray.getDimension(R.styleable.BannerLayoutStyle_indicatorSpace, indicatorSpace);
        indicatorMargin = (int) typedArray.getDimension(R.styleable.BannerLayoutStyle_indicatorMargin, indicatorMargin);
        // The default of -1 keeps startAutoPlay from queuing anything; timed items overwrite this
        // with their own play time in milliseconds.
        autoPlayDuration = typedArray.getInt(R.styleable.BannerLayoutStyle_autoPlayDuration, autoPlayDuration);
        scrollDuration = typedArray.getInt(R.styleable.BannerLayoutStyle_scrollDuration, scrollDuration);
        isAutoPlay = typedArray.getBoolean(R.styleable.BannerLayoutStyle_isAutoPlay, isAutoPlay);
        isHeader = typedArray.getBoolean(R.styleable.BannerLayoutStyle_isHeader, isHeader);
        // A TypedArray must not be read after it is recycled, so every attribute is read above
        // this line.
        typedArray.recycle();

        //默认点是椭圆点
        GradientDrawable unSelectedDrawableTmp = new GradientDrawable();
        GradientDrawable selectedDrawableTmp = new GradientDrawable();
        // Both drawables get the same shape and differ only in color and size.
        switch (indicatorShape) {
            case rect:
                unSelectedDrawableTmp.setShape(GradientDrawable.RECTANGLE);
                selectedDrawableTmp.setShape(GradientDrawable.RECTANGLE);
                break;
            case oval:
                unSelectedDrawableTmp.setShape(GradientDrawable.OVAL);
                selectedDrawableTmp.setShape(GradientDrawable.OVAL);
                break;
        }
        unSelectedDrawableTmp.setColor(unSelectedIndicatorColor);
        // setSize gives the drawable an intrinsic size, which the wrap_content dot ImageViews in
        // setViews take as their content size before padding.
        unSelectedDrawableTmp.setSize(unSelectedIndicatorWidth, unSelectedIndicatorHeight);
        // Each dot state is one drawable instance shared by all dots; switchIndicator only swaps
        // which of the two each dot shows.
        unSelectedDrawable = new LayerDrawable(new Drawable[] {unSelectedDrawableTmp});
        selectedDrawableTmp.setColor(selectedIndicatorColor);
        selectedDrawableTmp.setSize(selectedIndicatorWidth, selectedIndicatorHeight);
        selectedDrawable = new LayerDrawable(new Drawable[] {selectedDrawableTmp});
    }

    /**
     * True before any data is set and after an empty list; it counts data items, not pages or
     * views.
     */
    public boolean isItemEmpty() {
        return itemCount == 0;
    }

    /**
     * Items with link type 3 become video views built from their attrs' back image and play URL;
     * all others become images. An empty list clears the data and count, stops the videos and
     * empties the pager and dots. Two items get a second set of views, so the pages either side of
     * the current one are separate views.
     */
    public void setViewUrls(List<AdvertisDataBean> urls) {
        // mDatas and itemCount are replaced before the empty check, so an empty list still leaves
        // both at zero.
        mDatas.clear();
        mDatas.addAll(urls);
        List<View> views = new ArrayList<>();
        itemCount = urls.size();
        if (itemCount < 1) {
            // Teardown runs only if a pager was built earlier; videos are reset before their views
            // are dropped from the adapter.
            if (pagerAdapter != null) {
                stopAllPlayVideo();
                pagerAdapter.views.clear();
                pager.setAdapter(null);
                indicatorContainer.removeAllViews();
            }
            return;
        }
        // Example with two items: n runs 0 to 3 and i gives 0, 1, 0, 1, so there are two separate
        // view objects per item. Any other count gives one view per item in data order.
        for (int n = 0; n < (itemCount == 2 ? 4 : itemCount); n++) {
            int i = n % itemCount;
            // The index i passed on is the data index, so click callbacks report 0 to itemCount
            // minus one, whatever page number the pager shows.
            if (urls.get(i).getLinkType() != 3) {
                views.add(getImageView("res://" + getContext().getPackageName() + "/2131230866", urls.get(i).getFileUrl(), i));
            }else{
                views.add(getVideoView(urls.get(i).getAttrs().getBackImg(),urls.get(i).getAttrs().getPlayURL(),i));
            }
        }
        setViews(views);
    }

    /**
     * Builds a paused video page: a BannerVideoView when Constants.app_id is 5, otherwise a
     * BannerTexttureView, both set up the same way. Auto play starts off and only startVideoPlay
     * or a click turns it on; the view itself is made neither focusable nor clickable.
     */
    private View getVideoView(String coverImg,String url,int position) {

        if(Constants.app_id == 5){
            BannerVideoView uKidTexttureView = new BannerVideoView(getContext());
            uKidTexttureView.isCanAutoPlay(false);
            uKidTexttureView.setFocusable(false);
            uKidTexttureView.setClickable(false);
            uKidTexttureView.setIsFullScreen(true);

            if (!TextUtils.isEmpty(coverImg)) {
                uKidTexttureView.setCoverImg(coverImg);
            }

            // A double click turns auto play on and reports the item; a single click through this
            // callback does nothing.
            uKidTexttureView.setViewClickCallBack(new BannerVideoView.ViewClickCallBack() {
                @Override
                public void oneClick() {

                }

                @Override
                public void doubleClick() {

                    uKidTexttureView.isCanAutoPlay(true);

                    if (onBannerItemClickListener != null) {
                        onBannerItemClickListener.onItemClick(position, uKidTexttureView);
                    }
                }
            });
            // The click listener does the same as a double click.
            uKidTexttureView.setOnClickListener(v -> {
                uKidTexttureView.isCanAutoPlay(true);
                if (onBannerItemClickListener != null) {
                    onBannerItemClickListener.onItemClick(position, uKidTexttureView);
                }
            });
            // Forwards the video view's back action as onBackClick with the data index; the Kotlin
            // function type asks for a Unit result, given here as null.
            uKidTexttureView.setOnBack(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (onBannerItemClickListener != null) {
                        onBannerItemClickListener.onBackClick(position, uKidTexttureView);
                    }
                    return null;
                }
            });
            // Wraps the play URL as an HTTP source; getUrl returns the string passed in.
            VideoSourceInfo videoSourceInfo = new VideoSourceInfo() {
                @Override
                public Object getUrl() {
                    return url;
                }

                @Override
                public VideoSource getVideoSource() {
                    return VideoSource.HTTP;
                }
            };
            uKidTexttureView.setVideoData(videoSourceInfo);
            return uKidTexttureView;
        }

        // Same setup as above, used for any other app id.
        BannerTexttureView uKidTexttureView = new BannerTexttureView(getContext());
        uKidTexttureView.isCanAutoPlay(false);
        uKidTexttureView.setFocusable(false);
        uKidTexttureView.setClickable(false);
        uKidTexttureView.setIsFullScreen(true);

        if (!TextUtils.isEmpty(coverImg)) {
            uKidTexttureView.setCoverImg(coverImg);
        }

        uKidTexttureView.setViewClickCallBack(new BannerTexttureView.ViewClickCallBack() {
            @Override
            public void oneClick() {

            }

            @Override
            public void doubleClick() {

                uKidTexttureView.isCanAutoPlay(true);

                if (onBannerItemClickListener != null) {
                    onBannerItemClickListener.onItemClick(position, uKidTexttureView);
                }
            }
        });
        uKidTexttureView.setOnClickListener(v -> {
            uKidTexttureView.isCanAutoPlay(true);
            if (onBannerItemClickListener != null) {
                onBannerItemClickListener.onItemClick(position, uKidTexttureView);
            }
        });
        uKidTexttureView.setOnBack(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (onBannerItemClickListener != null) {
                    onBannerItemClickListener.onBackClick(position, uKidTexttureView);
                }
                return null;
            }
        });
        VideoSourceInfo videoSourceInfo = new VideoSourceInfo() {
            @Override
            public Object getUrl() {
                return url;
            }

            @Override
            public VideoSource getVideoSource() {
                return VideoSource.HTTP;
            }
        };
        uKidTexttureView.setVideoData(videoSourceInfo);
        return uKidTexttureView;
    }

    /**
     * Builds an image page that loads imgUrl, shows the icon_banner placeholder until the image
     * arrives, and is cropped to fill on a white background. A click reports the data index given
     * by setViewUrls.
     */
    private ImageView getImageView(String defaultUri, String imgUrl, int position) {

        SimpleDraweeView imageView = new SimpleDraweeView(getContext());

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBannerItemClickListener != null) {
                    onBannerItemClickListener.onItemClick(position, imageView);
                }
            }
        });

        GenericDraweeHierarchy defaultBuilder = imageView.getHierarchy();
        defaultBuilder.setPlaceholderImage(R.drawable.icon_banner);

        imageView.setHierarchy(defaultBuilder);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setBackgroundColor(Color.WHITE);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageURI(imgUrl);
        return imageView;
    }

    /**
     * Only read when setViews creates the pager, so a later call does not change the existing
     * pager.
     */
    public void setHeader(boolean header) {
        isHeader = header;
    }

    /**
     * Null until the first non-empty setViewUrls builds the pager.
     */
    public ViewPager getPager(){
        if(pager != null){
            return pager;
        }
        return null;
    }

    /**
     * Rebuilds the layout for a new view list: the pager object is kept across calls, while the
     * dot row, adapter and page listener are new each time. Its only caller is setViewUrls, after
     * itemCount is set to at least one.
     */
    private void setViews(List<View> views) {
        if (pager == null) {
            pager = isHeader ? new HnBannerViewPager(getContext()) : new ViewPager(getContext());
        }
        pager.setFocusable(false);
        pager.setClickable(false);
        LogUtils.i("isHeader= " + isHeader);
        LogUtil.i("BannerTexttureView","isAutoPlay:"+isAutoPlay);
        // Removes the previous pager and dot row so neither is added twice; the pager is added
        // back right after.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        addView(pager);
        // Needs the pager created above, since the scroller is installed into it.
        setSliderTransformDuration(scrollDuration);
        indicatorContainer = new LinearLayout(getContext());
        indicatorContainer.setGravity(Gravity.CENTER_VERTICAL);
        // RelativeLayout params, so the position rules below place the dot row on top of the
        // pager.
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (indicatorPosition) {
            case centerBottom:
                indicatorParams.addRule(CENTER_HORIZONTAL);
                indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
                break;
            case centerTop:
                indicatorParams.addRule(CENTER_HORIZONTAL);
                indicatorParams.addRule(ALIGN_PARENT_TOP);
                break;
            case leftBottom:
                indicatorParams.addRule(ALIGN_PARENT_LEFT);
                indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
                break;
            case leftTop:
                indicatorParams.addRule(ALIGN_PARENT_LEFT);
                indicatorParams.addRule(ALIGN_PARENT_TOP);
                break;
            case rightBottom:
                indicatorParams.addRule(ALIGN_PARENT_RIGHT);
                indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
                break;
            case rightTop:
                indicatorParams.addRule(ALIGN_PARENT_RIGHT);
                indicatorParams.addRule(ALIGN_PARENT_TOP);
                break;
        }
        // The same margin on every side keeps the dot row off whichever edges it is aligned to.
        indicatorParams.setMargins(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);
        addView(indicatorContainer, indicatorParams);

        // One dot per data item, not per view: two items give two dots though the pager holds four
        // views.
        for (int i = 0; i < itemCount; i++) {
            ImageView imageView = new ImageView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            // Padding on all sides sets the gap between dots: two neighbouring dots end up
            // indicatorSpace times two apart.
            imageView.setPadding(indicatorSpace, indicatorSpace, indicatorSpace, indicatorSpace);

            imageView.setImageDrawable(unSelectedDrawable);
            indicatorContainer.addView(imageView);
        }
        pagerAdapter = new LoopPagerAdapter(views);
        // The listener of earlier data is dropped before the new pages are selected.
        pager.clearOnPageChangeListeners();
        pager.setAdapter(pagerAdapter);
        // Starts on a multiple of itemCount near the middle of the page range, so the first item
        // and dot 0 show and the user can swipe a long way in both directions. Example with four
        // items: 1073741823 % 4 is 3, giving page 1073741820, and 1073741820 % 4 is 0.
        int firstPageIndex = 1073741823 - 1073741823 % itemCount;
        currentPosition = firstPageIndex;
        pager.setCurrentItem(firstPageIndex);
        // Keeps one neighbour on each side instantiated; since the adapter reuses views by modulo,
        // a list of two views would need one of them on both sides at once.
        pager.setOffscreenPageLimit(1);
        // Marks the first dot directly, because the listener below is added after setCurrentItem
        // and does not see that first selection; likewise no timed move is queued for the first
        // page here.
        switchIndicator(firstPageIndex % itemCount);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tells the delayed release code in dispatchTouchEvent that this selection has
                // already queued the next move.
                onPageSelected = true;
                currentPosition = position;
                switchIndicator(position % itemCount);
                // Starts the video on the new page if it is a video page; image pages are left as
                // they are.
                startVideoPlay();

                //切换图片时更换自动播放的时间
                if (mDatas.size() == 0) {
                    return;
                }
                // Example with three items: page 1073741824 gives index 1073741824 % 3 = 1, the
                // second item.
                int index = position % mDatas.size();
                LogUtils.i("currentPosition1111:" + currentPosition +
                        "-->" + index + "-->" + mDatas.get(index).getPlayTime());
                if (index < mDatas.size()) {
                    int linkType = mDatas.get(index).getLinkType();
                    int playTime = mDatas.get(index).getPlayTime();

                    // Only these link types wait a timed interval: a play time of 5 gives
                    // autoPlayDuration 5000 and a move after five seconds. Other pages, such as
                    // videos, depend on their completion callback to move on.
                    if ((linkType == 1 || linkType == 4 || linkType == 5) && playTime > 0) {
                        autoPlayDuration = playTime * 1000;
                        handler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPlayDuration);
                    }
                }
            }
        });

        // Starts the first page's video one second later when auto play is on.
        if (isAutoPlay) {
            postDelayed(()->{
                startVideoPlay();
            },1000);
        }
    }

    /**
     * Turns off auto play and resets the player UI of each video view in the current adapter;
     * image views are skipped. Does nothing before the first setViews.
     */
    public void stopAllPlayVideo(){
        if (pagerAdapter != null && pagerAdapter.views != null && pagerAdapter.views.size()>0){
            List<View> views = pagerAdapter.views;
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                if (view != null && view instanceof BannerTexttureView) {
                    BannerTexttureView uKidTexttureView = (BannerTexttureView) view;
                    uKidTexttureView.isCanAutoPlay(false);
                    uKidTexttureView.resetUI();
                    LogUtils.i("重置播放器ui BannerTexttureView");
                }else if (view != null && view instanceof BannerVideoView) {
                    BannerVideoView uKidTexttureView = (BannerVideoView) view;
                    uKidTexttureView.isCanAutoPlay(false);
                    uKidTexttureView.resetUI();
                    LogUtils.i("重置播放器ui BannerTexttureView");
                }
            }
        }

    }

    /**
     * Restarts the video on the current page, found by the same modulo the adapter uses, without
     * changing its listener or auto play flag.
     */
    public void resumePlayVideo() {
        if (pagerAdapter != null && pagerAdapter.views != null && pagerAdapter.views.size()>0){
            // Example with two items: there are four views, and page 1073741822 maps to view 2,
            // the second copy of item 0.
            int index = currentPosition % pagerAdapter.views.size();
            View view = pagerAdapter.views.get(index);
            if (view instanceof BannerTexttureView) {
                BannerTexttureView uKidTexttureView = (BannerTexttureView) view;
                uKidTexttureView.start();
            }else if (view instanceof BannerVideoView) {
                BannerVideoView uKidTexttureView = (BannerVideoView) view;
                uKidTexttureView.start();
            }
        }
    }

    /**
     * Starts the video on the current page and installs a listener that moves on when it ends or
     * fails. It runs on each page change, after setViews, and again from its own listener when
     * there is a single view.
     */
    public void startVideoPlay(){
        if (pagerAdapter != null && pagerAdapter.views != null && pagerAdapter.views.size()>0){
            int index = currentPosition % pagerAdapter.views.size();
            View view = pagerAdapter.views.get(index);
            if (view instanceof BannerTexttureView) {
                BannerTexttureView uKidTexttureView = (BannerTexttureView) view;
                uKidTexttureView.setVideoPlayerListener(new VideoPlayerListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // With one view the pager cannot move, so the same video starts again;
                        // otherwise the next page's selection starts its own video.
                        if (pager != null) {
                            if (pagerAdapter.views.size() > 1) {
                                pager.setCurrentItem(currentPosition + 1,true);
                            }else{
                                startVideoPlay();
                            }
                        }
                    }

                    @Override
                    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Waits five seconds before moving to the next page, or, with a single
                        // view, resetting and restarting the video.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pager != null) {
                                    if (pagerAdapter.views.size() > 1) {
                                        pager.setCurrentItem(currentPosition + 1, true);
                                    } else {
                                        stopAllPlayVideo();
                                        startVideoPlay();
                                    }
                                }
                            }
                        },5000);
                    }

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                    }
                });
                uKidTexttureView.isCanAutoPlay(true);
                uKidTexttureView.start();
            }else if (view instanceof BannerVideoView) {
                // Same listener and start for the other video view type.
                BannerVideoView uKidTexttureView = (BannerVideoView) view;
                uKidTexttureView.setVideoPlayerListener(new VideoPlayerListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (pager != null) {
                            if (pagerAdapter.views.size() > 1) {
                                pager.setCurrentItem(currentPosition + 1,true);
                            }else{
                                startVideoPlay();
                            }
                        }
                    }

                    @Override
                    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pager != null) {
                                    if (pagerAdapter.views.size() > 1) {
                                        pager.setCurrentItem(currentPosition + 1, true);
                                    } else {
                                        stopAllPlayVideo();
                                        startVideoPlay();
                                    }
                                }
                            }
                        },5000);
                    }

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                    }
                });
                uKidTexttureView.isCanAutoPlay(true);
                uKidTexttureView.start();
            }
        }
    }

    /**
     * Replaces ViewPager's private mScroller by reflection with a FixedSpeedScroller, so every
     * page scroll, whether a swipe settling or setCurrentItem, takes time milliseconds. If the
     * pager is null or the field cannot be set, the exception is printed and nothing changes.
     */
    public void setSliderTransformDuration(int time) {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(pager, new FixedSpeedScroller(pager.getContext(), null, time));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any queued move; openPagerSelect queues one again for the current page.
     */
    public void closePagerSelect() {
        handler.removeMessages(WHAT_AUTO_PLAY);
    }

    /**
     * Queues the timed move for the page the pager shows, using the same link type and play time
     * rule as the page listener. Does nothing with no data; with data the pager exists, since
     * setViewUrls built it.
     */
    public void openPagerSelect() {
        int count = mDatas.size();
        if (count > 0) {
            int index = pager.getCurrentItem() % count;
            LogUtils.i("currentPosition2222:" + pager.getCurrentItem() +
                    "-->" + index + "-->" + mDatas.get(index).getPlayTime());
            if (index < mDatas.size()) {
                int linkType = mDatas.get(index).getLinkType();
                int playTime = mDatas.get(index).getPlayTime();

                if ((linkType == 1 || linkType == 4 || linkType == 5) && playTime > 0) {
                    autoPlayDuration = playTime * 1000;
                    handler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPlayDuration);
                }
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    private boolean isScroll = true;

    /**
     * While locked, the layout takes every touch from its children, so neither the pager nor the
     * pages get them directly.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Locked touches are passed only to a BannerTexttureView on the current page;
        // BannerVideoView and image pages get none, and every locked touch is consumed.
        if (!isScroll) {
            if (pagerAdapter != null && pagerAdapter.views != null && pagerAdapter.views.size()>0){
                int index = currentPosition % pagerAdapter.views.size();
                View view = pagerAdapter.views.get(index);
                if (view instanceof BannerTexttureView) {
                    view.onTouchEvent(event);
                }
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Sees every touch before the children do, locked or not; a press cancels the queued move so
     * the banner does not advance under the finger.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPageSelected = false;
                handler.removeMessages(WHAT_AUTO_PLAY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs 100 ms after the release, once the pager has handled it; if that selected a
                // page, onPageSelected is set and nothing more is queued, otherwise the current
                // page's timed move is queued again.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onPageSelected) {
                            return;
                        }
                        int count = mDatas.size();
                        if (count > 0) {
                            int index = pager.getCurrentItem() % count;
                            LogUtils.i("currentPosition2222:" + pager.getCurrentItem() +
                                    "-->" + index + "-->" + mDatas.get(index).getPlayTime());
                            if (index < mDatas.size()) {
                                int linkType = mDatas.get(index).getLinkType();
                                int playTime = mDatas.get(index).getPlayTime();

                                if ((linkType == 1 || linkType == 4 || linkType == 5) && playTime > 0) {
                                    autoPlayDuration = playTime * 1000;
                                    handler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPlayDuration);
                                }
                            }
                        }
                    }
                }, 100);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Clears any queued move first so only one from here is pending, then queues one after
     * autoPlayDuration when auto play is on and the duration is not negative.
     */
    private void startAutoPlay() {
        stopAutoPlay();
        if (isAutoPlay && autoPlayDuration >= 0) {
            handler.sendEmptyMessageDelayed(WHAT_AUTO_PLAY, autoPlayDuration);
        }
    }

    /**
     * Only removes messages while auto play is on; with it off, a queued message stays, but the
     * Handler ignores it.
     */
    public void stopAutoPlay() {
        if (isAutoPlay) {
            handler.removeMessages(WHAT_AUTO_PLAY);
        }
    }

    /**
     * Read by the Handler and setViews at the time they run, so it can be changed at any time.
     */
    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    /**
     * The parameter is a data index, not a page number; an index with no dot leaves every dot
     * unselected.
     */
    private void switchIndicator(int currentPosition) {
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
            ImageView imageView = (ImageView) indicatorContainer.getChildAt(i);
            imageView.setImageDrawable(i == currentPosition ? selectedDrawable : unSelectedDrawable);
        }
    }

    /**
     * Reports a near-endless page count and maps each page number to a view by modulo, reusing the
     * same view objects on every lap.
     */
    private class LoopPagerAdapter extends PagerAdapter {
        private List<View> views;

        LoopPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // A single view gives one page, so one item cannot be swiped; any other size loops.
            if (views != null && views.size() == 1) {
                return 1;
            }
            return Integer.MAX_VALUE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // A view can have only one parent, so if the pager still holds this view from another
            // page number it is taken out and added again. With an empty list, null is returned.
            if (views.size() > 0) {
                View view = views.get(position % views.size());
                if (container.equals(view.getParent())) {
                    container.removeView(view);
                }
                container.addView(view);
                return view;
            }
            return null;
        }

        /**
         * Pages are not removed here; views stay in the pager until instantiateItem moves them.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view, as instantiateItem returns.
            return view == object;
        }

        /**
         * Marks every page as changed, so notifyDataSetChanged makes the pager drop and rebuild
         * all pages it holds.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * 重新附加到窗口时重置首次布局标记并刷新当前页，
     * 仅在 Activity 结束时才执行解除附加的处理
     */
    private class HnBannerViewPager extends ViewPager {

        public HnBannerViewPager(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            // super runs first because ViewPager's own attach handling sets mFirstLayout, which is
            // then cleared below.
            super.onAttachedToWindow();
            try {
                // Reflects on ViewPager's private mFirstLayout. Clearing it makes the
                // setCurrentItem below populate and place the page at once instead of waiting for
                // the first layout pass. It stays set without an adapter, so a first setAdapter
                // does not populate page 0 far from the start page. If the field lookup fails,
                // the exception is printed and the refresh is skipped.
                Field mFirstLayout = ViewPager.class.getDeclaredField("mFirstLayout");
                mFirstLayout.setAccessible(true);
                if (getAdapter() != null) {
                    mFirstLayout.set(this, false);
                    getAdapter().notifyDataSetChanged();
                    setCurrentItem(getCurrentItem());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // The context must be an Activity, as the cast requires. While it is not finishing,
            // ViewPager's own detach handling is skipped, so its state is kept for the next
            // attach.
            if (((Activity) getContext()).isFinishing()) {
                super.onDetachedFromWindow();
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Passes touches straight through; the lock is applied in the two methods below.
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // While locked, the pager does not take touches from its pages.
            if (isScroll) {
                return super.onInterceptTouchEvent(ev);
            } else {
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While locked, each touch is consumed without paging; the outer layout also
            // intercepts while locked, so touches normally stop there.
            if (isScroll) {
                return super.onTouchEvent(event);
            } else {
                return true;
            }
        }
    }

    /**
     * 控制轮播切换速度
     */
    public class FixedSpeedScroller extends Scroller {

        /**
         * Used for every scroll in place of the duration ViewPager asks for; 1000 ms unless the
         * three-argument constructor sets it.
         */
        private int mDuration = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * setViews passes a null interpolator, which gives Scroller its default interpolation.
         */
        public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
            this(context, interpolator);
            this.mDuration = duration;
        }

        /**
         * Both overloads drop the requested duration, so swipe settles and programmatic moves take
         * the same fixed time.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Carries currentPosition through a Parcel; the Parcel constructor reads in the order
     * writeToParcel writes, after the superclass state.
     */
    private static class SavedState extends BaseSavedState {
        int currentPosition;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentPosition);
        }
    }


    /**
     * Has no effect before setViews builds the dot row, and each later setViews builds a new,
     * visible row.
     */
    public void showOrHideIndicator(Boolean isShow) {
        if (indicatorContainer != null) {
            if (isShow) {
                indicatorContainer.setVisibility(VISIBLE);
            } else {
                indicatorContainer.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns the data index of the page last selected; needs a non-zero itemCount, so call it
     * after a non-empty setViewUrls.
     */
    public int getCurrentPosition(){
        return currentPosition % itemCount;
    }

    /**
     * Returns the view object of the current page by the adapter's modulo rule; needs the adapter
     * from setViews.
     */
    public View getCurrentBannnerView(){
        return pagerAdapter.views.get(currentPosition % pagerAdapter.views.size());
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener onBannerItemClickListener) {
        this.onBannerItemClickListener = onBannerItemClickListener;
    }

    /**
     * Locks or unlocks swiping: while locked, the Handler stops moving pages, this layout swallows
     * touches, and an HnBannerViewPager neither intercepts nor pages.
     */
    public void setisScroll(Boolean isScroll){
        this.isScroll = isScroll;
    }


    /**
     * Both positions are data indexes from setViewUrls, and view is the image or video page that
     * fired.
     */
    public interface OnBannerItemClickListener {
        void onItemClick(int position, View view);
        void onBackClick(int position, View view);
    }
}
