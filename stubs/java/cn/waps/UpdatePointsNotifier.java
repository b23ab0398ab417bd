// Stands in for the Waps offer-wall SDK's points callback.
package cn.waps;

public interface UpdatePointsNotifier {

    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
