package com.normetro.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The TLS tests' key: a PKCS#12 key made by keytool, and an SSLContext that trusts its certificate. */
public final class SelfSignedKey {

    public static final String PASSWORD = "changeit";

    private SelfSignedKey() { }

    /** Makes dir/relay.p12, an EC key for CN=localhost stored under PASSWORD; answers its file. */
    public static Path make(Path dir) throws Exception {
        Path file = dir.resolve("relay.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    /** An SSLContext that trusts the certificate in file and, if serving, offers its key too. */
    public static SSLContext context(Path file, boolean serving) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManager[] keys = null;
        if (serving) {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, PASSWORD.toCharArray());
            keys = factory.getKeyManagers();
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys, trust.getTrustManagers(), null);
        return context;
    }
}
