package com.amazon.device.iap.model;

import java.util.Map;

/** Stand-in for Amazon IAP's ProductDataResponse: the products found, by sku. */
public class ProductDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	/**
	 * Unlike Amazon's class, this one has no request ID, no user data and no unavailable skus.
	 */
	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
		this.requestStatus = requestStatus;
		this.productData = productData;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}
}
