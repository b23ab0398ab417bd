// Stands in for the Tapjoy offer-wall SDK's spend callback.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {

    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
