package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.R;
import com.brironix.subaru.drive.android.ViewerException;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.exceptions.PurchasingException;
import com.brironix.subaru.drive.android.model.FolioFactory;
import com.brironix.subaru.drive.android.model.Subscription;
import com.brironix.subaru.drive.android.purchasing.PurchasingService;
import com.brironix.subaru.drive.android.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * The Subscribe operation makes sure the subscribed receipt is entitled and the
 * entitlement is registered in the library.
 * 
 */
public class Subscribe extends Operation<Void> {
	
	/**
	 * Constructor.
	 * 
	 * @param libraryModel
	 *            the library model where we add our newly owned subscription.
	 * @param productId
	 *            the product ID of the subscription.
	 * @param response
	 *            the purchase response containing the subscription receipt to be
	 *            registered.
	 */
	protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
		// The operation is tied to the library model, so it is made its owner once injection is
		// done.
		super(true);
		this._libraryModel = libraryModel;
		this._response = response;
		this._productId = productId;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		this.setOwner(_libraryModel);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brironix.subaru.drive.android.library.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		// A null response is a failure, not a no-op: the operation fails before any state changes.
		if (_response == null) {
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
		// Only an OK response changes anything. ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR are
		// logged and the operation finishes without throwing. Any other response value fails it.
		if (_response.response == PurchasingService.Response.OK) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
			// A successful response must carry a receipt, because the subscription is built from
			// it.
			if (_response.receipt == null) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}
			
			// here we initialize our new subscription
			Subscription subscription = _folioFactory.createSubscription(_response.receipt);
			// Subscriptions are matched by hash key. A new key is registered with the server
			// first, so if registration throws, nothing is added to the model and nothing is
			// persisted.
			if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
				registerSubscriptionReceipt(_response.receipt);
				// we have a new subscription, add it to subscriptions
				_libraryModel.addSubscriptions(this._key,
						Arrays.asList(subscription));
				
				// persist
				subscription.persist();
				
			} else {
				// For a known key, the subscription is persisted only when updateWith reports a
				// change. A repeated identical receipt causes no write.
				Subscription modifiedSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
				if (modifiedSubscription.updateWith(_key, _response.receipt)) {
					// persist if modifications were done
					modifiedSubscription.persist();
				}
			}
		} else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
			// TODO - implement if necessary
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		} else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
		} else if (_response.response == PurchasingService.Response.ERROR) {
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		} else {
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			throw new PurchasingException("Reponse: " + _response);
		}
	}
	
	/**
	 * Register a subscription receipt on the server.
	 * 
	 * @param receipt
	 *            the receipt which must be validated.
	 */
	private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
		// Every failure comes out as a PurchasingException, and the original exception is only
		// logged, not chained. INVALID_PURCHASE and PUBLICATION_CONFIGURATION carry an alert
		// string id. NOT_FOUND and all other errors carry none, so their alert id is 0.
		try {
			_entitlementService.registerSubscriptionReceipt(receipt);
			return;
		} catch (Exception e) {
			// catch ViewerExceptions that come from validation
			// and turn them into user-friendly alerts.
			if ((e instanceof ViewerException)
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, R.string.purchase_validation_exception_alert_text);
			} else if ((e instanceof ViewerException)
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation "
						+ "reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, R.string.publication_not_configured_alert_text);
			} else if ((e instanceof ViewerException)
					&& ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation "
						+ "reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			}
			// log the failure and fail the operation
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
			throw new PurchasingException("Subscription receipt validation failed.");
		}
	}
	
	// dependencies
	/** Injected entitlement service */
	@Inject
	EntitlementService _entitlementService;
	/** Injected folio factory */
	@Inject
	FolioFactory _folioFactory;
	// our internal participants
	/** The library model */
	private LibraryModel _libraryModel;
	/** The PurchaseResponse for the subscription */
	private PurchasingService.PurchaseResponse _response;
	/** The product ID of the subscription */
	private String _productId;
}
