/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchaseResponse: the store's answer to a
 * purchase request.
 */
package com.amazon.inapp.purchasing;

/**
 * Carries no receipt or user id, unlike the SDK's answer.
 */
public final class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, ALREADY_ENTITLED, FAILED, INVALID_SKU }

    private final String m_requestId;
    private final PurchaseRequestStatus m_status;

    PurchaseResponse(String requestId, PurchaseRequestStatus status) {
        m_requestId = requestId;
        m_status = status;
    }

    public String getRequestId() {
        return m_requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return m_status;
    }
}
