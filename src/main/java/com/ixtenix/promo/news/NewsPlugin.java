/*
 * Builds and drives three kinds of in-app news: auto, manual and interstitial. Each kind has its
 * own manager, data parser, creative parser, interaction and event reporter, and all three share
 * one grid data proxy, one grid event reporter and one image handler pool backed by one image
 * cache pool. initNews must run before news works: it creates the objects, wires them together,
 * builds a soft view helper per kind, inits the managers, and then replays any session, grid-ready
 * or first-scene events that came in earlier. To show news, an open method checks that the kind is
 * ready and opens one full-screen dialog held in shownDialog. It hands that dialog to the kind's
 * helper, whose showInternal inflates the news pager into it through openNews. onNewsClosed
 * reverses those steps and then tells the host controller, while EventBus events drive back
 * presses, the manual news button and ready or pending notices.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.promo.news.auto.AutoNewsInteraction;
import com.ixtenix.promo.news.auto.AutoNewsManager;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageCachePool;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.interstitial.InterstitialNewsCreativeDataParser;
import com.ixtenix.promo.news.interstitial.InterstitialNewsDataParser;
import com.ixtenix.promo.news.interstitial.InterstitialNewsEventReporter;
import com.ixtenix.promo.news.interstitial.InterstitialNewsInteraction;
import com.ixtenix.promo.news.interstitial.InterstitialNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.promo.news.ui.NewsPagerController;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * Acts as an EventBus listener and as the OnNewsController given to the news pager; the host calls
 * in through the public methods and gets results back through the optional OnNewsPluginController.
 */
public class NewsPlugin implements EventListener, OnNewsController {
    private static final String TAG = "NewsPlugin";
    protected BigQueryTracker bqTracker;
    protected NewsHelper newsHelper;
    /**
     * May be null, as when initNews(BigQueryTracker) is used; every call to it in this class is
     * guarded by a null check, including the delayed one in onNewsClosed.
     */
    protected OnNewsPluginController controller;
    protected Activity main;

    /**
     * Becomes true only at the end of initNews. Until then onBackPressed returns false and
     * grid-ready, first-scene and new-session events are stored in the flags below instead of
     * acted on.
     */
    protected boolean newsEnabled;
    /**
     * Each of these flags records an event that arrived before initNews; initNews replays each one
     * once and clears it.
     */
    protected boolean newSessionPending;
    protected boolean pendingGridReady;
    protected boolean firstSceneInitPending;

    protected NewsGridDataProxy newsGridDataProxy;
    protected GridDataEventReporter gridDataEventReporter;

    protected AutoNewsManager autoNewsManager;
    protected AutoNewsDataParser autoNewsDataParser;
    protected AutoNewsCreativeDataParser autoNewsCreativeDataParser;
    protected AutoNewsInteraction autoNewsInteraction;
    protected AutoNewsEventReporter autoNewsEventReporter;

    protected ManualNewsManager manualNewsManager;
    protected ManualNewsDataParser manualNewsDataParser;
    protected ManualNewsCreativeDataParser manualNewsCreativeDataParser;
    protected ManualNewsInteraction manualNewsInteraction;
    protected ManualNewsButtonHandler currentButtonHandler;
    protected ManualNewsEventReporter manualNewsEventReporter;

    protected InterstitialNewsManager interstitialNewsManager;
    protected InterstitialNewsDataParser interstitialNewsDataParser;
    protected InterstitialNewsCreativeDataParser interstitialNewsCreativeDataParser;
    protected InterstitialNewsInteraction interstitialNewsInteraction;
    protected InterstitialNewsEventReporter interstitialNewsEventReporter;

    protected PromoCreativeImageCachePool promoCreativeImageCachePool;
    protected PromoCreativeImageHandlerPool promoCreativeImageHandlerPool;

