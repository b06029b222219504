/*
 * Holds owned purchases keyed by sku. Adding a second purchase with the same sku replaces the
 * first, whatever its item type.
 */
package iap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 玩家已拥有的商品（签名已验证），以商品ID查询。
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
