// Stand-in for the SDK's backend (collector.valravik.com, growth.valravik.com), out of reach here:
// HTTPS on 127.0.0.1:443, where stubs/hosts maps both names, with a self-signed certificate made by
// keytool and trusted by this JVM's HttpsURLConnection. It serves what its caller put under a path
// and records each request.
package com.valravik.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Backend
{
  private static final char[] PASSWORD = "backend".toCharArray();

  private static Backend sRunning;

  private final Map<String, byte[]> mServed = new ConcurrentHashMap<>();

  private final List<Request> mRequests = new ArrayList<>();

  /**
   * Starts the backend, or empties the one already running.
   */
  public static synchronized Backend start() throws Exception
  {
    if(sRunning == null)
      sRunning = new Backend();
    sRunning.mServed.clear();
    synchronized(sRunning.mRequests)
    {
      sRunning.mRequests.clear();
    }
    return sRunning;
  }

  private Backend() throws Exception
  {
    File store = File.createTempFile("backend", ".p12");
    store.delete();
    store.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-alias", "backend", "-keyalg", "RSA",
        "-dname", "CN=collector.valravik.com", "-ext", "SAN=dns:collector.valravik.com,dns:growth.valravik.com")
        .inheritIO().start();
    if(keytool.waitFor() != 0)
      throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try(InputStream in = new FileInputStream(store))
    {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Answers GET requests for the path (with its query) with the content.
   */
  public void serve(String path, byte[] content)
  {
    mServed.put(path, content);
  }

  /**
   * Waits up to ten seconds for the count of requests, and returns those received so far.
   */
  public List<Request> awaitRequests(int count) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    synchronized(mRequests)
    {
      for(long left; mRequests.size() < count && (left = end - System.currentTimeMillis()) > 0;)
        mRequests.wait(left);
      return new ArrayList<>(mRequests);
    }
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().toString();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    synchronized(mRequests)
    {
      mRequests.add(new Request(method, path, body));
      mRequests.notifyAll();
    }
    byte[] content = mServed.get(path);
    exchange.sendResponseHeaders(content != null || method.equals("POST") ? 200 : 404, content != null ? content.length : -1);
    if(content != null)
      exchange.getResponseBody().write(content);
    exchange.close();
  }

  public static class Request
  {
    public final String method, path, body;

    Request(String method, String path, String body)
    {
      this.method = method;
      this.path = path;
      this.body = body;
    }
  }
}
