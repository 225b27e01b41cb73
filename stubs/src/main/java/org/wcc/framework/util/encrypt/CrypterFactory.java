package org.wcc.framework.util.encrypt;

/**
 * Stand-in for the factory of the outside security library, which no registry serves. Only the
 * AES_CBC algorithm is known.
 */
public final class CrypterFactory {
    private CrypterFactory() {
    }

    public static Crypter getCrypter(String algorithm) {
        if (!"AES_CBC".equals(algorithm)) {
            throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        }
        return new Crypter();
    }
}
