/*
 * Lazily creates, caches and returns the single PurchasingService for the marketplace in the
 * injected settings, either Google or Amazon. The method is synchronized so that two first calls
 * at the same time cannot create two services. Both fields are filled by injection after
 * construction, so getPurchasingService must not be called before injection.
 */
package com.brironix.subaru.drive.android.purchasing;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.library.model.Marketplace;
import com.brironix.subaru.drive.android.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory
{
    private PurchasingService enabledPurchasingService = null;

    @Inject
    SettingsService _settingsService;

    @Inject
    LoggingService _loggingService;

    @Inject
    public PurchasingServiceFactory(){}

    public synchronized PurchasingService getPurchasingService()
    {
        // For any other marketplace, such as SAMSUNG, no service is created and null is returned,
        // and the check repeats on every call.
        if (enabledPurchasingService == null)
        {
            if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
            {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService(_loggingService);
            }
            else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
            {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                AmazonPurchasingManager manager = new AmazonPurchasingManager();
                enabledPurchasingService = new AmazonPurchasingService(manager);
            }
        }
        return enabledPurchasingService;
    }
}
