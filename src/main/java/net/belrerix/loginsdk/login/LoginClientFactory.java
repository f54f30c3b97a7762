/*
 * Lazily creates one QrLoginClient on the first request and returns that same instance afterwards.
 */
package net.belrerix.loginsdk.login;

public class LoginClientFactory {

  private static LoginClient client;
  public static LoginClient getClient() {
    if (client == null) {
      client = new QrLoginClient();
    }
    return client;
  }

}
