/*
 * Builds a non-cancelable limit-notice dialog entirely in code: a logo on the left and, to its
 * right, a message above either one confirm button or a cancel/real-name pair. Callers set the
 * message with setMessageText and choose the button layout with setConfirmState. They may also set
 * limitCode and chargeMoney for a pending charge. onClick picks its action from the clicked view's
 * id and, for the real-name and confirm buttons, from the text they show. Every action goes
 * through the LimitUtils singleton: recording a charge, opening the user center, starting channel
 * or ID-card verification, or ending the process.
 */
package com.ixtenix.talkingfriends.jinke;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class LimitTipsDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private RelativeLayout rootLayout;
    private TextView titleView, messageView;
    private RoundCornerTextView confirmButton;
    private RelativeLayout buttonGroup;
    public static String TAG = "LIBADS_LimitUtils_Tips";
    /**
     * Static, so the last title set by any instance is shared by all of them.
     */
    public static String title = "";
    private boolean pendingFlag = false;

    RoundCornerTextView cancelButton, realNameButton;

    private String message = "哎呀，妈妈和我说只能陪你玩一个小时，你去完成实名认证好不好，认证完了我就可以陪你玩了";
    private String confirmText = "确认";

    /**
     * Default labels. onClick tests the real-name button's text against "前往绑定", which realNameText
     * does not match, so by default that button starts verification.
     */
    String cancelText = "取消";

    String realNameText = "前往实名";

    /**
     * int limitCode,int chargeMoney.
     */
    int limitCode = -1, chargeMoney = -1;

    /**
     * Constructor.
     *
     * @param context context
     */
    public LimitTipsDialog(Context context) {
        // Theme 0 lets Dialog use the context's default dialog theme.
        super(context, 0);

        this.context = context;

        rootLayout = new RelativeLayout(this.context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final RelativeLayout dialogLayout = new RelativeLayout(this.context);
        // Fixed 346 x 200 dp panel, centered in the full-window root and drawn with
        // shape_dialogbg.
        final RelativeLayout.LayoutParams dialogLayoutParams =
            new RelativeLayout.LayoutParams(dpToPx(346), dpToPx(200));
        dialogLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialogLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(30));
        dialogLayout.setBackgroundResource(R.drawable.shape_dialogbg);
        dialogLayout.setLayoutParams(dialogLayoutParams);

        ImageView logoImageView = new ImageView(this.context);
        // Ids are small fixed numbers: 5 logo, 6 message, and 1, 2 and 3 for cancel, real-name and
        // confirm. onClick and the RIGHT_OF rules depend on them, so a new view must not reuse
        // them.
        logoImageView.setId(5);
        // loadDrawable gives null if icon_logo1 is not a drawable in this package, leaving the
        // image empty.
        logoImageView.setImageDrawable(loadDrawable(this.context, "icon_logo1"));
        RelativeLayout.LayoutParams logoImageViewLayoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoImageView.setLayoutParams(logoImageViewLayoutParams);
        dialogLayout.addView(logoImageView);

        LinearLayout.LayoutParams linearLayoutParams;
        RelativeLayout.LayoutParams relativeLayoutParams;
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams linearLayoutLayoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts the text column to the right of the logo (id 5), with a 10 dp gap.
        linearLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 5);
        linearLayoutLayoutParams.leftMargin = dpToPx(10);
        linearLayout.setLayoutParams(linearLayoutLayoutParams);
        titleView = new TextView(this.context);
        titleView.setVisibility(View.GONE);
        relativeLayoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setTextSize(18);
        titleView.setLayoutParams(relativeLayoutParams);

        messageView = new TextView(this.context);
        messageView.setId(6);
        // The message box has a fixed 120 dp height; its text is centered vertically inside it.
        linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(120));
        messageView.setGravity(Gravity.CENTER_VERTICAL);
        messageView.setTextColor(Color.parseColor("#333333"));
        messageView.setTextSize(16);
        messageView.setLayoutParams(linearLayoutParams);
        linearLayout.addView(messageView);

        RelativeLayout relativeLayout = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams relativeLayoutParams2 =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams2.addRule(RelativeLayout.BELOW, 6);

        relativeLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.setLayoutParams(relativeLayoutParams2);

        buttonGroup = new RelativeLayout(this.context);
        relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonGroup.setLayoutParams(relativeLayoutParams);

        // left Button
        cancelButton = new RoundCornerTextView(this.context);
        // Two 110 x 40 dp buttons side by side. Cancel keeps a 6 dp right margin and real-name
        // adds 1 dp on its left, so the gap between them is 7 dp.
        relativeLayoutParams = new RelativeLayout.LayoutParams(dpToPx(110), dpToPx(40));

        relativeLayoutParams.rightMargin = dpToPx(6);
        cancelButton.setLayoutParams(relativeLayoutParams);
        cancelButton.setId(1);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(this);
        buttonGroup.addView(cancelButton);

        // right button
        realNameButton = new RoundCornerTextView(this.context);
        relativeLayoutParams = new RelativeLayout.LayoutParams(dpToPx(110), dpToPx(40));

        relativeLayoutParams.leftMargin = dpToPx(1);
        // Anchored to cancel's id 1; if that id changes, this button loses its place.
        relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
        realNameButton.setLayoutParams(relativeLayoutParams);
        realNameButton.setId(2);
        realNameButton.setTextColor(Color.WHITE);
        realNameButton.setText(realNameText);
        realNameButton.setOnClickListener(this);
        buttonGroup.addView(realNameButton);

        // The pair and the single confirm button both start hidden; setConfirmState shows exactly
        // one of them.
        buttonGroup.setVisibility(View.GONE);

        relativeLayout.addView(buttonGroup);

        confirmButton = new RoundCornerTextView(this.context);
        relativeLayoutParams = new RelativeLayout.LayoutParams(b.a(context, 200), b.a(context,40));
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        confirmButton.setLayoutParams(relativeLayoutParams);
        confirmButton.setId(3);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setOnClickListener(this);
        confirmButton.setVisibility(View.GONE);

        relativeLayout.addView(confirmButton);

        linearLayout.addView(relativeLayout);

        dialogLayout.addView(linearLayout);

        rootLayout.addView(dialogLayout);

        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key does not close the dialog. Together with setCanceledOnTouchOutside(false)
        // in onCreate, only the dismiss calls in onClick close it.
        this.setCancelable(false);
        this.setContentView(rootLayout);
    }

    public LimitTipsDialog setTitleText(String title) {
        LimitTipsDialog.title = title;
        titleView.setText(title);
        return LimitTipsDialog.this;
    }

    public LimitTipsDialog setMessageText(String message) {
        messageView.setText(message);
        return LimitTipsDialog.this;
    }

    /**
     * 显示单个确认按钮或取消/实名按钮组。
     */
    public LimitTipsDialog setConfirmState(String buttonText, boolean thirdLimit) {

        // true shows a single confirm button labeled buttonText. Only "前往实名", "知道了" or "确认" make
        // onClick do more than dismiss. false shows the cancel/real-name pair with their current
        // labels.
        if (thirdLimit) {
            confirmButton.setText(buttonText);
            confirmButton.setVisibility(View.VISIBLE);
            buttonGroup.setVisibility(View.GONE);
        } else {
            buttonGroup.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);

        }
        return LimitTipsDialog.this;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setAttributes(lp);
        // A transparent window background lets only the shape_dialogbg panel show over the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override protected void onStart() {
        super.onStart();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Hides the status and navigation bars while the dialog is up. IMMERSIVE_STICKY lets a
        // swipe show them briefly before they hide again.
        params.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.setAttributes(params);
    }

    /**
     * 转换与像素兼容的密度。
     *
     * @param dp dp
     * @return int
     */
    private int dpToPx(int dp) {
        // The cast truncates: at density 2.75, 346 dp is 951.5 and becomes 951 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override public void onClick(View v) {
        // Cancel path: a charge pending in limitCode/chargeMoney goes to setLimitMoney before the
        // dialog closes.
        if (v.getId() == 1 || v.getId() == 4) {
            if (limitCode != -1 && chargeMoney != -1) {
                LimitUtils.getInstance().setLimitMoney(limitCode, chargeMoney);
            }
            dismiss();
        } else if (v.getId() == 2) {
            // The label "前往绑定" opens the user center; any other label starts verification.
            if (realNameButton.getText().equals("前往绑定")) {
                LimitUtils.getInstance().startUserCenter();
            } else {
                // When the stored channel flag is set, verification goes to the registered
                // callback and returns early. If no callback is registered, it only logs. The
                // ID-card view opens only when the flag is false.
                if (isChannelVerified()) {
                    LimitUtils.ChannelVerifyInterface channelVerifyInterface =
                        LimitUtils.getInstance().getChannelVerifyInterface();
                    if (null != channelVerifyInterface) {
                        channelVerifyInterface.channelVerify();
                    } else {
                        Log.e(TAG, "请设置回调 setChannelVerifyInterface");
                    }

                    //关闭弹窗
                    dismiss();
                    return;
                }
                LimitUtils.getInstance().showJinkeIDCardView();
            }
            dismiss();
        } else if (v.getId() == 3) {
            // The confirm button's action is chosen by its exact label, set through
            // setConfirmState.
            if (confirmButton.getText().equals("前往实名")) {
                if (isChannelVerified()) {
                    LimitUtils.ChannelVerifyInterface channelVerifyInterface =
                        LimitUtils.getInstance().getChannelVerifyInterface();
                    if (null != channelVerifyInterface) {
                        channelVerifyInterface.channelVerify();
                    } else {
                        Log.e(TAG, "请设置回调 setChannelVerifyInterface");
                    }

                    //关闭弹窗
                    dismiss();
                    return;
                }
                LimitUtils.getInstance().showJinkeIDCardView();
                dismiss();

            } else if (confirmButton.getText().equals("知道了")) {
                // "知道了" closes the dialog, finishes the LimitUtils activity and kills this
                // process, so nothing after killProcess runs.
                dismiss();
                LimitUtils.getInstance().getActivity().finish();

                int pid = android.os.Process.myPid();

                // 结束程序
                android.os.Process.killProcess(pid);
            } else if (confirmButton.getText().equals("确认")) {
                // "确认" records the pending charge, the same as the cancel button.
                Log.e(TAG, "请设置回调 充值的时候");
                if (limitCode != -1 && chargeMoney != -1) {
                    LimitUtils.getInstance().setLimitMoney(limitCode, chargeMoney);
                }
                dismiss();
            } else {
                // Any other label only closes the dialog.
                dismiss();
            }

        }
    }

    /**
     * Reads the isChannelVerfy flag from LimitUtils' shared preferences; a missing key counts as
     * false.
     */
    private static boolean isChannelVerified() {
        SharedPreferences sharedPreferences = LimitUtils.getInstance().getSP();
        boolean isVerified = sharedPreferences.getBoolean("isChannelVerfy", false);
        Log.e(TAG, "是否走渠道实名 " + isVerified);

        return isVerified;
    }

    /**
     * Looks up a drawable by name at runtime. An unknown name gives id 0, getDrawable then throws
     * Resources.NotFoundException, and the catch turns that into a null return.
     */
    private static Drawable loadDrawable(Context context, String image) {
        String packageName = context.getPackageName();
        Drawable drawable = null;
        try {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier(image, "drawable", packageName);
            drawable = resources.getDrawable(resId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "drawable:" + image + "not found");
        }
        return drawable;
    }
}
