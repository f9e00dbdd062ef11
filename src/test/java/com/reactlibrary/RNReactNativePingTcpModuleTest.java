/*
 * Checks the ping TCP native module along the path React Native uses. Each test first takes the
 * module from the package list of MainApplication's host, then calls its methods with a callback
 * that appends every argument to a shared list. The result helper needs exactly one pending value
 * per call and consumes it, so calls and checks must alternate. Expected keys are rebuilt locally
 * from digit-multiplied text hashed with SHA-256 or SHA-512, and encryption is recomputed with a
 * JDK AES cipher. The network tests use a loopback server socket on a free port.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ru.galratra.sear.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class RNReactNativePingTcpModuleTest {

  private RNReactNativePingTcpModule module;
  /**
   * JUnit creates a new test instance for each test method, so this list starts empty in every
   * test.
   */
  private final List<Object> results = new ArrayList<>();
  /**
   * Flattens each callback's arguments into results, so a single call with two arguments adds two
   * entries and makes result() fail.
   */
  private final Callback callback = args -> results.addAll(Arrays.asList(args));

  /** The module as React Native gets it: from the packages of MainApplication's host. */
  @Before
  public void moduleFromTheApp() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // getPackages is protected on ReactNativeHost, so it is fetched by reflection and made
    // accessible; invoking it on the host runs MainApplication's override.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    for (Object reactPackage : (List<?>) getPackages.invoke(app.getReactNativeHost())) {
      // If no matching package is listed, module stays null and the getName check fails with a
      // NullPointerException; with several matches, the last one wins.
      if (reactPackage instanceof RNReactNativePingTcpPackage) {
        module = (RNReactNativePingTcpModule) ((RNReactNativePingTcpPackage) reactPackage)
            .createNativeModules(new ReactApplicationContext(app)).get(0);
      }
    }
    assertEquals("RNReactNativePingTcp", module.getName());
  }

  private Object result() {
    // Zero pending values means the callback never ran; two means it ran twice or passed two
    // arguments.
    assertEquals(1, results.size());
    return results.remove(0);
  }

  private static String date(int offset) {
    Calendar now = Calendar.getInstance();
    // The offset is in hours, so -30 can cross one or two calendar days: from 10:00 it reaches
    // 04:00 the previous day, and from 03:00 it reaches 21:00 two days back.
    now.add(Calendar.HOUR_OF_DAY, offset);
    return new SimpleDateFormat("ddMMyyyy").format(now.getTime());
  }

  /** Each digit times factor, hashed, in Base64. */
  private static String digest(String algorithm, String digits, int factor) throws Exception {
    String text = "";
    for (char ch : digits.toCharArray()) {
      // Products are appended as decimal text, so a digit can add two characters: "59" with factor
      // 7 gives "35" then "63", that is "3563".
      text += (ch - '0') * factor;
    }
    return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
  }

  @Test
  public void cryptKeysDoubleEachDigitOfTheDate() throws Exception {
    module.GenerateCryptKey(-30, callback);
    assertEquals(digest("SHA-256", date(-30), 2), result());
    module.GenerateCryptKeyFromString("27091985", callback);
    assertEquals(digest("SHA-256", "27091985", 2), result());
  }

  @Test
  public void signKeysMultiplyEachDigitByTheLength() throws Exception {
    module.genSignKey(5, 7, callback);
    assertEquals(digest("SHA-512", date(5), 7), result());
    module.genSignKeyFromString("31122026", 13, callback);
    assertEquals(digest("SHA-512", "31122026", 13), result());
    module.genSignKeyFromString("31.12.2026", 13, callback);
    // Input containing non-digit characters is expected to yield an empty string instead of a
    // hash.
    assertEquals("", result());
  }

  @Test
  public void encryptIsAesUnderTheSha1OfTheSecretAndDecryptUndoesIt() throws Exception {
    module.encrypt("{\"ping\":1}", "secret", callback);
    String encrypted = (String) result();
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    // SHA-1 yields 20 bytes, and copyOf keeps the first 16 as an AES-128 key. ECB with PKCS5
    // padding uses no IV, so the same text and secret give the same ciphertext, and a fresh cipher
    // can reproduce the module's output.
    byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("secret".getBytes("UTF-8")), 16);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    assertEquals(Base64.getEncoder().encodeToString(cipher.doFinal("{\"ping\":1}".getBytes("UTF-8"))), encrypted);
    module.decrypt(encrypted, "secret", callback);
    assertEquals("{\"ping\":1}", result());
    module.decrypt(encrypted, "other", callback);
    // A wrong secret is expected to produce an empty string, not an exception or garbled text.
    assertEquals("", result());
  }

  @Test
  public void connectSendsTheLineAndCallsBackWithTheReply() throws Exception {
    List<String> received = new ArrayList<>();
    // Port 0 lets the system choose a free port, which getLocalPort then passes to Connect.
    try (ServerSocket server = new ServerSocket(0)) {
      Thread peer = new Thread(() -> {
        try (Socket client = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
          received.add(in.readLine());
          new PrintWriter(client.getOutputStream(), true).println("pong");
          // This second read is expected to receive the terminate message that the module sends
          // after getting the reply; errors are stored as text so the final equality check shows
          // them.
          received.add(in.readLine());
        } catch (Exception e) {
          received.add(e.toString());
        }
      });
      peer.start();
      module.Connect("ping", "127.0.0.1", server.getLocalPort(), callback);
      // Waits at most five seconds for the peer; the server socket then closes as the try block
      // ends.
      peer.join(5000);
    }
    assertEquals("pong", result());
    assertEquals(Arrays.asList("ping", "{ \"command\":\"terminate\"}"), received);
  }

  @Test
  public void connectReportsAFailureAndSkipsNull() throws Exception {
    int closedPort;
    try (ServerSocket server = new ServerSocket(0)) {
      // The server closes when this block ends, so a connection attempt on the freed port is
      // expected to be refused.
      closedPort = server.getLocalPort();
    }
    module.Connect("ping", "127.0.0.1", closedPort, callback);
    assertTrue(((String) result()).startsWith("java.net.ConnectException"));
    // A message of "null" is expected to produce no callback at all, not even an error.
    module.Connect("null", "127.0.0.1", closedPort, callback);
    assertTrue(results.isEmpty());
  }
}
