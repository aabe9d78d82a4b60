// Stand-in for the Amazon in-app purchasing SDK's catalogue item: one product the store sells.
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		ENTITLED, SUBSCRIPTION, CONSUMABLE
	}

	private final String _sku;
	private final ItemType _itemType;
	private final String _price;
	private final String _title;
	private final String _description;

	Item(String sku, ItemType itemType, String price, String title, String description) {
		_sku = sku;
		_itemType = itemType;
		_price = price;
		_title = title;
		_description = description;
	}

	public String getSku() {
		return _sku;
	}

	public ItemType getItemType() {
		return _itemType;
	}

	public String getPrice() {
		return _price;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}
}
