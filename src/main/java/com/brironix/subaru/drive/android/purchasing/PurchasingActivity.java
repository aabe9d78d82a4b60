package com.brironix.subaru.drive.android.purchasing;

import android.content.Intent;

import com.brironix.subaru.drive.android.utils.DpsFragmentActivity;

import javax.inject.Inject;

/**
 * Activity that will be asked for an instance of PurchasingService
 * If you need to make a purchase, the activity needs to extend this class so it can receive the purchase activity callback
 */
public abstract class PurchasingActivity extends DpsFragmentActivity {

    @Inject PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Every result is forwarded without calling super, and the handled flag is ignored. The
     * factory may have no active service, in which case the result is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        if(_purchasingServiceFactory.getPurchasingService() != null) {
            _purchasingServiceFactory.getPurchasingService()
                        .handleActivityResult(requestCode, resultCode, data);
        }
    }

}
