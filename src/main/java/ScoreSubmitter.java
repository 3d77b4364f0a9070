/*
 * Builds a binary score request and posts it over HTTP on a separate thread. send writes a header
 * of game id and two tokens, then writeUTF key/value pairs: player fields for game ids 1 and 101,
 * a fixed result count, a timestamp request id, and every entry of params. run opens the
 * connection, XORs the bytes after the header with a repeating key string, posts them, and reads
 * the whole body when the status is 200. Bowling.menuScene.handleResponse then gets that body, or
 * null if a step failed. Set playerName and scoreValue before send for those ids.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Sends a score request as one POST on a background thread. The result reaches Bowling.menuScene.handleResponse.
 */
public final class ScoreSubmitter implements Runnable {
  /**
   * Extra request pairs, keyed with an ep- or ap- prefix. They are written in Hashtable
   * enumeration order, not insertion order.
   */
  public Hashtable params = new Hashtable();
  public String playerName;
  public String scoreValue;
  public String scoreGroup = "score";
  public int gameId;
  public String userToken;
  public String gameToken;
  public String url;
  public byte[] payload;
  public int payloadOffset;

  public ScoreSubmitter(String endpoint, int gameId, String gameToken, String userToken)
  {
    url = endpoint;
    this.gameId = gameId;
    this.gameToken = gameToken;
    this.userToken = userToken;
  }


  public final void addEncodedParam(String key, String value)
  {
    params.put(new StringBuffer().append("ep-").append(key).toString(), value);
  }

  public final void addAppParam(String key, String value) { params.put(new StringBuffer().append("ap-").append(key).toString(), value); }


  public final void send()
  {
    try
    {
      long timestamp = System.currentTimeMillis();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(gameId);
      dos.writeUTF(userToken);
      dos.writeUTF(gameToken);
      // Marks where the pairs begin, so run leaves the game id and tokens unmasked.
      payloadOffset = baos.size();
      switch (gameId) {
      default: 
        break;
      case 1: 
      case 101: 
        dos.writeUTF("playerName");
        // A null playerName or scoreValue makes writeUTF throw, and send then returns without
        // starting a thread.
        dos.writeUTF(playerName);
        dos.writeUTF("scoreGroup");
        dos.writeUTF(scoreGroup);
        dos.writeUTF("score");
        dos.writeUTF(scoreValue);
      }
      
      dos.writeUTF("ap-numReturnedScores");
      dos.writeUTF("5");
      dos.writeUTF("requestId");
      dos.writeUTF(new StringBuffer().append("").append(timestamp).toString());

      for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
        String k = (String)keys.nextElement();
        String v = (String)params.get(k);
        dos.writeUTF(k);
        dos.writeUTF(v);
      }

      payload = baos.toByteArray();

      Thread t = new Thread(this);
      t.start();
    }
    catch (Exception ex) {
      return;
    }
  }


  public final void run()
  {
    byte[] responseBytes = null;
    HttpConnection conn = null;
    DataInputStream in = null;
    try {
      conn = (HttpConnection)Connector.open(url);
      String pass = "PAYLOAD_KEY_PLACEHOLDER";
      if (pass.length() > 0) {
        byte[] pb = pass.getBytes();
        for (int i = payloadOffset; i < payload.length; i++) {
          // The key is indexed from the start of the payload, not from the masked region. With a
          // 4-byte key, payload byte 6 uses key byte 2.
          int idx = i % pb.length;
          payload[i] ^= pb[idx];
        }
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Length", Integer.toString(payload.length));
      conn.setRequestProperty("Connection", "close");
      OutputStream out = conn.openOutputStream();
      out.write(payload);
      out.close();
      in = conn.openDataInputStream();
      int status = conn.getResponseCode();
      if (status != 200) {
        throw new Exception(new StringBuffer().append("Server error: ").append(status).toString());
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (int c = 0; (c = in.read()) != -1;) {
        baos.write(c);
      }
      responseBytes = baos.toByteArray();
      baos.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    // Also reached after a caught failure, in which case responseBytes is still null.
    Bowling.menuScene.handleResponse(responseBytes);
  }
}
