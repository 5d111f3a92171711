package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's UserDataResponse: its status only. */
public class UserDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	/**
	 * There is no user data, such as the user ID or marketplace, which Amazon's class also
	 * carries.
	 */
	private final RequestStatus requestStatus;

	public UserDataResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
