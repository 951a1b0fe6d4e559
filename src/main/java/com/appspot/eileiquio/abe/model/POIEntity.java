package com.appspot.eileiquio.abe.model;

/**
 * Model definition for POIEntity.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class POIEntity extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String bearing;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String description;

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
  private String idCreationUser;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long lastUpdateDate;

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
  private Integer nbMeeting;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbMinus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbPlus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private JsonMap properties;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String road;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer score;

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
  private Integer state;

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
    // bearing, sens and speed are Strings here, so they go out as JSON strings. A speed of 50 must
    // be set as "50", not as a number. Caillou carries bearing as an Integer.
    return bearing;
  }

  /**
   * @param bearing bearing or {@code null} for none
   */
  public POIEntity setBearing(String bearing) {
    this.bearing = bearing;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCreationDate() {
    // creationDate and lastUpdateDate are Longs marked JsonString. On the wire they are JSON
    // strings such as "1234567890123" and are parsed back into Long. Dropping the annotation would
    // make the parser expect a bare number.
    return creationDate;
  }

  /**
   * @param creationDate creationDate or {@code null} for none
   */
  public POIEntity setCreationDate(Long creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description description or {@code null} for none
   */
  public POIEntity setDescription(String description) {
    this.description = description;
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
  public POIEntity setFrontOrBack(Integer frontOrBack) {
    this.frontOrBack = frontOrBack;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getGeohash() {
    // Nothing in this class keeps geohash, latitude and longitude consistent. Each setter changes
    // only its own field, so setting a new position leaves the old geohash in place.
    return geohash;
  }

  /**
   * @param geohash geohash or {@code null} for none
   */
  public POIEntity setGeohash(String geohash) {
    this.geohash = geohash;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getIdCreationUser() {
    return idCreationUser;
  }

  /**
   * @param idCreationUser idCreationUser or {@code null} for none
   */
  public POIEntity setIdCreationUser(String idCreationUser) {
    this.idCreationUser = idCreationUser;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastUpdateDate() {
    return lastUpdateDate;
  }

  /**
   * @param lastUpdateDate lastUpdateDate or {@code null} for none
   */
  public POIEntity setLastUpdateDate(Long lastUpdateDate) {
    this.lastUpdateDate = lastUpdateDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getLatitude() {
    return latitude;
  }

  /**
   * @param latitude latitude or {@code null} for none
   */
  public POIEntity setLatitude(Double latitude) {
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
  public POIEntity setLongitude(Double longitude) {
    this.longitude = longitude;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbMeeting() {
    // nbMeeting, nbMinus, nbPlus, score, state and type are boxed Integers. An absent key stays
    // null rather than 0, so unbox only after a null check.
    return nbMeeting;
  }

  /**
   * @param nbMeeting nbMeeting or {@code null} for none
   */
  public POIEntity setNbMeeting(Integer nbMeeting) {
    this.nbMeeting = nbMeeting;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbMinus() {
    return nbMinus;
  }

  /**
   * @param nbMinus nbMinus or {@code null} for none
   */
  public POIEntity setNbMinus(Integer nbMinus) {
    this.nbMinus = nbMinus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbPlus() {
    return nbPlus;
  }

  /**
   * @param nbPlus nbPlus or {@code null} for none
   */
  public POIEntity setNbPlus(Integer nbPlus) {
    this.nbPlus = nbPlus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public JsonMap getProperties() {
    // properties is a JsonMap with no declared fields, so any keys inside that object are kept as
    // map entries and serialized back as they are.
    return properties;
  }

  /**
   * @param properties properties or {@code null} for none
   */
  public POIEntity setProperties(JsonMap properties) {
    this.properties = properties;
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
  public POIEntity setRoad(String road) {
    this.road = road;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getScore() {
    return score;
  }

  /**
   * @param score score or {@code null} for none
   */
  public POIEntity setScore(Integer score) {
    this.score = score;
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
  public POIEntity setSens(String sens) {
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
  public POIEntity setSpeed(String speed) {
    this.speed = speed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getState() {
    return state;
  }

  /**
   * @param state state or {@code null} for none
   */
  public POIEntity setState(Integer state) {
    this.state = state;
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
  public POIEntity setTown(String town) {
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
  public POIEntity setType(Integer type) {
    this.type = type;
    return this;
  }

  @Override
  public POIEntity set(String fieldName, Object value) {
    // A name not declared above is kept as an extra key and serialized along with the declared
    // fields.
    return (POIEntity) super.set(fieldName, value);
  }

  @Override
  public POIEntity clone() {
    // This returns POIEntity, so callers need no cast.
    return (POIEntity) super.clone();
  }

}
