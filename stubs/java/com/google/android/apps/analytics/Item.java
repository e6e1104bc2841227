// Stand-in for Google Analytics v1's Item: one line of an e-commerce order, made by Item.Builder.
package com.google.android.apps.analytics;

/**
 * Holds one order line as Item.Builder took it; only getOrderId reads a value back here, while the
 * SDK's Item also has a getter for each other field.
 */
public class Item {
	private final String orderId;
	private final String itemSKU;
	private final double itemPrice;
	private final long itemCount;
	private final String itemCategory;
	private final String itemName;

	private Item(Builder b) {
		orderId = b.orderId;
		itemSKU = b.itemSKU;
		itemPrice = b.itemPrice;
		itemCount = b.itemCount;
		itemCategory = b.itemCategory;
		itemName = b.itemName;
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	public String toString() {
		return "Item[orderId=" + orderId + ", sku=" + itemSKU + ", name=" + itemName + ", category=" + itemCategory
				+ ", price=" + itemPrice + ", count=" + itemCount + "]";
	}

	public static class Builder {
		private final String orderId;
		private final String itemSKU;
		private final double itemPrice;
		private final long itemCount;
		private String itemCategory = null;
		private String itemName = null;

		public Builder(String orderId, String itemSKU, double itemPrice, long itemCount) {
			this.orderId = orderId;
			this.itemSKU = itemSKU;
			this.itemPrice = itemPrice;
			this.itemCount = itemCount;
		}

		public Builder setItemCategory(String itemCategory) {
			this.itemCategory = itemCategory;
			return this;
		}

		public Builder setItemName(String itemName) {
			this.itemName = itemName;
			return this;
		}

		public Item build() {
			return new Item(this);
		}
	}
}
