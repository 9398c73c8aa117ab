/*
 * STAND-IN for the licence server, which can't be had here. It is not the real server: it
 * always refuses. An HTTPS server on localhost (certificate for "localhost" in localhost.p12
 * beside this module's classes) that answers every activation request with usageValid false
 * and a failure message computed from the request.
 */
package com.telteren.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Licence server stand-in: always refuses.
 */
public final class LicenseServerStub
{
  /** Password of localhost.p12. */
  private static final String KEYSTORE_PASSWORD = "changeit";

  private static final String[] REQUIRED = {
    "productUUID", "versionNumber", "registrationCode", "activationCode", "internalIP", "machineId"};

  /**
   * Starts the stand-in.
   *
   * @param args the port to listen on, e.g. 8443
   */
  public static void main(String[] args) throws Exception
  {
    HttpsServer server = start(Integer.parseInt(args[0]));
    System.out.println("Licence server stand-in (always refuses) on https://localhost:"
        + server.getAddress().getPort() + "/");
  }

  /**
   * Starts the stand-in on localhost.
   *
   * @param port the port, or 0 for a free one
   * @return the running server
   */
  public static HttpsServer start(int port) throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    InputStream in = LicenseServerStub.class.getResourceAsStream("/localhost.p12");
    keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
    in.close();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> {
      byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    return server;
  }

  /**
   * @param query the request's raw query string
   * @return the refusal, naming the codes received or the first parameter missing
   */
  static String answer(String query)
  {
    Map<String, String> params = new HashMap<String, String>();
    if (query != null)
    {
      for (String pair : query.split("&"))
      {
        int eq = pair.indexOf('=');
        if (eq > 0)
        {
          params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    String msg = null;
    for (String name : REQUIRED)
    {
      if (msg == null && !params.containsKey(name))
      {
        msg = "Activation refused: the request has no " + name + ".";
      }
    }
    if (msg == null)
    {
      msg = "Activation refused: registration code " + params.get("registrationCode")
          + " with activation code " + params.get("activationCode") + " is not valid.";
    }
    msg = msg.replace("&", "&amp;").replace("<", "&lt;");
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<serverResponse><usageValid>false</usageValid>"
        + "<failureMsg>" + msg + "</failureMsg></serverResponse>\n";
  }
}
