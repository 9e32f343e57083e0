package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.util.DeviceInfo;

/**
 * Returns builders rather than built requests, so callers can add options such as setCacheable
 * before calling build. The PIN and the org id are read when the factory method is called, not
 * when the request is sent.
 */
public final class RequestFactory {

	public static Request.RequestBuilder
	paymentMethodsRequest(NetworkCallback connection, IdlingContext idlingListener) {
		// The selected org id is concatenated without escaping, so it must not contain XML markup.
		String payload =
				"<selectedOrgId>" + DeviceInfo.getKvpId() + "</selectedOrgId>";
		return new Request.RequestBuilder()
				.setConnection(connection)
				.setProcessName("web.FetchPaymentMethodsUnifiedProcess")
				.setPayload(payload)
				.setPin(DeviceInfo.getPin())
				.setIdlingListener(idlingListener);
	}

    public static Request.RequestBuilder
        controlQuestionRequest(NetworkCallback connection, IdlingContext idlingListener) {
            String payload = "<orgId>" + DeviceInfo.getKvpId() + "</orgId>";
        // No PIN is set for this request, and forceLogin is enabled.
        return new Request.RequestBuilder()
            .setConnection(connection)
            .setProcessName("generic.FetchControlQuestionProcess")
            .setPayload(payload)
			.setForceLogin()
            .setIdlingListener(idlingListener);
    }

	public static Request.RequestBuilder
        listOrganisationsRequest(NetworkCallback connection, IdlingContext idlingListener) {
		// No payload or PIN is set here; the data name is the fixed value
		// "listOrganisations".
		return new Request.RequestBuilder()
				.setConnection(connection)
				.setProcessName("generic.ListOrganisationProzess")
				.setDataName("listOrganisations")
				.setIdlingListener(idlingListener);
	}

    public static Request.RequestBuilder
        cancelCustomerRequest(NetworkCallback connection, IdlingContext idlingListener, String customerId) {
        // customerId is inserted without escaping; a null value produces the text "null" inside
        // the element.
        String payload = "<kundeId>" + customerId + "</kundeId>";
        return new Request.RequestBuilder()
                .setConnection(connection)
                .setProcessName("logpay.CancelCustomerProcess")
                .setPayload(payload)
                .setPin(DeviceInfo.getPin())
                .setIdlingListener(idlingListener);
    }
}
