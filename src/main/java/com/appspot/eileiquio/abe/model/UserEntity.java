package com.appspot.eileiquio.abe.model;

/**
 * Model definition for UserEntity.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class UserEntity extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Boolean admin;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer caillou;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long creationDate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String deviceId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private String email;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<String> minus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbApplicationStart;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbCreate;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbKms;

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
  private String nickname;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<String> plus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer score;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getAdmin() {
    // admin is a Boolean, so a missing key gives null. Test it with Boolean.TRUE.equals rather
    // than by unboxing.
    return admin;
  }

  /**
   * @param admin admin or {@code null} for none
   */
  public UserEntity setAdmin(Boolean admin) {
    this.admin = admin;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getCaillou() {
    // caillou here is an Integer count or code, not a Caillou object; it shares only the name with
    // that model.
    return caillou;
  }

  /**
   * @param caillou caillou or {@code null} for none
   */
  public UserEntity setCaillou(Integer caillou) {
    this.caillou = caillou;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getCreationDate() {
    // creationDate is carried as a JSON string through JsonString, e.g. "1234567890123", the same
    // way as the dates in POIEntity.
    return creationDate;
  }

  /**
   * @param creationDate creationDate or {@code null} for none
   */
  public UserEntity setCreationDate(Long creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDeviceId() {
    return deviceId;
  }

  /**
   * @param deviceId deviceId or {@code null} for none
   */
  public UserEntity setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEmail() {
    return email;
  }

  /**
   * @param email email or {@code null} for none
   */
  public UserEntity setEmail(String email) {
    this.email = email;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<String> getMinus() {
    // Nothing in this class keeps nbMinus or nbPlus equal to the size of minus or plus. Each
    // setter changes only its own field.
    return minus;
  }

  /**
   * @param minus minus or {@code null} for none
   */
  public UserEntity setMinus(java.util.List<String> minus) {
    // The list is stored as passed, so later changes to the caller's list show up here and in what
    // is serialized.
    this.minus = minus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbApplicationStart() {
    // The counters are boxed Integers that stay null when their key is absent, so unbox only after
    // a null check.
    return nbApplicationStart;
  }

  /**
   * @param nbApplicationStart nbApplicationStart or {@code null} for none
   */
  public UserEntity setNbApplicationStart(Integer nbApplicationStart) {
    this.nbApplicationStart = nbApplicationStart;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbCreate() {
    return nbCreate;
  }

  /**
   * @param nbCreate nbCreate or {@code null} for none
   */
  public UserEntity setNbCreate(Integer nbCreate) {
    this.nbCreate = nbCreate;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbKms() {
    return nbKms;
  }

  /**
   * @param nbKms nbKms or {@code null} for none
   */
  public UserEntity setNbKms(Integer nbKms) {
    this.nbKms = nbKms;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbMeeting() {
    return nbMeeting;
  }

  /**
   * @param nbMeeting nbMeeting or {@code null} for none
   */
  public UserEntity setNbMeeting(Integer nbMeeting) {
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
  public UserEntity setNbMinus(Integer nbMinus) {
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
  public UserEntity setNbPlus(Integer nbPlus) {
    this.nbPlus = nbPlus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getNickname() {
    return nickname;
  }

  /**
   * @param nickname nickname or {@code null} for none
   */
  public UserEntity setNickname(String nickname) {
    this.nickname = nickname;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<String> getPlus() {
    return plus;
  }

  /**
   * @param plus plus or {@code null} for none
   */
  public UserEntity setPlus(java.util.List<String> plus) {
    this.plus = plus;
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
  public UserEntity setScore(Integer score) {
    this.score = score;
    return this;
  }

  @Override
  public UserEntity set(String fieldName, Object value) {
    // Setting a declared name such as nickname writes that field. An unknown name is kept as an
    // extra key and serialized with the rest.
    return (UserEntity) super.set(fieldName, value);
  }

  @Override
  public UserEntity clone() {
    // This only narrows the return type, so callers need no cast.
    return (UserEntity) super.clone();
  }

}
