/*
 * Shared static settings for the billing bridge: the public key read when billing starts, the
 * three type tags AddIapItems matches to choose a product list, those lists, which the purchase
 * and inventory listeners consult, and the Unity target names. Each message to Unity is a tag,
 * then "|", then a payload, for example Canceled|coin_pack.
 */
package com.melnotro.sg_sdklibary;

import java.util.ArrayList;
import java.util.List;

public class SG_Config {

    //使用IAP
    public static String IAP_BASE64ENCODEDPUBLICKEY = "";

    //商品类型
    public final static String IAP_TYPE_CONSUME = "SKU_consumes";
    public final static String IAP_TYPE_NOCONSUME = "SKU_noconsumes";
    public final static String IAP_TYPE_SUBSCRIBE = "SKU_subscribes";

    //定义商品列表的List
    public static List<String> SKU_consumes = new ArrayList<String>();
    public static List<String> SKU_noconsumes = new ArrayList<String>();
    public static List<String> SKU_subscribes = new ArrayList<String>();

    public final static String UNITY_OBJECT_NAME = "SG_SDKManager";//统一通信名称1"SG_SDKManager"
    public final static String UNITY_METHOD_NAME = "JavaCall"; //统一通信名称2"JavaCall"
    public final static String CallBack_Tag = "|"; //成功标记，用于在Unity中切割

    public final static String CALLBACK_IAP_CANCELED = "Canceled"; //回调标签：取消
    public final static String CALLBACK_IAP_PURCHASED = "Purchase"; //回调标签：内购成功
    public final static String CALLBACK_IAP_RESTORE = "Restore"; //回调标签：一次性商品购买已恢复
    public final static String CALLBACK_IAP_SUBS = "Subs"; //回调标签：订阅商品信息返回
    public final static String CALLBACK_IAP_VERIFY = "Verify";

}
