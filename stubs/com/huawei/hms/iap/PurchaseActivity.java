package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Huawei's purchase screen: nobody pays here, so it returns at once naming its order, with
 * RESULT_OK only when the order has been set paid (IapService.setPaid).
 */
public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderId = getIntent().getStringExtra(IapService.EXTRA_ORDER_ID);
        setResult(IapService.isPaid(this, orderId) ? RESULT_OK : RESULT_CANCELED,
                new Intent().putExtra(IapService.EXTRA_ORDER_ID, orderId));
        finish();
    }
}
