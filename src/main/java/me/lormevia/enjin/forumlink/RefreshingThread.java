/*
 * Fetches the forum's user list from forumUrl plus /api/get-users and copies the username field of
 * each top-level JSON entry into the plugin's users array. The plugin's refreshing flag is checked
 * on entry and held for the duration of the fetch. An Access Denied reply cancels the scheduled
 * refresh task through the plugin's taskId. After parsing, lastRefreshed is set to the current
 * time, which foruminfo reports.
 */
package me.lormevia.enjin.forumlink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshingThread extends Thread {
  private EnjinForumLink plugin;

  public RefreshingThread(EnjinForumLink instance)
  {
    this.plugin = instance;
  }

  @Override
  public void run() {
    // A run that finds a fetch in progress does nothing.
    if (!this.plugin.refreshing) {
      this.plugin.refreshing = true;
      try {
        this.plugin.jsonString = fetch(ConfigFile.forumUrl + "/api/get-users");
      } catch (IOException err) {
        this.plugin.logger.log(Level.SEVERE, "[ExampleCraft Forum Link] Could not retrieve data from " + ConfigFile.forumUrl + "!");
        this.plugin.logger.log(Level.SEVERE, "[ExampleCraft Forum Link] Is the forum down?");
        this.plugin.logger.log(Level.SEVERE, "[ExampleCraft Forum Link] The data will NOT be refreshed!");
        this.plugin.refreshing = false;
        return;
      }
      // The flag covers only the network fetch; parsing below runs after it is cleared.
      this.plugin.refreshing = false;

      // Exact comparison with the API's error body; any other error text goes on to parsing.
      if (this.plugin.jsonString.equals("{\"status\":\"error\",\"error\":\"Access Denied\"}")) {
        this.plugin.logger.log(Level.SEVERE, "You do not have your Enjin API enabled!!!!! Plugin disabling...");
        // Stops further scheduled refreshes; forumrefresh can still start this thread by hand.
        this.plugin.getServer().getScheduler().cancelTask(this.plugin.taskId);
        return;
      }

      JSONObject json = null;
      try {
        json = new JSONObject(this.plugin.jsonString);
      } catch (JSONException err) {
        err.printStackTrace();
      }

      // x counts entries in the order the keys iterate, so the slot each username lands in follows
      // that order.
      Iterator keys = json.keys();
      int x = 0;

      while (keys.hasNext()) {
        JSONObject temp = null;
        try {
          temp = json.getJSONObject((String)keys.next());
        } catch (JSONException err) {
          err.printStackTrace();
        }
        try {
          this.plugin.users[x] = temp.getString("username");
        } catch (JSONException err) {
          err.printStackTrace();
        }
        x++;
      }
      // users no longer on the forum leave the list
      Arrays.fill(this.plugin.users, x, this.plugin.users.length, null);

      this.plugin.lastRefreshed = Calendar.getInstance();
    }
  }

  /**
   * Joins the body's lines with no separators; any status other than 200 becomes an IOException
   * carrying the response message, which run handles like a network failure.
   */
  private static String fetch(String address)
    throws IOException
  {
    URL url = null;
    try {
      url = new URL(address);
    } catch (MalformedURLException err) {
      err.printStackTrace();
    }

    HttpURLConnection con = (HttpURLConnection)url.openConnection();

    if (con.getResponseCode() != 200) {
      throw new IOException(con.getResponseMessage());
    }

    BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
    StringBuilder sb = new StringBuilder();

    String line = "";
    while ((line = rd.readLine()) != null) {
      sb.append(line);
    }

    rd.close();
    con.disconnect();

    return sb.toString();
  }
}
