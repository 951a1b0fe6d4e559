package com.appspot.eileiquio.abe.model;

/**
 * Model definition for ResultCreatePOI.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ResultCreatePOI extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String geohash;

  /**
   * @return value or {@code null} for none
   */
  public String getGeohash() {
    // geohash is the only declared key. Any other key in the response is kept in the underlying
    // map and can be read with get by name.
    return geohash;
  }

  /**
   * @param geohash geohash or {@code null} for none
   */
  public ResultCreatePOI setGeohash(String geohash) {
    this.geohash = geohash;
    return this;
  }

  @Override
  public ResultCreatePOI set(String fieldName, Object value) {
    return (ResultCreatePOI) super.set(fieldName, value);
  }

  @Override
  public ResultCreatePOI clone() {
    return (ResultCreatePOI) super.clone();
  }

}
