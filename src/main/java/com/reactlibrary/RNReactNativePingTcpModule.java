/*
 * Exposes React Native callback methods that turn a date or digit string into Base64 SHA hashes,
 * AES-encrypt or decrypt text, and exchange one line over TCP. The key generators shift the
 * current time by an hour offset, format it as ddMMyyyy, rewrite each digit arithmetically, then
 * hash the resulting string. encrypt and decrypt share the static key built by setKey, so each
 * call rebuilds it from its secret before using the cipher. Connect is independent of the crypto
 * methods.
 */
package com.reactlibrary;

import android.util.Base64;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.StandardCharsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RNReactNativePingTcpModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  /**
   * The context is kept alongside the base class copy.
   */
  public RNReactNativePingTcpModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void GenerateCryptKey(int offset, Callback callback) {
    String _key = "";
    try {
      Calendar now = Calendar.getInstance();
      now.setTime(new Date());
      // A negative or positive offset can move the date across midnight, e.g. offset 3 at 22:00
      // yields tomorrow's date.
      now.add(Calendar.HOUR_OF_DAY, offset);
      String date = new SimpleDateFormat("ddMMyyyy").format(now.getTime());
      for (char ch: date.toCharArray()) {
        // Each digit is doubled and its decimal text appended, so "05032024" becomes
        // 0,10,0,6,4,0,4,8, which gives "010064048".
        _key = _key + String.valueOf((Integer.parseInt(Character.toString (ch)) + Integer.parseInt(Character.toString (ch))));
      }
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      _key = Base64.encodeToString(sha.digest(_key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception e) {}
    callback.invoke(_key);
  }

  @ReactMethod
  public void GenerateCryptKeyFromString(String str, Callback callback) {
    String _key = "";
    try {
      // Any non-digit character makes parseInt throw, and the catch sets the key to "". A null str
      // also ends there.
      for (char ch: str.toCharArray()) {
        _key = _key + String.valueOf((Integer.parseInt(Character.toString (ch)) + Integer.parseInt(Character.toString (ch))));
      }
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      _key = Base64.encodeToString(sha.digest(_key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception e) { _key = ""; }
    callback.invoke(_key);
  }

  @ReactMethod
  public void genSignKey(int offset, int length, Callback callback)
  {
    String _signEncoded = "";
    try {
      Calendar now = Calendar.getInstance();
      now.setTime(new Date());
      now.add(Calendar.HOUR_OF_DAY, offset);
      String date = new SimpleDateFormat("ddMMyyyy").format(now.getTime());

      String _sign = "";
      for (char ch: date.toCharArray()) {
        // Each digit is multiplied by length. For example, "05032024" with length 3 gives
        // 0,15,0,9,6,0,6,12, which is "0150960612".
        _sign = _sign + String.valueOf((Integer.parseInt(Character.toString (ch)) * length));
      }

      MessageDigest sha = MessageDigest.getInstance("SHA-512");
      byte[] hash = sha.digest(_sign.getBytes(StandardCharsets.UTF_8));
      _signEncoded = Base64.encodeToString(hash, Base64.NO_WRAP);
      if(!_signEncoded.equals(Base64.encodeToString(hash, Base64.NO_WRAP)))
      {
        return;
      }
    } catch (Exception e) {}
    callback.invoke(_signEncoded);
  }

  @ReactMethod
  public void genSignKeyFromString(String date, int length, Callback callback)
  {
    String _signEncoded = "";
    try {
      String _sign = "";
      for (char ch: date.toCharArray()) {
        // If a non-digit throws here, _signEncoded is still "" and the callback receives that.
        _sign = _sign + String.valueOf((Integer.parseInt(Character.toString (ch)) * length));
      }

      MessageDigest sha = MessageDigest.getInstance("SHA-512");
      byte[] hash = sha.digest(_sign.getBytes(StandardCharsets.UTF_8));
      _signEncoded = Base64.encodeToString(hash, Base64.NO_WRAP);
      if(!_signEncoded.equals(Base64.encodeToString(hash, Base64.NO_WRAP)))
      {
        return;
      }
    } catch (Exception e) {}
    callback.invoke(_signEncoded);
  }

  /**
   * Static state written by setKey and read by encrypt and decrypt right after.
   */
  private static SecretKeySpec secretKey;
  private static byte[] key;

  public static void setKey(String myKey) {
    try {
      key = myKey.getBytes("UTF-8");
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      // SHA-1 yields 20 bytes; only the first 16 are kept, giving a 128-bit AES key.
      key = sha.digest(key);
      key = Arrays.copyOf(key, 16);
      secretKey = new SecretKeySpec(key, "AES");
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      System.out.println("Error while set key: " + e.toString());
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      System.out.println("Error while set key: " + e.toString());
    }
  }

  @ReactMethod
  public void encrypt(String strToEncrypt, String secret, Callback callback) {
    String _encrypted = "";
    try {

      setKey(secret);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      // Any failure, including a null input, leaves "" as the result passed to the callback.
      _encrypted = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.NO_WRAP);
    } catch (Exception e) {
      System.out.println("[][ex]Error while encrypting: " + e.getMessage());
    }
    callback.invoke(_encrypted);
  }

  @ReactMethod
  public void decrypt(String strToDecrypt, String secret, Callback callback) {
    String _decrypted = "";
    try {
      setKey(secret);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      // The decrypted bytes are decoded with the platform default charset, not an explicit UTF-8.
      _decrypted = new String(cipher.doFinal(Base64.decode(strToDecrypt, Base64.NO_WRAP)));
    } catch (Exception e) {
      System.out.println("[][ex]Error while decrypting: " + e.getMessage());
    }
    callback.invoke(_decrypted);
  }

  @ReactMethod
  public void Connect(String encData, String address, int port, Callback callback) {

    // For these inputs the method returns without ever invoking the callback.
    if(encData == null || encData.equals("null") ) return;
    String response;
    Socket ConnectSocket = null;
    PrintWriter out = null;
    BufferedReader in = null;

    try {
      InetAddress serverAddr = InetAddress.getByName(address);
      ConnectSocket = new Socket();
      InetSocketAddress sockaddr = new InetSocketAddress(serverAddr, port);
      // Connect waits up to 5000 ms. Reads then block at most 20000 ms, and the linger value is in
      // seconds.
      ConnectSocket.connect(sockaddr, 5000); //5 second connection timeout
      ConnectSocket.setSoTimeout(20000);
      ConnectSocket.setSoLinger(true, 1000);

      if (ConnectSocket.isConnected()) {
        try {
          in = new BufferedReader(new InputStreamReader(ConnectSocket.getInputStream()));
          out = new PrintWriter(new OutputStreamWriter(ConnectSocket.getOutputStream()));
          out.println(encData);
          out.flush();
          // Only the first line of the reply is returned. It is null if the server closes without
          // sending one.
          response = in.readLine();
        } catch (IOException ioException) {
          response = ioException.toString();
        } finally {
          //close all streams & socket
          try {
            // A terminate command is sent before closing. If stream setup failed, out is null, and
            // the resulting NullPointerException falls to the outer catch, which reports it as the
            // response.
            out.println("{ \"command\":\"terminate\"}");
            out.flush();
            out.close();
            in.close();
            ConnectSocket.close();
          } catch (IOException ioException) {
            // A close failure replaces any response already read.
            response = ioException.toString();
          }
        }
      } else {
        response = "No connection";
      }
    } catch (Exception e) {
      response = e.toString();
    }
    callback.invoke(response);
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this name in NativeModules.
    return "RNReactNativePingTcp";
  }
}
