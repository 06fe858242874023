package app.crypto;

import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Where the request-signing key comes from.
 */
public enum KeySource {

    /**
     * A .properties resource on the class path with {@code key} (the key bytes in Base64) and an
     * optional {@code algorithm} (HmacSHA1 by default).
     */
    FILE {
        @Override
        public Mac loadMac(String resourcePath) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
            Properties properties = new Properties();
            try (InputStream in = KeySource.class.getResourceAsStream(resourcePath)) {
                if (in == null) {
                    throw new FileNotFoundException(resourcePath);
                }
                properties.load(in);
            }
            String key = properties.getProperty("key");
            if (key == null) {
                throw new InvalidKeyException("no key in " + resourcePath);
            }
            String algorithm = properties.getProperty("algorithm", "HmacSHA1");
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(Base64.decode(key.trim(), Base64.DEFAULT), algorithm));
            return mac;
        }
    };

    public abstract Mac loadMac(String resourcePath) throws IOException, InvalidKeyException, NoSuchAlgorithmException;
}
