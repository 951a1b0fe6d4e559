package com.appspot.eileiquio.abe.model;

/**
 * Model definition for POIEntity4Update.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class POIEntity4Update extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String bearing;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer frontOrBack;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String geohash;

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
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String road;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String sens;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String speed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String town;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer type;

  /**
   * @return value or {@code null} for none
   */
  public String getBearing() {
    // This update model holds only the location, road and type fields of POIEntity. Counts, score,
    // state, dates, description, properties and idCreationUser cannot be sent through it except
    // with set and a raw name.
    return bearing;
  }

  /**
   * @param bearing bearing or {@code null} for none
   */
  public POIEntity4Update setBearing(String bearing) {
    this.bearing = bearing;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getFrontOrBack() {
    return frontOrBack;
  }

  /**
   * @param frontOrBack frontOrBack or {@code null} for none
   */
  public POIEntity4Update setFrontOrBack(Integer frontOrBack) {
    this.frontOrBack = frontOrBack;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getGeohash() {
    return geohash;
  }

  /**
   * @param geohash geohash or {@code null} for none
   */
  public POIEntity4Update setGeohash(String geohash) {
    // Null fields are left out of the serialized JSON, so the body carries only the fields that
    // were set.
    this.geohash = geohash;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLatitude() {
    // bearing is a String both here and in POIEntity, so values copy across directly. A value
    // coming from Caillou needs converting first.
    return latitude;
  }

  /**
   * @param latitude latitude or {@code null} for none
   */
  public POIEntity4Update setLatitude(Double latitude) {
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
  public POIEntity4Update setLongitude(Double longitude) {
    this.longitude = longitude;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRoad() {
    return road;
  }

  /**
   * @param road road or {@code null} for none
   */
  public POIEntity4Update setRoad(String road) {
    this.road = road;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSens() {
    return sens;
  }

  /**
   * @param sens sens or {@code null} for none
   */
  public POIEntity4Update setSens(String sens) {
    this.sens = sens;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getSpeed() {
    return speed;
  }

  /**
   * @param speed speed or {@code null} for none
   */
  public POIEntity4Update setSpeed(String speed) {
    this.speed = speed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTown() {
    return town;
  }

  /**
   * @param town town or {@code null} for none
   */
  public POIEntity4Update setTown(String town) {
    this.town = town;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getType() {
    return type;
  }

  /**
   * @param type type or {@code null} for none
   */
  public POIEntity4Update setType(Integer type) {
    this.type = type;
    return this;
  }

  @Override
  public POIEntity4Update set(String fieldName, Object value) {
    // This only narrows the return type so that chained calls keep POIEntity4Update.
    return (POIEntity4Update) super.set(fieldName, value);
  }

  @Override
  public POIEntity4Update clone() {
    return (POIEntity4Update) super.clone();
  }

}
