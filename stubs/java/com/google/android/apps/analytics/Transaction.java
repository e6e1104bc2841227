// Stand-in for Google Analytics v1's Transaction: an e-commerce order, made by Transaction.Builder.
package com.google.android.apps.analytics;

/**
 * Holds an order as Transaction.Builder took it, with tax and shipping defaulting to 0; only
 * getOrderId reads a value back, unlike the SDK's getters for every field.
 */
public class Transaction {
	private final String orderId;
	private final double totalCost;
	private final double totalTax;
	private final String storeName;
	private final double shippingCost;

	private Transaction(Builder b) {
		orderId = b.orderId;
		totalCost = b.totalCost;
		totalTax = b.totalTax;
		storeName = b.storeName;
		shippingCost = b.shippingCost;
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	public String toString() {
		return "Transaction[orderId=" + orderId + ", store=" + storeName + ", total=" + totalCost + ", tax=" + totalTax
				+ ", shipping=" + shippingCost + "]";
	}

	public static class Builder {
		private final String orderId;
		private final double totalCost;
		private double totalTax = 0;
		private String storeName = null;
		private double shippingCost = 0;

		public Builder(String orderId, double totalCost) {
			this.orderId = orderId;
			this.totalCost = totalCost;
		}

		public Builder setTotalTax(double totalTax) {
			this.totalTax = totalTax;
			return this;
		}

		public Builder setStoreName(String storeName) {
			this.storeName = storeName;
			return this;
		}

		public Builder setShippingCost(double shippingCost) {
			this.shippingCost = shippingCost;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}
}
