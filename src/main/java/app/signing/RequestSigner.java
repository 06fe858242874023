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

/**
 * Appends a MAC signature and the timestamp it covers to a URL as query parameters.
 */
public class RequestSigner {

    public static Mac mac;
    public static final Object lock = new Object();

    static {
        Executors.newFixedThreadPool(2);
    }

    /**
     * The key loads at most once. Later calls keep the first Mac whatever their arguments.
     */
    public static void initKey(KeySource keySource, String resourcePath) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        synchronized (lock) {
            if(mac == null) {
                mac = keySource.loadMac(resourcePath);
            }
        }
    }

    public static String signUrl(final String src) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

        // The default key is loaded lazily on first use.
        if (mac == null) {
            initKey(KeySource.FILE, "/NHNAPIGatewayKey.properties");
        }

        // Reads the static field once, so the same instance is both locked and used.
        final Mac mac = RequestSigner.mac;
        final String mls = String.valueOf(0L + Calendar.getInstance().getTimeInMillis());

        // Sign
        String mdL = src.substring(0, Math.min(255, src.length()));

        // The MAC input is at most the first 255 chars of src plus the millisecond timestamp. For
        // example, a 300-char URL contributes only its first 255 chars.
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        String msgL = sb.append(mdL).append(mls).toString();

        byte[] mdN = null;

        // 위변조 검증을 위해 MAC 수행
        synchronized (mac) {
            // Mac instances are not thread-safe, hence the lock. doFinal also resets the Mac for
            // the next call.
            mdN = mac.doFinal(msgL.getBytes());
        }

        // Sign 값 인코딩
        // Base64 - 자체 라이브러리 사용

        final int mdNL = mdN.length;
        // Counts full 3-byte groups. A 20-byte MAC gives 6 groups and 2 leftover bytes, which
        // encode to 28 chars.
        final int b64 = mdNL / 3;
        final int rem = mdNL - b64 * 3;

        StringBuffer buf = new StringBuffer(4 * ((mdNL + 2) / 3));

        char[] alfa = Base64Alphabet.CHARS;
        int ptr = 0;
        for (int i = 0; i < b64; i++) {
            int byte0 = mdN[ptr++] & 0xff;
            int byte1 = mdN[ptr++] & 0xff;
            int byte2 = mdN[ptr++] & 0xff;
            buf.append(alfa[byte0 >> 2]);
            buf.append(alfa[(byte1 >> 4) | ((byte0 << 4) & 0x3f)]);
            buf.append(alfa[(byte2 >> 6) | ((byte1 << 2) & 0x3f)]);
            buf.append(alfa[byte2 & 0x3f]);
        }
        switch (rem) {
            case 0 :
                // 0-case
                break;
            case 1 :
                int byte0 = mdN[ptr++] & 0xff;
                buf.append(alfa[byte0 >> 2]);
                buf.append(alfa[(byte0 <<4) & 0x3f]);
                buf.append("==");
                break;
            case 2 :
                byte0 = mdN[ptr++] & 0xff;
                int byte1 = mdN[ptr++] & 0xff;
                buf.append(alfa[byte0 >> 2]);
                buf.append(alfa[(byte1 >> 4) | ((byte0 << 4) & 0x3f)]);
                buf.append(alfa[(byte1 << 2) & 0x3f]);
                buf.append("=");
                break;
        }
        // URL-encoded so that the '=' padding cannot break the query string.
        String msgN = URLEncoder.encode(buf.toString(), "utf-8");

        // 최종 Signed URL
        sb.setLength(0);
        // Uses "&" when src already has a query. msgpad carries the same timestamp that went into
        // the MAC.
        sb.append(src).append(src.contains("?") ? "&" : "?")
                .append("msgpad=").append(mls).append("&")
                .append("md=").append(msgN);
        return sb.toString();
    }
}
