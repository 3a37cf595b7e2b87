/*
 * Registers a provider named AndroidKeyStore on every application onCreate and keeps its keys in
 * one static map, which each onCreate empties. Unlike the device's keystore, the keys do not
 * outlive the run. Only the alias and key size are read from the KeyGenParameterSpec, and any
 * user-authentication requirement in it is ignored.
 */
package stubs;

import android.app.Application;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider of that
 * name with a KeyStore (load, getKey, deleteEntry) and an AES KeyGenerator that takes the app's
 * KeyGenParameterSpec (alias, key size). Keys are kept by alias in memory; the AES work itself stays
 * with the JDK's Cipher. It does not check the user: the biometric prompt stands for that. Installed
 * anew, empty, whenever Robolectric creates the application (registered in robolectric.properties).
 */
@Implements(Application.class)
public class AndroidKeyStoreStub extends ShadowApplication {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  @Implementation
  protected void onCreate() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Provider p = new Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    };
    p.put("KeyStore.AndroidKeyStore", Store.class.getName());
    p.put("KeyGenerator.AES", Generator.class.getName());
    Security.addProvider(p);
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
        g.init(spec.getKeySize());
        SecretKey k = g.generateKey();
        KEYS.put(spec.getKeystoreAlias(), k);
        return k;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream in, char[] password) {
    }

    // Only keys made by the generator live here: no certificates, no imported entries.
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream out, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
