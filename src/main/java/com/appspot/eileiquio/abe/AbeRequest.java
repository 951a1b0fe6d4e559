package com.appspot.eileiquio.abe;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;

/**
 * Abstract base class for Abe requests.
 * 
 * @param <T> type of response data
 */
public abstract class AbeRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param abe Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL.
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public AbeRequest(Abe abe, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    // The client must be an Abe, which is why getAbstractGoogleClient can cast it back without
    // checking.
    super(abe, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @com.google.api.client.util.Key
  private java.lang.String alt;

  /** Data format for the response.
   */
  public java.lang.String getAlt() {
    // Fields marked with Key are sent as URL query parameters named after the field. A null value
    // adds no parameter, so leaving a field unset leaves it out of the URL.
    return alt;
  }

  /** Data format for the response. */
  public AbeRequest<T> setAlt(java.lang.String alt) {
    // Each setter returns this, so calls can be chained. The return type is AbeRequest, so call
    // any subclass-specific setter before these ones.
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private java.lang.String fields;

  /** Selector specifying which fields to include in a partial response.
   */
  public java.lang.String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public AbeRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  @com.google.api.client.util.Key
  private java.lang.String key;

  /** API key.
   */
  public java.lang.String getKey() {
    return key;
  }

  /** API key. */
  public AbeRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  /** OAuth 2.0 token for the current user.
   */
  public java.lang.String getOauthToken() {
    // The query parameter is named oauth_token, not oauthToken. Renaming the field keeps that name
    // on the wire, but the Key value itself must not change.
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public AbeRequest<T> setOauthToken(java.lang.String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  /** Returns response with indentations and line breaks.
   */
  public java.lang.Boolean getPrettyPrint() {
    // Boolean rather than boolean, so null means the parameter is not sent at all. False is sent
    // explicitly as prettyPrint=false.
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public AbeRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Identifies the user for quota purposes. */
  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  /** Identifies the user for quota purposes.
   */
  public java.lang.String getQuotaUser() {
    return quotaUser;
  }

  /** Identifies the user for quota purposes. */
  public AbeRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. */
  @com.google.api.client.util.Key
  private java.lang.String userIp;

  /** IP address of the site where the request originates.
   */
  public java.lang.String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public AbeRequest<T> setUserIp(java.lang.String userIp) {
    this.userIp = userIp;
    return this;
  }

  @Override
  public final Abe getAbstractGoogleClient() {
    // The cast holds because the constructor accepts only an Abe. Final stops subclasses from
    // returning another client type.
    return (Abe) super.getAbstractGoogleClient();
  }

  /**
   * These overrides only narrow the return type so that chained calls stay on AbeRequest. The
   * parent returns this same instance.
   */
  @Override
  public AbeRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (AbeRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public AbeRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (AbeRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public AbeRequest<T> set(String parameterName, Object value) {
    // This takes any name, so a misspelt parameter is sent as given instead of failing to compile.
    return (AbeRequest<T>) super.set(parameterName, value);
  }

}
