package com.brironix.subaru.drive.android.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.purchasing.Receipt;
import com.brironix.subaru.drive.android.utils.ModificationKey;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A store subscription of the user, built from a subscription {@link Receipt}. It is active while it has no end
 * date.
 */
@DatabaseTable
public class Subscription extends ContentImpl<Subscription>
{
	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Subscription, String> _dao = null;

	/**
	 * Created on first use from the injected persistence manager, so the injection must have
	 * happened before the first call.
	 */
	public static Dao<Subscription, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(Subscription.class);
		}
		return _dao;
	}

	/**
	 * Identifies a subscription period: the product and the start date, which stay the same while its end date is
	 * updated.
	 */
	public static final class SubscriptionHashKey
	{
		/**
		 * Either field may be null. Objects.equal and Objects.hashCode accept nulls, and two null
		 * start dates match.
		 */
		private final String _productId;
		private final Date _startDate;

		SubscriptionHashKey(String productId, Date startDate)
		{
			_productId = productId;
			_startDate = startDate;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof SubscriptionHashKey))
			{
				return false;
			}
			SubscriptionHashKey other = (SubscriptionHashKey) obj;
			return Objects.equal(_productId, other._productId) && Objects.equal(_startDate, other._startDate);
		}

		@Override
		public int hashCode()
		{
			return Objects.hashCode(_productId, _startDate);
		}
	}

	@Inject
	LibraryModel _libraryModel;

	@DatabaseField(columnName = "productId")
	protected String _productId = null;
	@DatabaseField(columnName = "startDate")
	protected Date _startDate = null;
	@DatabaseField(columnName = "endDate")
	protected Date _endDate = null;

	/**
	 * Only for ORMLite and injection
	 */
	Subscription()
	{
	}

	Subscription(Receipt receipt)
	{
		super(NEW_INSTANCE);
		_productId = receipt.productId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;
	}

	@Override
	public void postConstruct()
	{
		addToCache(Subscription.class);
		super.postConstruct();
	}

	/**
	 * Takes the end date of a newer receipt of the same subscription.
	 *
	 * @return true if the end date changed
	 */
	public boolean updateWith(ModificationKey key, Receipt receipt)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		// The product and the start date must both match. Dates compare with Date.equals, to the
		// millisecond.
		if (!getHashKey().equals(new SubscriptionHashKey(receipt.productId, receipt.subscriptionStartDate)))
		{
			throw new IllegalArgumentException("A Subscription cannot be updated with the receipt of another subscription");
		}

		List<PropertyChange<Subscription>> changes = null;
		_writeLock.lock();
		try
		{
			// Objects.equal handles a null end date on either side. Going from a date back to null
			// makes the subscription active again.
			if (!Objects.equal(_endDate, receipt.subscriptionEndDate))
			{
				changes = PropertyChange.<Subscription> createList(this, "endDate", _endDate, receipt.subscriptionEndDate);
				_endDate = receipt.subscriptionEndDate;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		// The change is dispatched after unlocking, so listeners run without this subscription's
		// lock held.
		if (changes != null)
		{
			_changedSignal.dispatch(changes);
		}
		return changes != null;
	}

	public SubscriptionHashKey getHashKey()
	{
		// A new key is built on each call. Keys are equal by value, so they work as map keys.
		return new SubscriptionHashKey(_productId, _startDate);
	}

	/**
	 * @return the end of the subscription, or null while it is active
	 */
	public Date getEndDate()
	{
		return _endDate;
	}

	/**
	 * The key of the library model may change its subscriptions.
	 */
	@Override
	public boolean validateKey(ModificationKey key)
	{
		// Without an injected library model, only this subscription's own key passes.
		return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
	}

	/**
	 * A subscription has no content to download.
	 */
	@Override
	public long getDownloadSize()
	{
		return 0;
	}

	@Override
	protected Dao<Subscription, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	public String toString()
	{
		return "[Subscription " + _productId + " " + _startDate + "-" + _endDate + "]";
	}
}
