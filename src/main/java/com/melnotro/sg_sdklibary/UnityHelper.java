/*
 * Bridge utilities: callUnityMethod delivers every callback string to the fixed GameObject and
 * method named in SG_Config, and getAndroidIdFromSetting turns the device's Android ID into an
 * upper-case MD5 hex string.
 */
package com.melnotro.sg_sdklibary;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 說明：統一通信名稱
 */
public class UnityHelper {

    /***
     * 寫死callUnityMethod，執行unity腳本
     * @param message
     */
    public static void callUnityMethod(Object message) {
        // 呼叫Unity 指定GameObject.Fuction
        UnityPlayer.UnitySendMessage(SG_Config.UNITY_OBJECT_NAME, SG_Config.UNITY_METHOD_NAME, "" + message);
    }

    /**
     * 獲取運行設備的Id（Android Id + MD5）
     *
     * @param ctx
     * @return
     */
    public static String getAndroidIdFromSetting(Context ctx) {
        // Android Id + MD5 (32碼)
        return md5(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
    }

    /**
     * Md5 摘要
     *
     * @param plainText 原文
     * @return Md5結果
     */
    private static String md5(String plainText) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(plainText.getBytes());
            byte[] md = md5.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md.length; i++) {
                // Masking with 0xFF keeps each byte unsigned and the loop pads to two digits, so
                // byte -1 gives ff and byte 10 gives 0a; the 16 digest bytes yield 32 hex
                // characters.
                String s = Integer.toHexString(md[i] & 0XFF);
                while (s.length() < 2)
                    s = "0" + s;
                sb.append(s);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable the empty string is returned, and the caller's toUpperCase
            // leaves it empty.
            return "";
        }
    }
}
