package com.appspot.eileiquio.abe.model;

/**
 * Model definition for Caillou.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class Caillou extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer bearing;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double latitude;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double longitude;

  /**
   * @return value or {@code null} for none
   */
  public Integer getBearing() {
    // Here bearing is an Integer, but POIEntity and POIEntity4Update carry bearing as a String.
    // Moving a value between them needs a conversion.
    return bearing;
  }

  /**
   * @param bearing bearing or {@code null} for none
   */
  public Caillou setBearing(Integer bearing) {
    this.bearing = bearing;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLatitude() {
    // Latitude and longitude are boxed Doubles, and either can be null on its own. Check both
    // before using them as a position.
    return latitude;
  }

  /**
   * @param latitude latitude or {@code null} for none
   */
  public Caillou setLatitude(Double latitude) {
    this.latitude = latitude;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLongitude() {
    return longitude;
  }

  /**
   * @param longitude longitude or {@code null} for none
   */
  public Caillou setLongitude(Double longitude) {
    this.longitude = longitude;
    return this;
  }

  @Override
  public Caillou set(String fieldName, Object value) {
    return (Caillou) super.set(fieldName, value);
  }

  @Override
  public Caillou clone() {
    return (Caillou) super.clone();
  }

}
