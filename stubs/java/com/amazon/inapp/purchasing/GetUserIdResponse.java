package com.amazon.inapp.purchasing;

/**
 * Stand-in (the store's SDK is not served): the answer to a user id request.
 */
public class GetUserIdResponse {
	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