    protected ManualNewsSoftViewHelper manualNewsSoftViewHelper;
    protected AutoNewsSoftViewHelper autoNewsSoftViewHelper;
    protected InterstitialNewsSoftViewHelper interstitialNewsSoftViewHelper;
    /**
     * The one dialog that hosts any news pager. openNewsDialog creates it, or reuses it while it
     * is still showing. It is passed to whichever helper shows news, and onNewsClosed dismisses it
     * and sets it to null.
     */
    private Dialog shownDialog;

    /**
     * The pager and its inflated layout are non-null only while news is open; onAppResume and
     * onAppPause forward to the pager only then.
     */
    protected NewsPagerController newsPager;
    protected View newsPagerLayout;

    /**
     * Listeners are registered here, before initNews. Events can therefore arrive while the
     * managers and interactions are still null, and onEvent and onButtonUpdate check for that.
     */
    public NewsPlugin(Activity main) {
        this.main = main;
        newsEnabled = false;
        pendingGridReady = false;
        newsHelper = new NewsHelper(this.main);
        // back pressed, resume, pause, manual news button ready, news ready, news pending
        EventBus.getInstance().addListener(-10, this);
        // The -10 type above is the case in onEvent whose log names it as the main activity back
        // press.
        EventBus.getInstance().addListener(O7SDK.MAIN_ACTIVITY_ON_RESUME, this);
        EventBus.getInstance().addListener(O7SDK.MAIN_ACTIVITY_ON_PAUSE, this);
        EventBus.getInstance().addListener(NewsManager.EVENT_MANUAL_NEWS_BUTTON_READY, this);
        EventBus.getInstance().addListener(NewsManager.EVENT_NEWS_READY, this);
        EventBus.getInstance().addListener(NewsManager.EVENT_NEWS_PENDING, this);
    }

    /**
     * Offers the back press to the helpers in a fixed order: manual, then auto, then interstitial.
     * The first one that is shown handles it, and true is returned so the caller does nothing
     * more. Returns false when news is not yet enabled or when no helper is shown.
     */
    public boolean onBackPressed() {
        if (newsEnabled) {
            if (manualNewsSoftViewHelper != null && manualNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by manual news");
                manualNewsSoftViewHelper.onBackPressed();
                return true;
            }

            if (autoNewsSoftViewHelper != null && autoNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by auto news");
                autoNewsSoftViewHelper.onBackPressed();
                return true;
            }

            if (interstitialNewsSoftViewHelper != null && interstitialNewsSoftViewHelper.isShown()) {
                Logger.debug(TAG, "Back pressed handled by interstitial news");
                interstitialNewsSoftViewHelper.onBackPressed();
                return true;
            }
        }

        Logger.debug(TAG, "Back pressed not handled");
        return false;
    }

    /**
     * Expects shownDialog to be open already, since the pager is added to that dialog's window.
     * Any exception while inflating or adding is logged and turned into false; each helper's
     * showInternal reacts to false with closed and canceled callbacks.
     */
    protected boolean openNews(NewsManager newsManager, NewsInteraction newsInteraction) {
        boolean success = false;

        if (newsManager != null && newsManager.isNewsReady()) {
            try {
                Logger.debug(TAG, "Start to open news");

                // Inflated with no parent; the match-parent size is supplied when the view is
                // added to the dialog below.
                newsPagerLayout = main.getLayoutInflater().inflate(R.layout.news_view_pager, null);
                // The pager gets this plugin as its controller, along with the interaction of the
                // kind being opened.
                newsPager = new NewsPagerController(main, this, newsPagerLayout, newsInteraction);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                // addContentView adds the pager next to the placeholder layout set in
                // openNewsDialog rather than replacing it.
                shownDialog.getWindow().addContentView(newsPagerLayout, params);

                success = true;

                Logger.debug(TAG, "Done open news");
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to open news", e);
            }
        } else {
            Logger.debug(TAG, "Failed to open news, not ready");
        }

        return success;
    }

