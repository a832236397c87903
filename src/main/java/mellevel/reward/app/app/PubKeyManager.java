/*
 * Pins a server's public key in two steps. checkServerTrusted first runs the chain through every
 * default platform trust manager. It then compares the hex form of the leaf certificate's encoded
 * public key with the key given to the constructor, and throws CertificateException on any
 * failure. Client certificates are always refused, and no issuers are offered.
 */
package mellevel.reward.app.app;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its chain is valid and the leaf's public key, encoded and in hex,
 * is the pinned one.
 */
public class PubKeyManager implements X509TrustManager {
    private final String publicKey;

    public PubKeyManager(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            // Every default trust manager must accept the chain. A failure in any of them is
            // wrapped below as "Server chain not trusted".
            for (TrustManager trustManager : factory.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException("Server chain not trusted", e);
        }
        // Signum 1 reads the encoded key bytes as an unsigned number. toString(16) drops leading
        // zeros and gives lower case, so bytes 0x30 0x82 become "3082"; hence the case-insensitive
        // compare.
        String encoded = new BigInteger(1, chain[0].getPublicKey().getEncoded()).toString(16);
        if (!publicKey.equalsIgnoreCase(encoded)) {
            throw new CertificateException("Server public key is not the pinned one");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not checked");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
