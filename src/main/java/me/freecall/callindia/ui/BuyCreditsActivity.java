/*
 * Shows the balance, then polls BillingManager every 300 ms on the main thread until its products
 * have loaded, and adds one purchase button per product. The activity registers as
 * BillingManager's listener in onCreate and clears that, along with any pending poll, in
 * onDestroy. This stops callbacks and posted checks together with the screen. Purchase callbacks
 * can arrive off the main thread, so each one posts its toast and balance refresh back to the UI
 * thread.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.account.AccountManager;
import app.billing.BillingManager;
import app.billing.ProductInfo;

import net.whatscall.goodcall.R;

/**
 * The store's credit products. BillingManager loads them in the background, so its state is
 * checked until the loading ends.
 */
public class BuyCreditsActivity extends AppCompatActivity implements BillingManager.BillingListener {
    protected static final long STATE_CHECK_MILLIS = 300;

    protected TextView balanceText;
    protected TextView stateText;
    protected LinearLayout productList;
    /**
     * Created during construction on the main thread, so posted checks run on the main looper and
     * may touch views.
     */
    protected Handler handler = new Handler();
    /**
     * One shared Runnable instance lets removeCallbacks in onDestroy cancel whichever check is
     * still queued.
     */
    protected Runnable showProducts = new Runnable() {
        @Override
        public void run() {
            showProducts();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_buy_credits);
        balanceText = (TextView) findViewById(R.id.buy_credits_balance);
        stateText = (TextView) findViewById(R.id.buy_credits_state);
        productList = (LinearLayout) findViewById(R.id.buy_credits_list);
        updateBalanceText();
        BillingManager.peekInstance().setListener(this);
        // A refresh is requested, and showProducts then checks the state at once, polling while it
        // reads 2.
        BillingManager.peekInstance().refresh();
        showProducts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared and the pending poll removed, so neither a purchase callback nor
        // a queued check reaches this finished screen's views.
        BillingManager.peekInstance().setListener(null);
        handler.removeCallbacks(showProducts);
    }

    protected void updateBalanceText() {
        balanceText.setText(getString(R.string.my_credit_text, AccountManager.currentInstance().getBalance()));
    }

    protected void showProducts() {
        int state = BillingManager.peekInstance().getState();
        // 2: still loading.
        if (state == 2) {
            handler.postDelayed(showProducts, STATE_CHECK_MILLIS);
            return;
        }
        // Any state other than 0 or 2 is shown as unavailable and stops polling for good.
        if (state != 0) {
            stateText.setText(R.string.buy_credits_unavailable);
            return;
        }
        // State 0 means loaded: the state line is hidden and buttons are added once, since polling
        // has ended.
        stateText.setVisibility(View.GONE);
        for (final ProductInfo product : BillingManager.peekInstance().getProducts()) {
            String text = getString(R.string.buy_credits_item, product.credits, product.price);
            // price is the main figure. A displayPrice that differs from it is appended through
            // the buy_credits_was text.
            if (!product.displayPrice.equals(product.price)) {
                text += " " + getString(R.string.buy_credits_was, product.displayPrice);
            }
            Button button = new Button(this);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A nonzero return means the purchase did not start, so only the error toast
                    // appears.
                    if (BillingManager.peekInstance().purchaseCredits(BuyCreditsActivity.this, product.sku) != 0) {
                        Toast.makeText(BuyCreditsActivity.this, R.string.error_product_wrong, Toast.LENGTH_LONG).show();
                    }
                }
            });
            productList.addView(button);
        }
    }

    @Override
    public void onPurchaseStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BuyCreditsActivity.this, R.string.buy_credits_processing, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 0: credited; 1: the store's payment was not completed; -1001: the backend did not credit it.
     * Called on the network thread for a reported purchase.
     */
    @Override
    public void onPurchaseResult(final int result, boolean initedByUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The failure text is the default, covering -1001 and any code other than 0 or 1.
                int message = R.string.buy_credits_failed;
                if (result == 0) {
                    message = R.string.buy_credits_done;
                } else if (result == 1) {
                    message = R.string.buy_credits_unpaid;
                }
                Toast.makeText(BuyCreditsActivity.this, message, Toast.LENGTH_LONG).show();
                // The balance is reread after every result, failures included.
                updateBalanceText();
            }
        });
    }
}
