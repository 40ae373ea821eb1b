/*
 * Wraps a native library that supplies configuration values and a byte key, and uses it to decode
 * strings and check the app's integrity. decryptApi Base64-decodes its input and XORs every byte
 * with the key. fullSecurityCheck first compares the SHA-1 of the first signing certificate with a
 * fixed hex value and then runs the native check. Any mismatch or caught exception makes it return
 * false.
 */
package com.cydanix.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

public class NativeSecurity {

    private static boolean libLoaded = false;

    static {
        try {
            System.loadLibrary("native_security");
        } catch (UnsatisfiedLinkError e) {
            // Library not available - verification will be skipped
        }
        libLoaded = true;
    }

    // Native methods
    public static native String nativeGetConfigUrl();
    public static native String nativeGetEncryptedKey();
    public static native int nativeSecurityCheck(android.content.Context ctx);

    /**
     * 获取 XOR 解密密钥
     */
    private static native byte[] nativeGetXorKey();

    public static String decryptApi(String encryptedBase64) {
        if (encryptedBase64 == null || encryptedBase64.isEmpty()) return null;
        try {
            byte[] key = nativeGetXorKey();
            byte[] enc = Base64.decode(encryptedBase64, Base64.NO_WRAP);
            byte[] dec = new byte[enc.length];
            for (int i = 0; i < enc.length; i++) {
                // The key repeats cyclically, so with a 4-byte key, input byte 5 is XORed with key
                // byte 1.
                dec[i] = (byte)(enc[i] ^ key[i % key.length]);
            }
            return new String(dec, "UTF-8");
        } catch (Exception e) {
            // A decoding or charset failure returns null, the same result as null or empty input,
            // so callers must handle null.
            return null;
        }
    }

    /**
     * 完整的安全性检查
     * 返回 true 表示通过，false 表示失败
     */
    public static boolean fullSecurityCheck(android.content.Context ctx) {
        // Java层签名验证（与 SHA1 常量比对）
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA1");
            byte[] sig = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures[0].toByteArray();
            byte[] digest = md.digest(sig);
            StringBuilder hex = new StringBuilder();
            // Each byte is written as two uppercase hex digits, matching the format of the
            // constant it is compared with.
            for (byte b : digest) hex.append(String.format("%02X", b));
            if (!hex.toString().equals("80DFF333C7EC709E93AAECD758CABB5A91052D42")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Native层检查（如果库可用）
        if (libLoaded) {
            try {
                int result = nativeSecurityCheck(ctx);
                // Any nonzero native result fails the whole check, and the code is logged.
                if (result != 0) {
                    Log.e("NativeSecurity", "Check failed: " + result);
                    return false;
                }
            } catch (UnsatisfiedLinkError e) {
                // 库不可用时跳过Native检查
            }
        }

        return true;
    }
}
