// Stands in for the Tapjoy offer-wall SDK's points callback.
package com.tapjoy;

public interface TapjoyNotifier {

    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
