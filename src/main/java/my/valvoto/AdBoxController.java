/*
 * Cycles an ad container through a configured sequence of steps with a display time for each: a
 * banner when the type code mod 100 is 2, a native ad when it is 20, a bundled image when it is
 * exactly 9, and any other code simply advances after half a second. getInstanceFull returns one
 * of two shared controllers, a normal one and a compact one, binds it to the activity and
 * container, and either fetches the remote step config or applies the saved one. runStep then
 * dispatches on activeTypes[stepIndex]; ad callbacks call onStepDone to move to the next step
 * after a failure, or scheduleRefresh to jump back to step 0 once the step's delay has passed.
 * Native ads are buffered in a static queue that both controllers draw from. Static helpers also
 * load and show a single interstitial and draw placeholder background bitmaps.
 */
package my.valvoto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.unity3d.ads.UnityAds;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 광고 박스 관리<p>
 * 설정된 단계(배너, 네이티브, 이미지 등)를 차례로 돌며 컨테이너에 광고를 표시해요.<p>
 * 일반 배너용 {@link #bannerInstance}와 작은 배너용 {@link #compactBannerInstance} 두 인스턴스를 공유해요.
 */
public class AdBoxController {

    //인스턴스 관련 전역변수 모음
    static AdBoxController bannerInstance, compactBannerInstance;
    /**
     * The one loaded interstitial. The load callback sets it, and it is cleared on load failure,
     * after it is shown, or by releaseAll.
     */
    static InterstitialAd interstitialAd;
    /**
     * Display density, set once from the first activity by applyLayoutParams or initScreenSize and
     * used to convert between px and dp. It stays 0 until one of them runs.
     */
    static float density;
    /**
     * Step type codes. runStep treats 2 as banner and 20 as native; 0 and 10 fall through to the
     * branch that advances after 500 ms.
     */
    private static final int[] defaultTypes = {2, 20, 0, 10};
    /**
     * Per-step times in ms, matched by index with the type array. Each is how long that step may
     * stay before scheduleRefresh returns to step 0, and for native steps it is also the maximum
     * display age of ads loaded during that step.
     */
    private static final int[] defaultDelays = {1000*30, 1000*30, 30*1000, 500};
    /**
     * Shared by both controllers. getInstanceFull puts the defaults back on every call, and
     * parseConfig replaces both arrays together, so they always have the same length, which
     * runStep relies on when it indexes both with stepIndex.
     */
    private static int[] activeTypes = defaultTypes, activeDelays = defaultDelays;
    /**
     * Set before or after MobileAds.initialize, so the SDK is initialized at most once per process
     * by any of the load paths.
     */
    private static boolean adsInitialized;
    private static boolean unityInitialized;
    /**
     * True while a background config fetch runs. getInstanceFull then applies the saved config
     * string instead of starting a second fetch.
     */
    private static boolean configLoading;

    private static Application interstitialApplication; // 마지막으로 전면 광고를 불러온 액티비티의 application
    /**
     * Uptime of the last interstitial request, measured when the request starts rather than when
     * the ad arrives. loadInterstitial compares it with a 450 s limit.
     */
    private static long interstitialLoadTime;

    /**
     * Static, so ads loaded by one controller can be shown by the other. The list is synchronized,
     * and the explicit synchronized blocks that use it also cover iteration and multi-step
     * removals.
     */
    private static List<CachedNativeAd> pendingNativeAds = Collections.synchronizedList(new ArrayList<CachedNativeAd>());

    private ViewGroup container;

    //시각용 자식

    private NativeAdView nativeAdView;
    private AdView adView;
    /**
     * fallbackImage is built by loadFallbackImage and stays null if decoding failed. iconView
     * belongs to the inflated native layout.
     */
    private ImageView fallbackImage, iconView;
    private MediaView mediaView;
    private ViewGroup buttonGroup;
    private TextView headlineView, bodyView, callToActionView;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that called
     * getInstanceFull. Every delayed step, refresh, retry and callback is posted here, and destroy
     * clears them all.
     */
    private Handler handler;
    /**
     * When positive, getBoxWidth returns it as is, and native views on large screens are scaled
     * down to fit the display width.
     */
    private int customWidth;
    /**
     * bannerLoaded follows the banner listener. useAltSlot selects the alternate ad units,
     * self-retrying loads and no config or background. fallbackImageTried limits image decoding to
     * one attempt until destroy.
     */
    private boolean bannerLoaded, useAltSlot, fallbackImageTried;
    /**
     * Uptime of the last banner request. runStep reloads a banner once this is more than 45 s old.
     */
    private long lastLoadTime;
    /**
     * Box height in dp as chosen by getInstanceFull. It is always positive after that call, so
     * getBoxHeight uses it for non-compact boxes.
     */
    private int requestedHeight;
    //현재 진행 단계
    private int stepIndex;

    Runnable pendingCallback; // runStep이 끝나거나 설정을 받은 뒤 한 번 호출됨
    /**
     * The one pending refresh. Each scheduleRefresh stops and removes the previous one before it
     * arms a new one.
     */
    private StoppableTask refreshTimer;
    /**
     * The stop flag makes a refresh do nothing even if it has already been taken off the queue
     * when it is cancelled.
     */
    interface StoppableTask extends Runnable {
        void stop();
    }

    /**
     * Built on the first native step and kept, so later steps only call loadAds on it. destroy
     * drops it so the next native step builds a new one.
     */
    private AdLoader nativeLoader;
    /**
     * One request object reused for every banner and native load by this controller.
     */
    private AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * The native ad on screen. This controller destroys it when it is replaced or in destroy.
     */
    private CachedNativeAd currentNativeAd;

    int cachedHeight;

    /**
     * Parsed from the hex first field of the config. Bit 0x10 selects an adaptive banner and 0x20
     * or 0x40 a full-width auto-height banner. The default 0x10 applies until a config sets it.
     */
    private int adSizeFlags = 0x10;

    /**
     * isCompact is set only for the compact controller. finishOnClick makes a banner or image
     * click finish the MainActivity that shows the box.
     */
    private boolean isCompact, finishOnClick;
    private Activity activity;
    private Application ownerApplication; // 인스턴스를 만든 application, 바뀌면 인스턴스를 새로 만듦

    /**
     * Only getInstanceFull creates controllers, and Handler() needs the calling thread to have a
     * looper.
     */
    private AdBoxController() {
        handler = new Handler();
    }

    private void inflateNativeAdView() {
        // Inflated without a parent, so setViewLayout later gives it layout params that match the
        // container type.
        nativeAdView = (NativeAdView)((LayoutInflater)activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nativead, null);
        nativeAdView.setAdChoicesView(nativeAdView.findViewById(R.id.adchoice));
        headlineView = nativeAdView.findViewById(R.id.headline);
        iconView = nativeAdView.findViewById(R.id.icon);
        bodyView = nativeAdView.findViewById(R.id.body);
        buttonGroup = nativeAdView.findViewById(R.id.btngrp);
        // The call-to-action button and the media view are looked up inside the button group, so
        // the layout must nest both there.
        callToActionView = buttonGroup.findViewById(R.id.btn);
        mediaView = buttonGroup.findViewById(R.id.media);
    }

    /**
     * 배너 광고를 컨테이너 크기에 맞춰 배치
     */
    private void layoutBannerAd() {
        // The container is sized to the box width and to requestedHeight converted to px before
        // the banner is measured against it.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = getBoxWidth();
        params.height = ValvoToUtils.dpToPx(activity, requestedHeight);
        container.setLayoutParams(params);
        detachFromParent(adView);
        setViewLayout(adView, false, 0);
        // Scale is reset first, so factors from an earlier layout do not stack.
        adView.setScaleX(1);
        adView.setScaleY(1);
        AdSize adSize = adView.getAdSize();
        if (adSize != null) {
            int h = parseAdSizeHeight(adSize);
            // A 50-high banner grows by the smaller of box height / 50 dp and box width / 320 dp,
            // and only when that is above 1. For example, a 360 x 100 dp box gives ratios 2 and
            // 1.125, so the scale is 1.125.
            if (h == 50) {
                float heightRatio = getBoxHeight() * 1f / ValvoToUtils.dpToPx(activity, 50f);
                float widthRatio = getBoxWidth() * 1f / ValvoToUtils.dpToPx(activity, 320f);
                float r = Math.min(heightRatio, widthRatio);
                if (r > 1) {
                    adView.setScaleX(r);
                    adView.setScaleY(r);
                }
            }
            else if (h > 50) {
                float r = getBoxHeight() * 1f / (h * density);
                if (r < 1) {
                    adView.setScaleX(r);
                    adView.setScaleY(r);
                    setViewLayout(adView, true, (int)(h * density));
                }
            }
        }
        // The banner is kept when it is already the first child; otherwise the container is
        // cleared so it holds only this view.
        if (container.getChildCount() == 0) {
            container.addView(adView);
        } else if (container.getChildAt(0) != adView) {
            container.removeAllViews();
            container.addView(adView);
        }
        container.requestLayout();
        adView.resume();
    }

    private void showFallbackImage() {
        // A view can have only one parent, so it is detached before being added again. The image
        // fills the width, and getBoxHeight gives its height.
        detachFromParent(fallbackImage);
        setViewLayout(fallbackImage, true, 0);
        container.removeAllViews();
        container.addView(fallbackImage);
        container.requestLayout();
    }

    /**
     * 받아놓은 네이티브 광고 중에서 현재 보여줄 걸 골라 표시
     */
    private void showNextNativeAd() {
        // A new ad is taken only when none is shown or the shown one has outlived its step delay.
        // If the queue head repeats the current headline and body and another ad is waiting, the
        // head is destroyed and skipped. The old ad is destroyed, and resetLoadTime starts the new
        // one's display time now.
        if (currentNativeAd == null || currentNativeAd.isExpired()) {
            synchronized (pendingNativeAds) {
                if (pendingNativeAds.size() > 0) {
                    CachedNativeAd next = pendingNativeAds.remove(0);
                    if (currentNativeAd != null) {
                        if (pendingNativeAds.size() > 0 && next.getKey().equals(currentNativeAd.getKey())) {
                            next.ad.destroy();
                            next = pendingNativeAds.remove(0);
                        }
                        currentNativeAd.ad.destroy();
                    }
                    currentNativeAd = next;
                    currentNativeAd.resetLoadTime();
                }
            }
        }
        // With nothing shown and an empty queue, the container keeps whatever it holds.
        if (currentNativeAd == null) {
            return;
        }

        NativeAd.Image icon = currentNativeAd.ad.getIcon();
        String advertiser = currentNativeAd.ad.getAdvertiser();
        String body = currentNativeAd.ad.getBody();
        // A short box is the compact one or one no taller than the default box height. Short boxes
        // hide the button group and media, and use one-line text.
        boolean isShort = isCompact || getBoxHeight() <= activity.getResources()
                .getDimensionPixelSize(R.dimen.maru_adbox_height);
        boolean wideMediaShown = false;
        MediaContent media = currentNativeAd.ad.getMediaContent();
        // Media is shown when there is video or a main image. Video is muted and started before
        // being attached.
        if (media != null && !isShort) {
            boolean hasMedia = media.hasVideoContent() || media.getMainImage() != null;
            if (hasMedia) {
                VideoController controller = media.getVideoController();
                if (controller != null) {
                    controller.mute(true);
                    controller.play();
                }
                mediaView.setMediaContent(media);
                buttonGroup.setVisibility(View.VISIBLE);
                mediaView.setVisibility(View.VISIBLE);
                callToActionView.setVisibility(View.GONE);
                nativeAdView.setMediaView(mediaView);
                wideMediaShown = true;
                // The media fills the box height less 1 px at each side, and its width follows the
                // aspect ratio. For example, a 300 px box and ratio 1.91 give 298 x 569 px.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mediaView.getLayoutParams();
                params.rightMargin = 1;
                params.height = getBoxHeight() - params.rightMargin * 2;
                float aspectRatio = media.getAspectRatio();
                params.width = (int)(params.height * aspectRatio);
                // 세로로 긴 미디어면 아이콘도 함께 보여줌
                if (aspectRatio <= 1) wideMediaShown = false;
                mediaView.setLayoutParams(params);
            }
            else {
                // Without media, the button group shows the call-to-action text, split over two
                // lines by splitCallToAction when it is short.
                mediaView.setVisibility(View.GONE);
                String callToAction = currentNativeAd.ad.getCallToAction();
                if (callToAction != null && callToAction.length() > 0) {
                    nativeAdView.setCallToActionView(callToActionView);
                    callToActionView.setText(splitCallToAction(callToAction));
                    buttonGroup.setVisibility(View.VISIBLE);
                    callToActionView.setVisibility(View.VISIBLE);
                }
                else {
                    callToActionView.setVisibility(View.GONE);
                }
            }
        } else {
            buttonGroup.setVisibility(View.GONE);
        }
        if (icon == null) {
            iconView.setVisibility(View.GONE);
        }
        headlineView.setText(currentNativeAd.ad.getHeadline());
        nativeAdView.setHeadlineView(headlineView);
        headlineView.setVisibility(View.VISIBLE);
        // A non-blank body is shown. Otherwise the body view is registered as the advertiser view
        // and shows the advertiser, or a localized string followed by " >>" when the advertiser is
        // blank.
        if (body != null && body.trim().length() > 0) {
            nativeAdView.setBodyView(bodyView);
            bodyView.setText(body);
            bodyView.setVisibility(View.VISIBLE);
            if (isShort) {
                bodyView.setMaxLines(1);
                bodyView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                bodyView.setMaxLines(2);
            }
        } else {
            if (advertiser == null || advertiser.trim().length() <= 0) {
                advertiser = activity.getString(R.string.preview_detail) + " >>";
            }
            nativeAdView.setAdvertiserView(bodyView);
            bodyView.setText(advertiser);
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setMaxLines(1);
        }
        // The icon is hidden when missing or when wide media (aspect ratio above 1) fills a tall
        // box. Otherwise it is 90% of the box height with 10% left padding; for example, a 100 px
        // box gives a 90 x 90 icon with 10 px padding.
        if (icon == null || wideMediaShown && !isShort) {
            iconView.setVisibility(View.GONE);
        } else {
            int h = getBoxHeight();
            iconView.setPadding(h/10, 0, 0, 0);
            iconView.setImageDrawable(icon.getDrawable());
            iconView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = iconView.getLayoutParams();
            params.width = params.height = h * 9/10;
            iconView.setLayoutParams(params);
            nativeAdView.setIconView(iconView);
        }
        // Registering the ad after all asset views are set lets the view report impressions and
        // clicks for them.
        nativeAdView.setNativeAd(currentNativeAd.ad);
        detachFromParent(nativeAdView);
        // The native view fills the container width except in the alternate slot, where it takes
        // the box width.
        setViewLayout(nativeAdView, !useAltSlot, 0);
        // On large screens a custom width wider than the display is scaled down; for example, 1600
        // px on a 1200 px display scales by 0.75.
        if (MainActivity.screenSize >= 10) {
            int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
            if (customWidth > displayWidth) {
                float r = 1f * displayWidth / customWidth;
                nativeAdView.setScaleX(r);
                nativeAdView.setScaleY(r);
            }
        }
        if (container.getChildCount() == 0) {
            container.addView(nativeAdView);
        } else if (container.getChildAt(0) != nativeAdView) {
            container.removeAllViews();
            container.addView(nativeAdView);
        } else {
            container.requestLayout();
        }
        // Forced, so every time an ad is shown the timer is re-armed with the delay of the current
        // step.
        scheduleRefresh(20, true);
    }

    private void detachFromParent(View view) {
        // addView throws for a view that still has a parent, so callers detach before re-adding.
        ViewGroup parent = (ViewGroup)view.getParent();
        if (parent != null) parent.removeView(view);
    }

    /**
     * Destroys both shared controllers and drops the interstitial. The next getInstanceFull builds
     * new ones, and the static native queue is left as is.
     */
    public static final void releaseAll() {
        if (bannerInstance != null) {
            bannerInstance.destroy();
            bannerInstance = null;
        }
        if (compactBannerInstance != null) {
            compactBannerInstance.destroy();
            compactBannerInstance = null;
        }
        interstitialAd = null;
    }

    /**
     * 광고 박스 높이(px)
     */
    private int getBoxHeight() {
        // Compact boxes are 100 dp on large screens and the default dimension otherwise. Any other
        // box uses requestedHeight in dp when it is positive, and the default dimension only when
        // it is not.
        if (isCompact) {
            if (MainActivity.screenSize >= 10) return ValvoToUtils.dpToPx(activity, 100f);
            else return activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
        }
        if (requestedHeight > 0) {
            return ValvoToUtils.dpToPx(activity, requestedHeight);
        }
        if (container != null) {
            int h = container.getHeight();
            if (h > 0) cachedHeight = h;
        }
        return cachedHeight = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
    }

    private int getBoxWidth() {
        // Order of sources: custom width, then compact widths (640 dp on large screens, else 360
        // dp), then the container's layout width when it is a real size rather than MATCH_PARENT
        // or WRAP_CONTENT, then the decor view width, and last the display width.
        if (customWidth > 0) return customWidth;
        int width;
        if (isCompact) {
            if (MainActivity.screenSize >= 10) return ValvoToUtils.dpToPx(activity, 320f) * 2;
            else return ValvoToUtils.dpToPx(activity, 360f);
        } else if (container != null && (width = container.getLayoutParams().width) > 0) {
            return width;
        } else if ((width = activity.getWindow().getDecorView().getWidth()) > 0) {
            return width;
        } else {
            return activity.getWindowManager().getDefaultDisplay().getWidth();
        }

    }

    private AdSize getAdaptiveSize() {
        // The adaptive size takes the width in dp, so density must already be set, which
        // initScreenSize makes sure of.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int)(getBoxWidth() / density));
    }

    /**
     * 주어진 컨테이너의 크기를 화면 방향에 맞게 정하고 높이를 반환<p>
     * 세로 방향이면 화면 너비에 90dp, 가로 방향이면 MATCH_PARENT에 기본 광고 박스 높이
     * @param imageContainer 크기를 조정할 컨테이너, null이면 높이만 계산
     * @return 컨테이너에 설정된 높이(px)
     */
    public static final int applyLayoutParams(ViewGroup imageContainer, Activity activity) {
        // Can run before initScreenSize, so density is filled here too.
        if (density == 0) density = activity.getResources().getDisplayMetrics().density;
        int width, height;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
        } else {
            // In portrait the box spans the display width and is 90 dp high; for example, density
            // 2.75 gives round(247.5) = 248 px. In landscape it matches its parent with the
            // default box height.
            width = activity.getWindowManager().getDefaultDisplay().getWidth();
            height = Math.round(density * 90);
        }
        // With a null container only the height is computed, and nothing is changed.
        if (imageContainer != null) {
            ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
            params.width = width;
            params.height = height;
            imageContainer.setLayoutParams(params);
            return params.height;
        }
        return height;
    }

    /**
     * 광고 사이즈 문자열 중 'x'와 '_' 사이의 높이만 숫자로 추출
     */
    private int parseAdSizeHeight(AdSize adSize) {
        // The height is the number between the first 'x' and the first '_' after it. For example,
        // 320x50_as gives 50; a string with no such pair, or with non-digits between them, gives
        // 0.
        if (adSize == null) return 0;
        String s = adSize.toString();
        int xPos = s.indexOf('x');
        int underscorePos = s.indexOf('_');
        if (xPos > 0 && underscorePos > xPos) try {
            return Integer.parseInt(s.substring(xPos+1, underscorePos));
        } catch (Exception exception) {}
        return 0;
    }

    /**
     * Same as getInstanceFull with the alternate UI off.
     */
    public static final AdBoxController getInstance(Activity activity, ViewGroup container,
                                                    int initFixedHeight, boolean finishOnClick) {
        return getInstanceFull(activity, container, initFixedHeight, finishOnClick, false);
    }

    /**
     * 광고 컨트롤러를 가져옴<p>
     * @param container 광고를 표시할 컨테이너
     * @param fixedHeightDp 광고 박스 높이(dp), 50 미만이면 작은 배너용 인스턴스를 씀
     * @return 준비된 인스턴스
     */
    public static final AdBoxController getInstanceFull(Activity activity, ViewGroup container,
                                                    int fixedHeightDp, boolean finishOnClick, boolean altUI) {
        // Large screens always use 90 dp, and the compact controller only when under 50 was asked.
        // On other screens 50 or more without the alternate UI is normal; heights from 50 to 99
        // are replaced by what applyLayoutParams sets on the container, such as 90 dp in portrait.
        // Everything else becomes a 50 dp compact box.
        boolean isCompact;
        if (MainActivity.screenSize >= 10) {
            isCompact = fixedHeightDp < 50;
            fixedHeightDp = 90;
        }
        else if (fixedHeightDp >= 50 && !altUI) {
            if (fixedHeightDp < 100) fixedHeightDp = (int)(applyLayoutParams(container, activity) / density);
            isCompact = false;
        }
        else {
            fixedHeightDp = 50;
            isCompact = true;
        }
        AdBoxController instance;
        // A controller made under another Application is destroyed and replaced, so no views or
        // ads tied to an old application are reused.
        if (isCompact) {
            if (compactBannerInstance == null) {
                compactBannerInstance = new AdBoxController();
                compactBannerInstance.reset();
            }
            else if (compactBannerInstance.ownerApplication != activity.getApplication()) {
                compactBannerInstance.destroy();
                compactBannerInstance = new AdBoxController();
                compactBannerInstance.reset();
            }
            instance = compactBannerInstance;
            instance.isCompact = true;
        } else {
            if (bannerInstance == null) {
                bannerInstance = new AdBoxController();
                bannerInstance.reset();
            } else if (bannerInstance.ownerApplication != activity.getApplication()) {
                bannerInstance.destroy();
                bannerInstance = new AdBoxController();
                bannerInstance.reset();
            }
            instance = bannerInstance;
        }
        // Fields are rebound on every call, because the shared controller may move between
        // activities and containers.
        instance.container = container;
        instance.activity = activity;
        instance.ownerApplication = activity.getApplication();
        instance.requestedHeight = fixedHeightDp;
        instance.finishOnClick = finishOnClick;
        // The step config goes back to the defaults here, then the fetch or the saved string may
        // replace it. If neither succeeds, the defaults stay.
        activeTypes = defaultTypes;
        activeDelays = defaultDelays;
        // The alternate slot never uses the remote config. While a fetch is under way, the saved
        // string after the '/' is applied, and any parse error is ignored.
        if (!instance.useAltSlot) {
            if (!configLoading) {
                instance.fetchRemoteConfig(activity);
            } else if (MainActivity.latestAd != null) try {
                instance.applyConfigString(MainActivity.latestAd.split("/")[1]);
            } catch (Exception ignored) {}
        }
        // Runs last, so the background placeholder uses the newly bound container and sizes.
        instance.initScreenSize(activity);
        return instance;
    }

    /**
     * 현재 단계의 표시 시간이 지나면 처음 단계부터 다시 돌도록 타이머를 건다.
     * @param typeAtStep force가 아니면 현재 단계의 타입이 이것일 때만 건다
     * @param force 단계와 관계없이 건다
     */
    private void scheduleRefresh(int typeAtStep, boolean force) {
        // At most one refresh is pending, so the earlier one is stopped and removed before a new
        // one is armed.
        if (refreshTimer != null) {
            refreshTimer.stop();
            handler.removeCallbacks(refreshTimer);
            refreshTimer = null;
        }
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            // The index is clamped, because a config change may have shortened the step arrays.
            if (stepIndex < 0 || stepIndex >= activeTypes.length) {
                stepIndex = 0;
            }
            // Unless forced, nothing is armed on step 0, on a step of the same type as step 0, or
            // on a step whose type is not the caller's. With the defaults {2,20,0,10}, a banner
            // loaded on step 0 arms nothing, so the banner stays until its step advances.
            if (!force) {
                if (stepIndex == 0) return;
                if (stepIndex < activeTypes.length && activeTypes[stepIndex] == activeTypes[0]) return;
                if (activeTypes[stepIndex] != typeAtStep) return;
            }
            // The step is captured so the delay matches the step that armed the timer. When it
            // fires, the cycle restarts at step 0.
            final int armedStep = stepIndex;
            refreshTimer = new StoppableTask() {
                private boolean stopped;
                public void run() {
                    if (stopped) return;
                    stepIndex = 0;
                    runStep();
                }
                public void stop() {
                    stopped = true;
                }
            };
            handler.postDelayed(refreshTimer, activeDelays[armedStep]);
        }
    }

    /**
     * 현재 단계가 주어진 타입이면 다음 단계로 넘어감
     */
    private void onStepDone(int type) {
        // A late callback from an earlier step, such as a banner failure after the cycle moved on,
        // is ignored by the type check.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (stepIndex < 0 || stepIndex >= activeTypes.length) {
            stepIndex = 0;
        }
        if (activeTypes[stepIndex] != type) return;
        ++stepIndex;
        runStep();
    }

    private void initScreenSize(Activity context) {
        // Tablets and compact boxes never call applyLayoutParams, which otherwise reads density.
        if (density == 0) density = context.getResources().getDisplayMetrics().density;
        if (MainActivity.screenSize == 0) {
            // Computed once as the larger of the resource integer and the display diagonal in
            // inches. Values of 10 or more select the large-screen sizes used throughout.
            MainActivity.screenSize = Math.max(context.getResources().getInteger(R.integer.sSize),
                    ValvoToUtils.getScreenDiagonalInches(context.getWindowManager().getDefaultDisplay()));
        }
        applyBackground();
    }

    private void loadBannerAd() {
        if (!adsInitialized) {
            MobileAds.initialize(activity);
            adsInitialized = true;
        }
        // A new AdView is made each time. runStep calls this only when none exists.
        adView = new AdView(activity);
        // Size is chosen by priority: compact banner, then an adaptive size for flag 0x10, then
        // full-width auto height for 0x20 or 0x40 or a box of 90 dp or more, then a leaderboard on
        // large screens, then a large banner for exactly 100 dp, and a standard banner otherwise.
        if (isCompact) {
            adView.setAdSize(AdSize.BANNER);
        } else if ((adSizeFlags & 0x10) != 0) {
            adView.setAdSize(getAdaptiveSize());
        } else if ((adSizeFlags & 0x20) != 0 || (adSizeFlags & 0x40) != 0) {
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
        } else if (requestedHeight >= 90) {
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
        } else if (MainActivity.screenSize >= 10) {
            adView.setAdSize(AdSize.LEADERBOARD);
        } else {
            if (useAltSlot) {
                adView.setAdSize(AdSize.BANNER);
            } else if (requestedHeight == 100) {
                adView.setAdSize(AdSize.LARGE_BANNER);
            } else {
                adView.setAdSize(AdSize.BANNER);
            }
        }
        if (useAltSlot) {
            adView.setAdUnitId("ALT_BANNER_AD_UNIT_ID");
        } else {
            adView.setAdUnitId("BANNER_AD_UNIT_ID");
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // bannerLoaded false means no banner is loaded. The alt slot retries alone, and
                // otherwise the step advances.
                bannerLoaded = false;
                // The alternate slot retries with a delay based on runCount / 10: 10 s for counts
                // 0 to 9, 20 s for 50 to 59, and 500 ms otherwise; for example, a count of 17
                // retries after 500 ms.
                if (useAltSlot) {
                    int delay = 500;
                    int level = MainActivity.runCount/10;
                    if (level == 5) delay = 20000;
                    else if (level == 0) delay = 10000;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The retry is skipped after destroy nulls the view, or while no
                            // activity is visible.
                            if (adView != null && MainActivity.hasVisibleActivity()) {
                                adView.loadAd(adRequest);
                            }
                        }
                    }, delay);
                } else {
                    // Moves on to the next step, but only when the current step's type is exactly
                    // 2.
                    onStepDone(2);
                }
            }
            @Override
            public void onAdLoaded() {
                // A loaded banner sets bannerLoaded true. This is what runStep checks before re-layout
                // and the 45 s reload limit.
                bannerLoaded = true;
                if (container != null) {
                    layoutBannerAd();
                }
                // The alternate slot refreshes on its own roughly ten-minute timer; the normal
                // slot hands timing to the step cycle.
                if (useAltSlot) {
                    scheduleBannerReload();
                } else {
                    scheduleRefresh(2, false);
                }
            }
            @Override
            public void onAdClicked() {
                // Clearing MainActivity.instance before finishing stops other code from reaching
                // the activity that is closing.
                if (finishOnClick && activity instanceof MainActivity) {
                    MainActivity.instance = null;
                    activity.finish();
                }
            }
        });
        // lastLoadTime marks the request, not its success, so the 45 s check in runStep counts
        // from here.
        adView.loadAd(adRequest);
        lastLoadTime = SystemClock.uptimeMillis();
    }

    private void loadNativeAd() {
        if (!adsInitialized) {
            adsInitialized = true;
            MobileAds.initialize(activity);
        }
        // The compact box requests from its own native ad unit.
        String adKey = isCompact ?
                "COMPACT_NATIVE_AD_UNIT_ID" :
                "NATIVE_AD_UNIT_ID";
        AdLoader.Builder builder = new AdLoader.Builder(activity, adKey);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // The first ad is shown at once if a container is bound. Later ads are queued and
                // shown only when the current one has expired. Each ad takes the delay of the step
                // active when it arrived as its maximum age.
                if (currentNativeAd == null) {
                    currentNativeAd = new CachedNativeAd(ad, activeDelays[stepIndex]);
                    if (container != null) {
                        if (nativeAdView == null) inflateNativeAdView();
                        showNextNativeAd();
                    }
                }
                else {
                    pendingNativeAds.add(new CachedNativeAd(ad, activeDelays[stepIndex]));
                    if (currentNativeAd.isExpired() && container != null) {
                        if (nativeAdView == null) inflateNativeAdView();
                        showNextNativeAd();
                    }
                }
            }
        });
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // The alternate slot retries on the same runCount schedule as the banner. Other
                // slots advance only when the current step's type is exactly 20.
                if (useAltSlot) {
                    int delay = 500;
                    int level = MainActivity.runCount/10;
                    if (level == 5) delay = 20000;
                    else if (level == 0) delay = 10000;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Retries only when no fresh ad is still queued. noFreshNativeAds is
                            // true for an empty queue.
                            if (nativeLoader != null && MainActivity.hasVisibleActivity() && noFreshNativeAds()) {
                                nativeLoader.loadAds(adRequest, 5);
                            }
                        }
                    }, delay);
                } else {
                    onStepDone(20);
                }
            }
        });
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .build());
        nativeLoader = builder.build();
        // Asks for up to 5 ads in one request; each one that arrives goes through the loaded
        // listener above.
        nativeLoader.loadAds(adRequest, 5);
    }

    private void loadFallbackImage() {
        InputStream bitmapStream = null;
        try {
            fallbackImage = new ImageView(activity);
            // A click opens the fixed store URI with ACTION_VIEW, without keeping it in the back
            // stack, and finishes MainActivity when finishOnClick is set.
            fallbackImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=example.promo"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                    if (finishOnClick && activity instanceof MainActivity) {
                        activity.finish();
                    }
                }
            });
            final BitmapFactory.Options options = new BitmapFactory.Options();
            bitmapStream = activity.getResources().openRawResource(R.drawable.myad);
            // Two passes: bounds first, then a sampled decode. An image 600 high in a 150 high
            // container gives inSampleSize 4. Without a container, or one not laid out yet, the
            // image is decoded at full size.
            if (container != null && container.getHeight() > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bitmapStream, null, options);
                // The first pass has consumed the stream, so it is rewound when mark is supported
                // and reopened otherwise.
                if (!bitmapStream.markSupported()) {
                    bitmapStream.close();
                    bitmapStream = activity.getResources().openRawResource(R.drawable.myad);
                }
                else {
                    bitmapStream.reset();
                }
                options.inSampleSize = Math.max(1, options.outHeight / container.getHeight());
            }
            options.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of 4, and the image needs no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            fallbackImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            fallbackImage.setBackgroundResource(R.drawable.selector_myad);
            fallbackImage.setImageBitmap(BitmapFactory.decodeStream(bitmapStream, null, options));
        } catch (Throwable parseError) {
            fallbackImage = null;
        } finally {
            // Runs on every path, so the stream opened last is always closed.
            try { if (bitmapStream != null) bitmapStream.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Idempotent through the flags. It also starts UnityAds with the application context, so no
     * activity is held.
     */
    static void initAds(Context context) {
        if (!adsInitialized) {
            adsInitialized = true;
            MobileAds.initialize(context);
        }
        if (!unityInitialized) {
            unityInitialized = true;
            UnityAds.initialize(context.getApplicationContext(), "UNITY_GAME_ID");
        }
    }

    /**
     * 오래된 대기 광고를 버리고, 남은 대기 광고가 없으면 true
     */
    private boolean noFreshNativeAds() {
        // Drops queued ads more than 3,000,000 ms (50 minutes) old and returns true only when none
        // remain. Ads past their step delay but younger than that still count as fresh.
        synchronized (pendingNativeAds) {
            if (pendingNativeAds.size() > 0) {
                Iterator<CachedNativeAd> iter = pendingNativeAds.iterator();
                while (iter.hasNext()) {
                    if (iter.next().isOld()) {
                        iter.remove();
                    }
                }
                return pendingNativeAds.size() == 0;
            }
            return true;
        }
    }

    private void reloadBanner() {
        // Reloads only while the view exists and some activity is visible. Otherwise this cycle is
        // skipped, and no new reload is scheduled from here.
        if (adView != null && MainActivity.hasVisibleActivity()) {
            adView.loadAd(adRequest);
        }
    }

    private void applyBackground() {
        // The alternate slot leaves its container background as is.
        if (useAltSlot) return;
        // When the brightest channel of the hour's background color is above 159 (255*5/8 in
        // integer math), the dark placeholder is used.
        boolean isDarkTheme = IconUtils.maxChannel(MainActivity.computeBackgroundColor(MainActivity.currentHour())) > 255*5/8;
        try {
            Bitmap image = createPlaceholderBitmap(activity, getBoxWidth(), getBoxHeight(), isDarkTheme);
            // Throwing sends a null bitmap or a missing container to the plain-color fallback
            // below.
            if (image == null || container == null) {
                throw new Throwable();
            }
            container.setBackgroundDrawable(new BitmapDrawable(image));
        } catch (Throwable e) {
            if (container != null) container.setBackgroundDrawable(new ColorDrawable(isDarkTheme ? 0xff101010 : 0xffcfcfcf));
        }
    }

    /**
     * "타입:초:타입:초…" 형식을 파싱해 단계 설정으로 씀
     * @return 첫 단계의 타입이 이전 설정과 같으면 true
     */
    private boolean parseConfig(String s) {
        // For example, "2:30:20:45" gives types {2,20} and delays {30000,45000}. An odd count,
        // including the single part of an empty string, returns false and leaves the config
        // unchanged. A non-numeric part throws NumberFormatException to the caller.
        String[] parts = s.split(":");
        if (parts.length % 2 != 0) return false; // 시간 없는 항목이 있음
        int[] types = new int[parts.length/2];
        int[] delays = new int[types.length];
        for (int i=0; i<parts.length; i+=2) {
            types[i/2] = Integer.parseInt(parts[i]);
            delays[i/2] = Integer.parseInt(parts[i + 1]) * 1000;
        }
        // Compared against the outgoing config, so the caller can restart the cycle only when the
        // first step changed.
        boolean sameFirstType = types[0] == activeTypes[0];
        activeTypes = types;
        activeDelays = delays;
        return sameFirstType;
    }

    /**
     * 광고 단계 설정을 받아옴<p>
     * 저장된 설정이 같은 날의 같은 시간대(8시, 18시 기준)에 받은 것이면 그대로 쓰고, 아니면 백그라운드에서 새로 받아옴
     */
    private void fetchRemoteConfig(final Context context) {
        // Local time to the hour, and the same stamp is saved with the config.
        final String day = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        // A saved config is reused until isConfigStale says the day or the 8 or 18 o'clock
        // boundary has passed.
        if (MainActivity.latestAd == null || isConfigStale(MainActivity.latestAd.split("/")[0], day)) {
            configLoading = true;
            MainActivity.runInBackground(new Runnable() {
                public void run() {
                    try {
                        String config = PrefActivity.fetchText(context, "/1.7.15.txt");
                        // "-" means no config. It is saved with the stamp, so nothing is fetched
                        // again until the stamp is stale, and the defaults stay in use.
                        if ("-".equals(config)) {
                            MainActivity.latestAd = day + "/-";
                            MainActivity.savePreferences(context);
                            return;
                        }
                        // Applied on the background thread. The waiting callback is then posted to
                        // this controller's handler.
                        boolean sameFirstType = applyConfigString(config);
                        MainActivity.latestAd = day + "/" + config;
                        MainActivity.savePreferences(context);
                        if (pendingCallback != null) {
                            Runnable callback = pendingCallback;
                            pendingCallback = null;
                            handler.post(callback);
                        }
                        // Restarted from step 0 on the main thread only when the first step type
                        // changed, so a running cycle with the same opening step is not
                        // interrupted.
                        if (!sameFirstType) new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                stepIndex = 0;
                                runStep();
                            }
                        });
                    } catch (Exception e) {
                        // Any error saves the failure marker, which also prevents retries until
                        // the stamp is stale. The finally block lets later calls fetch again.
                        MainActivity.latestAd = day + "/-";
                        MainActivity.savePreferences(context);
                    } finally {
                        configLoading = false;
                    }
                }
            });
        }
        else try {
            applyConfigString(MainActivity.latestAd.split("/")[1]);
        } catch (Exception ignored) {
            // 두 번째 부분이 실패 표시(-)일 수 있음
        }
    }

    /**
     * Reloads when nothing is held, the last request is over 450 s old, or the activity belongs to
     * another Application. Otherwise the held ad is kept.
     */
    public static final void loadInterstitial(final Activity activity) {
        long now = SystemClock.uptimeMillis();
        if (interstitialAd == null || now - interstitialLoadTime > 450000L || activity.getApplication() != interstitialApplication) {
            if (!adsInitialized) {
                MobileAds.initialize(activity);
                adsInitialized = true;
            }
            InterstitialAd.load(activity, "ca-app-pub-3940256099942544/1033173712",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            interstitialAd = null;
                        }
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                        }
                    });
            // Recorded at request time, so a pending request also blocks new ones for 450 s unless
            // the application changes.
            interstitialApplication = activity.getApplication();
            interstitialLoadTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * 이미지 광고를 표시하고, 현재 단계가 이미지 단계면 표시 시간이 지난 뒤 처음 단계로 돌아가게 함
     */
    private void showFallbackAndSchedule() {
        showFallbackImage();
        scheduleRefresh(9, false);
    }

    /**
     * 광고 자리에 깔 배경 비트맵을 만듦(크기별로 캐시)
     * @param width 너비, 0이면 화면 너비
     * @param height 높이, 0이면 기본 광고 박스 높이
     * @param isDarkTheme true면 배경 #202020, 아니면 #CFCFCF
     * @return BitmapDrawable에 쓸 비트맵, 실패하면 null
     */
    static Bitmap createPlaceholderBitmap(Context context, int width, int height, boolean isDarkTheme) {
        // Returns null on API 21 exactly, and applyBackground then uses a plain color.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        try {
            // Zero sizes default to the box height dimension and the screen's short side.
            if (height == 0) height = (int)context.getResources().getDimension(R.dimen.maru_adbox_height);
            if (width == 0) width = MainActivity.shortSide;
            // The cache is keyed by size and colors, and its weak references let unused bitmaps be
            // collected.
            String key = width + "x" + height + (isDarkTheme ? "d" : "");
            WeakReference<Bitmap> cached;
            if ((cached = bitmapCache.get(key)) != null) {
                Bitmap cachedImage = cached.get();
                if (cachedImage != null) {
                    return cachedImage;
                }
            }
            // Each cache miss allocates a new RGB_565 bitmap.
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(image);
            Paint p = new Paint();
            if (isDarkTheme) {
                canvas.drawColor(0xff202020);
                p.setColor(0xffa0a0a0);
            }
            else {
                canvas.drawColor(0xffcfcfcf);
                p.setColor(0xff303030);
            }
            float textSize = context.getResources().getDimension(R.dimen.maru_middle_text);
            p.setTextSize(textSize);
            String text = "\u25cf      \u25cf      \u25cf      \u25cf";
            // The dots are centered horizontally, and the baseline is set at (height + textSize) /
            // 2 to center them roughly; for example, height 150 and text 30 put the baseline at
            // 90.
            canvas.drawText(text, (width - p.measureText(text))/2, (height + textSize) / 2, p);
            bitmapCache.put(key, new WeakReference<>(image));
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stale when either stamp is shorter than 8 characters or the first 8 characters differ. An
     * 8-character old stamp counts as hour 00. On the same day, hour 07 then 08 is stale, 09 then
     * 17 is fresh, and 09 then 18 is stale.
     */
    static boolean isConfigStale(String oldTime, String now) {
        if (oldTime == null || now == null || oldTime.length() < 8 || now.length() < 8) {
            return true;
        }
        if (!oldTime.substring(0, 8).equals(now.substring(0, 8))) {
            return true;
        }
        if (oldTime.length() == 8) oldTime += "00";
        if (Integer.parseInt(oldTime.substring(8)) < 8 && Integer.parseInt(now.substring(8)) >= 8) {
            return true;
        }
        return Integer.parseInt(oldTime.substring(8)) < 18 && Integer.parseInt(now.substring(8)) >= 18;
    }

    /**
     * 불러온 네이티브 광고와 받은 시각
     */
    private static class CachedNativeAd {
        NativeAd ad;
        long loadTime;
        /**
         * Taken from the step delay when the ad arrived; it limits how long the ad stays on screen
         * once shown.
         */
        long maxAgeMillis;

        CachedNativeAd(NativeAd ad, long maxAge) {
            this.ad = ad;
            this.maxAgeMillis = maxAge;
            resetLoadTime();
        }

        boolean isExpired() {
            // Timing uses uptime, so time spent in deep sleep does not count toward expiry.
            return SystemClock.uptimeMillis() - loadTime > maxAgeMillis;
        }

        boolean isOld() {
            return SystemClock.uptimeMillis() - loadTime > 1000*3000;
        }

        void resetLoadTime() {
            loadTime = SystemClock.uptimeMillis();
        }

        String getKey() {
            // Headline and body joined by a tab; two ads with equal keys are treated as repeats
            // when choosing the next ad.
            return ad.getHeadline() + "\t" + ad.getBody();
        }
    }

    /**
     * 크기별 배경 비트맵 캐시
     */
    private static HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<>();

    /**
     * "플래그#설정A#설정B#비율" 형식의 설정을 적용. 비율(0~10)에 따라 설정A나 설정B를 고름
     */
    private boolean applyConfigString(String s) {
        // Four or more '#' parts mean hex flags, config A, config B and a ratio from 0 to 10. The
        // ratio 0 picks B, 10 or an unreadable value picks A, and for example 3 picks A when the
        // last digit of the uptime is 0, 1 or 2. Two or three parts give flags plus A, and one
        // part is a plain step list with flags 0. Bad hex flags throw to the caller.
        String[] config = s.split("#");
        if (config.length > 3) {
            adSizeFlags = Integer.parseInt(config[0], 16);
            int ratio = 10;
            try {
                ratio = Integer.parseInt(config[3], 10);
            } catch (Exception ignored) {}
            if (ratio == 0) {
                return parseConfig(config[2]);
            }
            if (ratio == 10) {
                return parseConfig(config[1]);
            }
            if (SystemClock.uptimeMillis() % 10 < ratio) {
                return parseConfig(config[1]);
            }
            return parseConfig(config[2]);
        }
        else if (config.length > 1) {
            adSizeFlags = Integer.parseInt(config[0], 16);
            return parseConfig(config[1]);
        }
        else {
            adSizeFlags = 0;
            return parseConfig(s);
        }
    }

    private void scheduleBannerReload() {
        // About ten minutes, 610 s for runCount 0 to 9 and 620 s for 50 to 59. Each successful
        // alternate-slot load arms the next reload.
        long loadDelay = 1000 * 600;
        int level = MainActivity.runCount/10;
        if (level == 5) loadDelay = 1000*620;
        else if (level == 0) loadDelay = 1000*610;
        handler.postDelayed(() -> reloadBanner(), loadDelay);
    }

    private void setViewLayout(View view, boolean isImage, int heightIfAny) {
        // Existing params are resized in place; otherwise new params matching the container type
        // are made and centered. Any container that is not a RelativeLayout is cast to
        // LinearLayout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Images fill the width and other views take the box width. A positive height
            // overrides the box height.
            params.width = isImage ? ViewGroup.LayoutParams.MATCH_PARENT : getBoxWidth();
            params.height = heightIfAny > 0 ? heightIfAny : getBoxHeight();
            view.setLayoutParams(params);
            if (container instanceof RelativeLayout) {
                ((RelativeLayout)container).setGravity(Gravity.CENTER);
            } else {
                ((LinearLayout)container).setGravity(Gravity.CENTER);
            }
        }
        else if (container instanceof RelativeLayout) {
            params = new RelativeLayout.LayoutParams(
                    isImage ? ViewGroup.LayoutParams.MATCH_PARENT : getBoxWidth(),
                    heightIfAny > 0 ? heightIfAny : getBoxHeight());
            ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            ((RelativeLayout)container).setGravity(Gravity.CENTER);
            view.setLayoutParams(params);
        }
        else {
            params = new LinearLayout.LayoutParams(
                    isImage ? ViewGroup.LayoutParams.MATCH_PARENT : getBoxWidth(),
                    heightIfAny > 0 ? heightIfAny : getBoxHeight());
            ((LinearLayout.LayoutParams)params).gravity = Gravity.CENTER;
            ((LinearLayout)container).setGravity(Gravity.CENTER);
            view.setLayoutParams(params);
        }
    }

    /***
    * @return If there is interstitial available
     */
    public static final boolean showInterstitial(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            // An interstitial shows once; dropping it lets the next loadInterstitial fetch another.
            interstitialAd = null;
            return true;
        }
        return false;
    }

    /**
     * 4글자(또는 가운데가 공백인 5글자) 문구는 앞뒤 두 글자씩 두 줄로 나눈다.
     */
    private String splitCallToAction(String s) {
        // For example, "ABCD" and "AB CD" both become "AB\nCD"; other lengths are returned
        // unchanged.
        if (s == null || s.length() == 0) return s;
        if (s.length() == 4 || s.length() == 5 && s.charAt(2) == ' ') {
            return s.substring(0, 2) + "\n" + s.substring(s.length() - 2);
        } else {
            return s;
        }
    }

    /**
     * 단계를 처음으로 되돌림
     */
    void reset() {
        // Only the step index is reset; loaded ads, views and timers stay.
        stepIndex = 0;
    }

    /**
     * 광고와 광고 뷰를 해제
     */
    void destroy() {
        // The static native queue is left alone, so ads queued for the other controller survive.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (currentNativeAd != null) {
            currentNativeAd.ad.destroy();
            currentNativeAd = null;
        }
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        nativeLoader = null;
        // Cleared so that a reused controller tries the image again.
        fallbackImageTried = false;
        // Queued steps, refreshes and reloads would otherwise run on the released instance.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs the current step and then posts any waiting one-shot callback. The clamp at the top
     * covers indexes left out of range by a shorter config.
     */
    void runStep() {
        if (stepIndex < 0 || stepIndex >= activeTypes.length) {
            stepIndex = 0;
        }
        try {
            // Banner step: the view is built on the first run and reloaded when the last load
            // failed or was requested more than 45 s ago. It is laid out again right away when a
            // banner is already loaded.
            if (activeTypes[stepIndex]%100 == 2) {
                if (adView == null) {
                    loadBannerAd();
                } else if (!bannerLoaded || SystemClock.uptimeMillis() - lastLoadTime > 45000) {
                    adView.loadAd(adRequest);
                    lastLoadTime = SystemClock.uptimeMillis();
                }
                if (bannerLoaded && container != null) {
                    layoutBannerAd();
                }
            }
            else if (activeTypes[stepIndex]%100 == 20) {
                if (nativeAdView == null) {
                    inflateNativeAdView();
                    // On first inflate, a compact box with fresh ads queued shows the current or next
                    // one and returns without asking for more ads.
                    if (isCompact && !noFreshNativeAds()) {
                        showNextNativeAd();
                        if (pendingCallback != null) {
                            Runnable callback = pendingCallback;
                            pendingCallback = null;
                            handler.post(callback);
                        }
                        return;
                    }
                }
                // The non-short-circuit | always runs noFreshNativeAds, so old ads are pruned even
                // when nothing is shown. More ads are requested when the queue is empty or nothing
                // is shown; the alternate slot does not request again here and relies on its
                // failure retry.
                if (noFreshNativeAds() | currentNativeAd == null) {
                    if (nativeLoader == null) {
                        loadNativeAd();
                    } else if (!useAltSlot) {
                        nativeLoader.loadAds(adRequest, 5);
                    }
                } else if (container != null) {
                    showNextNativeAd();
                }
            }
            else if (activeTypes[stepIndex] == 9) {
                // Decoding is tried once, and later image steps reuse the result.
                if (!fallbackImageTried) {
                    fallbackImageTried = true;
                    loadFallbackImage();
                }
                if (fallbackImage != null) {
                    showFallbackAndSchedule();
                } else {
                    // 이미지를 만들 수 없으면 처음 단계부터 다시
                    stepIndex = 0;
                    runStep();
                }
            }
            else {
                // Any other type shows nothing and advances after 500 ms, so its configured delay
                // is not used. The type is read again when the task runs, so onStepDone matches
                // whatever step is current at that time.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onStepDone(activeTypes[stepIndex]);
                    }
                }, 500);
            }
        } catch (Throwable ignored) {}
        // Taken and cleared before posting, so each registered callback runs at most once.
        if (pendingCallback != null) {
            final Runnable callback = pendingCallback;
            pendingCallback = null;
            handler.post(callback);
        }
    }

    /**
     * 컨테이너를 바꾸고 현재 단계를 다시 실행
     */
    void setContainer(ViewGroup container) {
        // The current step runs again against the new container, which rebuilds or re-lays out its
        // ad there.
        this.container = container;
        runStep();
    }

    /**
     * stepIndex를 리셋하고 처음 단계부터 다시 실행
     */
    void resetStep() {
        // Does nothing when already on step 0, so a running first step is not started again.
        if (stepIndex == 0) return;
        stepIndex = 0;
        runStep();
    }

    /**
     * 다음 runStep이 끝나면 한 번 post될 콜백을 등록
     */
    public void setOnDone(Runnable callback) {
        // A later call replaces a callback that has not run yet. runStep, a fetched config or the
        // compact native shortcut posts it once.
        pendingCallback = callback;
    }
}
