/*
 * Signs a URL by running a shared Mac over its first 255 characters plus the current millisecond
 * timestamp. The digest is encoded Base64-style with Base64Alphabet.CHARS and then URL-encoded.
 * The timestamp is appended as msgpad and the signature as md. The Mac loads once under lock, from
 * a properties file on the first signUrl unless initKey ran earlier.
 */
package app.signing;

import app.crypto.Base64Alphabet;
import app.crypto.KeySource;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.concurrent.Executors;

import javax.crypto.Mac;

public class RequestSigner {

    public static Mac mac;
    public static final Object lock = new Object();

    static {
        Executors.newFixedThreadPool(2);
    }

    public static void initKey(KeySource keySource, String resourcePath) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        synchronized (lock) {
            // Rechecked inside the lock so that concurrent first calls load the key only once.
            if(mac == null) {
                mac = keySource.loadMac(resourcePath);
            }
        }
    }

    public static String signUrl(final String src) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

        if (mac == null) {
            initKey(KeySource.FILE, "/NHNAPIGatewayKey.properties");
        }

        final Mac mac = RequestSigner.mac;
        final String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());

        // Sign
        String truncatedUrl = src.substring(0, Math.min(255, src.length()));

        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        // Only the first 255 characters are signed, but the full src is returned; a 300-character
        // URL is signed on its first 255.
        String message = sb.append(truncatedUrl).append(timestamp).toString();

        byte[] digest = null;

        // 위변조 검증을 위해 MAC 수행
        synchronized (mac) {
            // The shared Mac keeps state, so doFinal runs under its monitor to keep concurrent
            // signatures from mixing.
            digest = mac.doFinal(message.getBytes());
        }

        // Sign 값 인코딩
        // Base64 - 자체 라이브러리 사용

        final int digestLength = digest.length;
        // A 32-byte digest gives fullGroups 10 and rem 2, so the loop writes 40 characters and the
        // tail adds three more plus one "=". That totals 44, matching the capacity 4*((32+2)/3).
        final int fullGroups = digestLength / 3;
        final int rem = digestLength - fullGroups * 3;

        StringBuffer buf = new StringBuffer(4 * ((digestLength + 2) / 3));

        char[] alphabet = Base64Alphabet.CHARS;
        int ptr = 0;
        for (int i = 0; i < fullGroups; i++) {
            int byte0 = digest[ptr++] & 0xff;
            int byte1 = digest[ptr++] & 0xff;
            int byte2 = digest[ptr++] & 0xff;
            // Each 3 bytes become four 6-bit indices: the top 6 bits of byte0; its low 2 bits with
            // the top 4 of byte1; the low 4 of byte1 with the top 2 of byte2; and the low 6 of
            // byte2.
            buf.append(alphabet[byte0 >> 2]);
            buf.append(alphabet[(byte1 >> 4) | ((byte0 << 4) & 0x3f)]);
            buf.append(alphabet[(byte2 >> 6) | ((byte1 << 2) & 0x3f)]);
            buf.append(alphabet[byte2 & 0x3f]);
        }
        switch (rem) {
            case 0 :
                // 0-case
                break;
            case 1 :
                int byte0 = digest[ptr++] & 0xff;
                buf.append(alphabet[byte0 >> 2]);
                buf.append(alphabet[(byte0 <<4) & 0x3f]);
                buf.append("==");
                break;
            case 2 :
                byte0 = digest[ptr++] & 0xff;
                int byte1 = digest[ptr++] & 0xff;
                buf.append(alphabet[byte0 >> 2]);
                buf.append(alphabet[(byte1 >> 4) | ((byte0 << 4) & 0x3f)]);
                buf.append(alphabet[(byte1 << 2) & 0x3f]);
                buf.append("=");
                break;
        }
        // URL-encoding turns the padding "=" into %3D, so it survives as a query value.
        String signature = URLEncoder.encode(buf.toString(), "utf-8");

        // 최종 Signed URL
        sb.setLength(0);
        // Joins with "&" when src already has a query string, and otherwise starts one with "?".
        sb.append(src).append(src.contains("?") ? "&" : "?")
                .append("msgpad=").append(timestamp).append("&")
                .append("md=").append(signature);
        return sb.toString();
    }
}
