package com.appsflyer.deeplink;

/**
 * Stand-in for AppsFlyer's deep link result (ad attribution, a service not available here):
 * FOUND with a deep link, ERROR with an error, else NOT_FOUND.
 */
public class DeepLinkResult {
  public enum Status { FOUND, NOT_FOUND, ERROR }

  public enum Error { UNEXPECTED }

  private final DeepLink deepLink;
  private final Error error;

  public DeepLinkResult(DeepLink deepLink, Error error) {
    this.deepLink = deepLink;
    this.error = error;
  }

  public Status getStatus() {
    return deepLink != null ? Status.FOUND : error != null ? Status.ERROR : Status.NOT_FOUND;
  }

  public DeepLink getDeepLink() {
    return deepLink;
  }

  public Error getError() {
    return error;
  }
}