    /**
     * Returns true without doing anything when a dialog is already showing, so calling it again
     * reuses the open dialog. If any step throws, whatever shownDialog holds is dismissed and
     * false is returned; the field itself is not cleared here.
     */
    protected boolean openNewsDialog() {
        try {
            if (shownDialog == null || !shownDialog.isShowing()) {
                shownDialog = new ImmersiveDialog(main,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                    @Override
                    public void onBackPressed() {
                        // Back on the dialog goes to the plugin's own handling instead of the
                        // default, so the dialog is never closed by back directly. The shown
                        // helper decides what happens, and the boolean result is ignored.
                        NewsPlugin.this.onBackPressed();
                    }

                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        super.onWindowFocusChanged(hasFocus);
                        // Each time the dialog gains focus, from KitKat on, it copies the owner
                        // activity's system UI visibility flags onto its own decor view, so the
                        // dialog matches the activity's full-screen or immersive state.
                        if (hasFocus && getOwnerActivity() != null &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            getWindow().getDecorView().setSystemUiVisibility(
                                    getOwnerActivity().getWindow().getDecorView()
                                            .getSystemUiVisibility());
                        }
                    }
                };
                shownDialog.setContentView(R.layout.soft_view_placeholder);
                // Not cancelable, so the dialog cannot be dismissed by touching outside it;
                // closing goes through onNewsClosed.
                shownDialog.setCancelable(false);
                shownDialog.setOwnerActivity(main);
                shownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consumes only the first SEARCH key event (repeat count 0). Repeats and
                        // all other keys return false and go through normal dispatch.
                        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                    }
                });
                // ColorDrawable(0) is a fully transparent color, so the activity shows through
                // wherever the pager does not draw.
                shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                shownDialog.show();
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to open dialog", e);
            if (shownDialog != null) {
                shownDialog.dismiss();
            }
            return false;
        }

        return true;
    }

    /**
     * Decides what the manual news button shows and tells the controller through
     * onManualNewsBtnUpdate(path, effect), where a null path hides the button. When data is null
     * and forceReset is false, the current handler is dropped and the button hidden. Otherwise the
     * button is hidden if the placement policy excludes DEFAULT, and in every other case the
     * recommended upcoming handler is taken from the current news context. forceReset lets
     * onNewsClosed recompute the button while passing null data.
     */
    protected void onButtonUpdate(Object data, boolean forceReset) {
        if (manualNewsInteraction == null) {
            return;
        }

        // Only the nullness of data matters; its contents are never read.
        if (data == null && !forceReset) {
            currentButtonHandler = null;
            if (controller != null) {
                controller.onManualNewsBtnUpdate(null, null);
            }
        } else {
            // The context may be null, for example before any news data has loaded. The cast
            // assumes the manual manager's context always carries ManualNewsData.
            NewsContext context = manualNewsInteraction.getNewsManager().getCurrentNewsContext();
            ManualNewsData mData = context == null ? null : (ManualNewsData) context.getData();
            // A null placement policy counts as default placement enabled; only a non-null policy
            // without DEFAULT hides the button. In that case currentButtonHandler is left
            // unchanged.
            if (mData != null && mData.getPlacementPolicy() != null &&
                    !mData.getPlacementPolicy().contains(ManualNewsPlacementPolicy.DEFAULT)) {
                Logger.debug(TAG, "Default placement not enabled");
                if (controller != null) {
                    controller.onManualNewsBtnUpdate(null, null);
                }
            } else {
                ManualNewsButtonHandler handler = context == null ? null :
                        manualNewsInteraction.getRecommendedUpcomingButtonHandler(context);
                // This is a reference comparison. The same handler means the button already shows
                // it, so no callback and no second buttonShown is sent. For example, when the
                // handler is null and the current one is also null, the method returns here
                // without sending (null, null).
                if (handler == currentButtonHandler) {
                    Logger.debug(TAG, "Same button handler");
                    return;
                }
                currentButtonHandler = handler;
                Logger.debug(TAG, "New button handler");

                if (currentButtonHandler == null) {
                    if (controller != null) {
                        controller.onManualNewsBtnUpdate(null, null);
                    }
                    return;
                }
                Logger.debug(TAG, "New non-null button handler");

                // Sent to the controller when the handler has no cached image file, and also when
                // the image fails to decode.
                String filePath = "default";

                // The effect is read before the image check so it goes with either the cached path
                // or the default one; handler and currentButtonHandler are the same object here.
                String buttonEffect = handler.getCreativeData().getButtonEffect();
                if (currentButtonHandler.getButtonImageHandler() != null
                        && currentButtonHandler.getButtonImageHandler().getCache().getFilePath()
                        != null) {
                    filePath = currentButtonHandler.getButtonImageHandler().getCache()
                            .getFilePath();

                    // The image bytes are decoded only to prove they are a usable bitmap. A null
                    // result or a failed decode is reported as a texture failure, and the default
                    // image is shown instead.
                    Bitmap bitmap = null;
                    try {
                        bitmap = UnscaledBitmapLoader
                                .decodeByteArray(currentButtonHandler.getButtonImageData());
                    } catch (Exception e) {
                        Logger.debug(TAG, "buttonTextureLoadFailed {0}", e);
                    } catch (Error e) {
                        Logger.debug(TAG, "buttonTextureLoadFailed {0}", e);
                    }
                    // Returns before buttonShown, so a texture failure is never counted as shown.
                    // currentButtonHandler stays set, so a later update with the same handler
                    // stops at the same-handler check.
                    if (bitmap == null) {
                        manualNewsInteraction.buttonTextureLoadFailed(context,
                                currentButtonHandler);
                        if (controller != null) {
                            controller.onManualNewsBtnUpdate("default", buttonEffect);
                        }

                        return;
                    }
                }

                // buttonShown is reported only when a controller exists to display the button.
                if (controller != null) {
                    controller.onManualNewsBtnUpdate(filePath, buttonEffect);
                    manualNewsInteraction.buttonShown(currentButtonHandler);
                }
            }
        }
    }

    public void manualNewsButtonShown() {
    }

    // Event callback inteface
    @Override
    public void onEvent(int type, Object data) {
        // Resume and pause events are only logged here; pager and session handling happen in
        // onAppResume and onAppPause.
        switch (type) {
            case -10: {
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_BACK_PRESSED called");

                onBackPressed();
                break;
            }

            case O7SDK.MAIN_ACTIVITY_ON_RESUME: {
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_RESUME called");
                break;
            }

            case O7SDK.MAIN_ACTIVITY_ON_PAUSE: {
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_PAUSE called");
                break;
            }

            case NewsManager.EVENT_MANUAL_NEWS_BUTTON_READY: {
                Logger.debug(TAG, "MANUAL_NEWS_BUTTON_READY called");
                // forceReset is false, so a ready event with null data hides the button and drops
                // the current handler.
                onButtonUpdate(data, false);
                break;
            }

            case NewsManager.EVENT_NEWS_READY: {
                Logger.debug(TAG, "NEWS_READY called");

                // Before initNews the managers are null, so no ready notices reach the controller.
                if (autoNewsManager != null) {
                    boolean ready = autoNewsManager.isNewsReady();
                    if (controller != null) {
                        controller.onAutoNewsReady(ready);
                    }
                }

                if (manualNewsManager != null) {
                    String placementsReady = manualNewsManager.getPlacementsReadyStateString();
                    if (controller != null) {
                        controller.onManualNewsReady(placementsReady);
                    }
                }
                break;
            }

            case NewsManager.EVENT_NEWS_PENDING: {
                Logger.debug(TAG, "NEWS_PENDING called");

                if (data != null) {
                    // Unboxing assumes the pending payload is a Boolean; any other non-null type
                    // throws ClassCastException.
                    boolean pending = (Boolean) data;
                    if (controller != null) {
                        controller.onAutoNewsPending(pending);
                    }
                }
                break;
            }

            default: {
                // We're not interested in this event
                break;
            }

        }
    }

    @Override
    public void onNewsCreativeClicked(final NewsInteraction newsInteraction,
                                      final NewsContext newsContext, final NewsCreativeHandler ch) {
        // The click is passed on to the interaction of the kind that was shown, with the activity
        // so it can act on it.
        newsInteraction.clicked(newsContext, ch, main);
    }

    @Override
    public void onNewsClosed(final NewsManager newsManager) {
        // Uses the helper fields without null checks, so this must run only after initNews has
        // built them.
        Logger.debug(TAG, "onNewsClosed, manual: '%s'", newsManager);

        boolean nonClassic = false;

        // The non-classic flag is read before hiding, because the manual helper's hideImpl below
        // sets it back to false.
        if (newsManager instanceof ManualNewsManager) {
            nonClassic = manualNewsInteraction.isNonClassicEnabled();
            manualNewsSoftViewHelper.hide();

            // forceReset makes the button be recomputed even though there is no event data.
            onButtonUpdate(null, true);
        } else if (newsManager instanceof AutoNewsManager) {
            autoNewsSoftViewHelper.hide();
        } else if (newsManager instanceof InterstitialNewsManager) {
            interstitialNewsSoftViewHelper.hide();
        }

        // Detaches the pager view from the dialog content it was added to, so it is not left
        // attached once the pager is dropped.
        if (newsPagerLayout != null) {
            if (newsPagerLayout.getParent() != null) {
                ((ViewGroup) newsPagerLayout.getParent()).removeView(newsPagerLayout);
            }
        }
        newsPager = null;
        newsPagerLayout = null;

        if (shownDialog != null) {
            try {
                shownDialog.dismiss();
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to dismiss dialog", e);
            }
        }
        // The helpers let go of the dialog, so the next open gives them a fresh one through
        // setDialog.
        manualNewsSoftViewHelper.setDialog(null);
        autoNewsSoftViewHelper.setDialog(null);
        interstitialNewsSoftViewHelper.setDialog(null);
        shownDialog = null;

        // For a non-classic manual show, the controller hears of the close 250 ms later through a
        // Handler tied to the calling thread's looper; in every other case it hears at once.
        if (nonClassic) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        controller.onNewsClosed(newsManager);
                    }
                }

            }, 250);
        } else {
            // When there is no non-classic
            if (controller != null) {
                controller.onNewsClosed(newsManager);
            }
        }
    }

    // Core init interface
    public void initNews(BigQueryTracker bigQueryTracker) {
        // Without a controller every host callback is skipped, and the auto manager's
        // clear-news-shown setting is not applied.
        initNews(null, bigQueryTracker);
    }

    /**
     * The order matters. controller and bqTracker are set first because applyProperties reads
     * both. createObjects must come before applyProperties, whose setters need the objects, and
     * wiring must come before initObjects, which inits the wired managers. Calling this again
     * builds a fresh set of objects and replaces the old ones.
     */
    public void initNews(OnNewsPluginController controller, BigQueryTracker bigQueryTracker) {
        this.controller = controller;
        bqTracker = bigQueryTracker;

        Logger.debug(TAG, "init news started");
        createObjects();
        applyProperties();
        initObjects();

        newsEnabled = true;

        // Each pending flag is cleared before its handler runs, so a replayed event is handled
        // once; onGridReady clears its own flag.
        if (newSessionPending) {
            newSessionPending = false;
            onNewSession();
        }

        if (pendingGridReady) {
            onGridReady();
        }

        if (firstSceneInitPending) {
            firstSceneInitPending = false;
            onFirstSceneInit();
        }

        // Register this plugin with NewsProvider
        NewsProvider.setNewsPlugin(this);
    }

    // Events interface
    public void onGridReady() {
        // Before initNews the call is only remembered; initNews replays it once news is enabled.
        if (newsEnabled) {
            pendingGridReady = false;
            Logger.debug(TAG, "onGridReady");
            newsGridDataProxy.onGridReady();
        } else {
            Logger.debug(TAG, "onGridReady pending");
            pendingGridReady = true;
        }
    }

    public void onFirstSceneInit() {
        // Deferred when news is not enabled or the grid reporter does not exist yet; initNews then
        // replays it.
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onFirstSceneInit();
        } else {
            firstSceneInitPending = true;
        }
    }

    /**
     * The grid reporter hears of the resume first, then a new session is started or deferred, and
     * finally an open pager is resumed. A new session is only acted on when
     * newsHelper.startSession() returns true; before initNews it is stored in newSessionPending.
     */
    public void onAppResume() {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppResume();
        }

        if (newsHelper.startSession()) {
            if (newsEnabled) {
                onNewSession();
            } else {
                newSessionPending = true;
            }
        }

        if (newsPager != null) {
            newsPager.onResume();
        }
    }

    /**
     * The pager is paused first. keepServices is passed to the grid reporter, and when it is false
     * the helper's session is also ended.
     */
    public void onAppPause(boolean keepServices) {
        if (newsPager != null) {
            newsPager.onPause();
        }

        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppPause(keepServices);
        }

        if (!keepServices) {
            newsHelper.endSession();
        }
    }

    /**
     * Only the auto manager and the grid reporter take part in a new session; the manual and
     * interstitial managers are not told.
     */
    protected void onNewSession() {
        if (autoNewsManager != null) {
            autoNewsManager.onNewSession();
        }
        if (gridDataEventReporter != null) {
            gridDataEventReporter.onNewSession();
        }
    }

    /**
     * Creates every collaborator fresh and gives each event reporter the activity. The objects are
     * not usable until applyProperties wires them and initObjects inits them.
     */
    public void createObjects() {
        newsGridDataProxy = new NewsGridDataProxy();
        gridDataEventReporter = new GridDataEventReporter();

        autoNewsManager = new AutoNewsManager();
        autoNewsDataParser = new AutoNewsDataParser();
        autoNewsCreativeDataParser = new AutoNewsCreativeDataParser();
        autoNewsInteraction = new AutoNewsInteraction();
        autoNewsEventReporter = new AutoNewsEventReporter();
        autoNewsEventReporter.setContext(main);

        manualNewsManager = new ManualNewsManager();
        manualNewsDataParser = new ManualNewsDataParser();
        manualNewsCreativeDataParser = new ManualNewsCreativeDataParser();
        manualNewsInteraction = new ManualNewsInteraction();
        manualNewsEventReporter = new ManualNewsEventReporter();
        manualNewsEventReporter.setContext(main);

        interstitialNewsManager = new InterstitialNewsManager();
        interstitialNewsDataParser = new InterstitialNewsDataParser();
        interstitialNewsCreativeDataParser = new InterstitialNewsCreativeDataParser();
        interstitialNewsInteraction = new InterstitialNewsInteraction();
        interstitialNewsEventReporter = new InterstitialNewsEventReporter();
        interstitialNewsEventReporter.setContext(main);


        promoCreativeImageCachePool = new PromoCreativeImageCachePool();
        promoCreativeImageHandlerPool = new PromoCreativeImageHandlerPool();

        Logger.debug(TAG, "init news: objects created");
    }

    /**
     * All three managers share the same grid data proxy and image handler pool, and every reporter
     * sends through the same BigQuery tracker set in initNews.
     */
    protected void applyProperties() {
        newsGridDataProxy.setGridDataEventReporter(gridDataEventReporter);
        newsGridDataProxy.setContext(main);

        gridDataEventReporter.setBigQueryTracker(bqTracker);
        gridDataEventReporter.setContext(main);

        autoNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsManager.setNewsDataParser(autoNewsDataParser);
        autoNewsManager.setNewsEventReporter(autoNewsEventReporter);
        autoNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        autoNewsManager.setContext(main);

        if (controller != null) {
            // The host decides whether shown auto news is reset on start; with no controller the
            // manager keeps its own default.
            autoNewsManager.setClearNewsShown(controller.onAutoNewsResetOnStart());
        }

        autoNewsDataParser.setCreativeDataParser(autoNewsCreativeDataParser);

        autoNewsInteraction.setNewsManager(autoNewsManager);
        autoNewsInteraction.setNewsEventReporter(autoNewsEventReporter);

        autoNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsEventReporter.setBigQueryTracker(bqTracker);

        manualNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsManager.setNewsDataParser(manualNewsDataParser);
        manualNewsManager.setNewsEventReporter(manualNewsEventReporter);
        manualNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        manualNewsManager.setContext(main);

        manualNewsDataParser.setCreativeDataParser(manualNewsCreativeDataParser);

        manualNewsInteraction.setNewsManager(manualNewsManager);
        manualNewsInteraction.setNewsEventReporter(manualNewsEventReporter);

        manualNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsEventReporter.setBigQueryTracker(bqTracker);


        interstitialNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        interstitialNewsManager.setNewsDataParser(interstitialNewsDataParser);
        interstitialNewsManager.setNewsEventReporter(interstitialNewsEventReporter);
        interstitialNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        // The interstitial manager also gets its parser through a typed setter, in addition to the
        // generic setNewsDataParser above.
        interstitialNewsManager.setInterstitialNewsDataParser(interstitialNewsDataParser);
        interstitialNewsManager.setContext(main);

        interstitialNewsDataParser.setCreativeDataParser(interstitialNewsCreativeDataParser);

        interstitialNewsInteraction.setNewsManager(interstitialNewsManager);
        interstitialNewsInteraction.setNewsEventReporter(interstitialNewsEventReporter);

        interstitialNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        interstitialNewsEventReporter.setBigQueryTracker(bqTracker);

        promoCreativeImageHandlerPool.setCachePool(promoCreativeImageCachePool);

        Logger.debug(TAG, "init news: properties set");
    }

    protected void initObjects() {
        // Each helper is an anonymous subclass bound to the news_view_pager id. Its showInternal
        // builds the pager into the dialog through openNews, and its hideImpl closes the pager.
        // The manual helper first copies its nonClassicEnabled and placementId into the
        // interaction, so they are set before openNews builds the pager.
        manualNewsSoftViewHelper = new ManualNewsSoftViewHelper(main, R.id.news_view_pager) {
            @Override
            protected void showInternal() {
                super.showInternal();

                manualNewsInteraction.setNonClassicEnabled(nonClassicEnabled);
                manualNewsInteraction.setPlacementId(placementId);

                // When the pager cannot be built, the host is told the news closed and was
                // canceled, just as when it is not ready.
                if (!openNews(manualNewsManager, manualNewsInteraction)) {
                    if (controller != null) {
                        controller.onNewsClosed(manualNewsManager);
                        controller.onNewsCanceled();
                    }
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
                // Cleared on hide so a later classic show does not inherit the previous placement
                // or non-classic mode.
                manualNewsInteraction.setNonClassicEnabled(false);
                manualNewsInteraction.setPlacementId(null);
            }
        };

        autoNewsSoftViewHelper = new AutoNewsSoftViewHelper(main, R.id.news_view_pager) {
            @Override
            protected void showInternal() {
                super.showInternal();

                if (!openNews(autoNewsManager, autoNewsInteraction)) {
                    if (controller != null) {
                        controller.onNewsClosed(autoNewsManager);
                        controller.onNewsCanceled();
                    }
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
            }
        };

        interstitialNewsSoftViewHelper = new InterstitialNewsSoftViewHelper(main, R.id.news_view_pager) {
            @Override
            protected void showInternal() {
                super.showInternal();

                if (!openNews(interstitialNewsManager, interstitialNewsInteraction)) {
                    if (controller != null) {
                        controller.onNewsClosed(interstitialNewsManager);
                        controller.onNewsCanceled();
                    }
                    // A failed interstitial is also reported to NewsProvider, which gets the
                    // success notice from openInterstitialNews.
                    NewsProvider.showFailed();
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
            }
        };

        // Init runs only after all wiring is done: grid reporter first, then the proxy, then the
        // three managers.
        gridDataEventReporter.init();
        newsGridDataProxy.init();

        autoNewsManager.init();
        manualNewsManager.init();
        interstitialNewsManager.init();

        Logger.debug(TAG, "init news: objects initialized");
    }

    /**
     * A click on the current button is recorded before the dialog opens, and only when a handler
     * with creative data is set. Every failure path, whether news is not ready or the dialog
     * cannot open, sends onNewsClosed and then onNewsCanceled to the controller.
     */
    public void openManualNews() {
        Logger.debug(TAG, "openManualNews");

        if (manualNewsManager != null && manualNewsManager.isNewsReady()) {
            if (manualNewsInteraction != null && currentButtonHandler != null &&
                    currentButtonHandler.getCreativeData() != null) {
                manualNewsInteraction.buttonClicked(currentButtonHandler);
            }

            if (!openNewsDialog()) {
                if (controller != null) {
                    controller.onNewsClosed(manualNewsManager);
                    controller.onNewsCanceled();
                }
                return;
            }
            manualNewsSoftViewHelper.setDialog(shownDialog);
            manualNewsSoftViewHelper.show();
        } else {
            if (controller != null) {
                controller.onNewsClosed(manualNewsManager);
                controller.onNewsCanceled();
            }
        }
    }

    /**
     * Unlike openManualNews, no button click is recorded. If the dialog fails to open,
     * showNonClassic is still called, without a dialog being set.
     */
    public void openManualNewsOnPlacement(String placementId) {
        Logger.debug(TAG, "openManualNewsOnPlacement '%s'", placementId);

        if (manualNewsManager != null && manualNewsManager.isNewsReady()) {
            // The placement is handed to the helper for a non-classic show in the dialog.
            if (openNewsDialog()) {
                manualNewsSoftViewHelper.setDialog(shownDialog);
            }
            manualNewsSoftViewHelper.showNonClassic(placementId);
        } else {
            if (controller != null) {
                controller.onNewsClosed(manualNewsManager);
                controller.onNewsCanceled();
            }
        }
    }

    /**
     * Once shown, the controller is told auto news is no longer ready, since the ready news is now
     * being displayed.
     */
    public void openAutoNews() {
        Logger.debug(TAG, "openAutoNews");

        if (autoNewsManager != null && autoNewsManager.isNewsReady()) {
            if (!openNewsDialog()) {
                if (controller != null) {
                    controller.onNewsClosed(autoNewsManager);
                    controller.onNewsCanceled();
                }
                return;
            }

            autoNewsSoftViewHelper.setDialog(shownDialog);
            autoNewsSoftViewHelper.show();
            if (controller != null) {
                controller.onAutoNewsReady(false);
            }
        } else {
            if (controller != null) {
                controller.onNewsClosed(autoNewsManager);
                controller.onNewsCanceled();
            }
        }
    }


    /**
     * Results go to NewsProvider: adShowSuccess after the helper's show returns, and showFailed
     * when news is not ready or the dialog fails. When news is not ready, the controller is not
     * called.
     */
    public void openInterstitialNews() {
        Logger.debug(TAG, "openAutoNews");

        if (interstitialNewsManager != null && interstitialNewsManager.isNewsReady()) {
            if (!openNewsDialog()) {
                if (controller != null) {
                    controller.onNewsClosed(interstitialNewsManager);
                    controller.onNewsCanceled();
                }
                NewsProvider.showFailed();
                return;
            }

            interstitialNewsSoftViewHelper.setDialog(shownDialog);
            interstitialNewsSoftViewHelper.show();
            NewsProvider.adShowSuccess();
        } else {
            NewsProvider.showFailed();
        }
    }

    public void fetchInterstitialNews() {
        // Makes no null check, so it needs initNews to have created the interstitial manager.
        interstitialNewsManager.fetchInterstitial();
    }

    public ManualNewsInteraction getManualNewsInteraction() {
        // Returns null until initNews has created the interaction.
        return manualNewsInteraction;
    }


}
