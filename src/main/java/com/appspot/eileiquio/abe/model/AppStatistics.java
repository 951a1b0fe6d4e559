package com.appspot.eileiquio.abe.model;

/**
 * Model definition for AppStatistics.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class AppStatistics extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbTotalFixed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbTotalInc;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbTotalMinus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbTotalPlus;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbTotalProposed;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Integer nbTotalTransients;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long nbTotalUsers;

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbTotalFixed() {
    // Each count is a boxed Integer, so a key absent from the JSON stays null, which is distinct
    // from a reported zero. Unbox only after a null check. These counts must fit in an int.
    return nbTotalFixed;
  }

  /**
   * @param nbTotalFixed nbTotalFixed or {@code null} for none
   */
  public AppStatistics setNbTotalFixed(Integer nbTotalFixed) {
    this.nbTotalFixed = nbTotalFixed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbTotalInc() {
    return nbTotalInc;
  }

  /**
   * @param nbTotalInc nbTotalInc or {@code null} for none
   */
  public AppStatistics setNbTotalInc(Integer nbTotalInc) {
    this.nbTotalInc = nbTotalInc;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbTotalMinus() {
    return nbTotalMinus;
  }

  /**
   * @param nbTotalMinus nbTotalMinus or {@code null} for none
   */
  public AppStatistics setNbTotalMinus(Integer nbTotalMinus) {
    this.nbTotalMinus = nbTotalMinus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbTotalPlus() {
    return nbTotalPlus;
  }

  /**
   * @param nbTotalPlus nbTotalPlus or {@code null} for none
   */
  public AppStatistics setNbTotalPlus(Integer nbTotalPlus) {
    this.nbTotalPlus = nbTotalPlus;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbTotalProposed() {
    return nbTotalProposed;
  }

  /**
   * @param nbTotalProposed nbTotalProposed or {@code null} for none
   */
  public AppStatistics setNbTotalProposed(Integer nbTotalProposed) {
    this.nbTotalProposed = nbTotalProposed;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getNbTotalTransients() {
    return nbTotalTransients;
  }

  /**
   * @param nbTotalTransients nbTotalTransients or {@code null} for none
   */
  public AppStatistics setNbTotalTransients(Integer nbTotalTransients) {
    this.nbTotalTransients = nbTotalTransients;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getNbTotalUsers() {
    // nbTotalUsers is a Long carried as a JSON string because of JsonString, e.g.
    // "9007199254740993". This keeps values above 2^53 exact for parsers that read JSON numbers as
    // doubles. The other counts are plain JSON numbers.
    return nbTotalUsers;
  }

  /**
   * @param nbTotalUsers nbTotalUsers or {@code null} for none
   */
  public AppStatistics setNbTotalUsers(Long nbTotalUsers) {
    // Changing this to Integer or dropping JsonString would change the wire form from "42" to 42.
    this.nbTotalUsers = nbTotalUsers;
    return this;
  }

  @Override
  public AppStatistics set(String fieldName, Object value) {
    // Setting a declared name such as nbTotalPlus writes that field. Any other name is kept as an
    // extra key and serialized with the object.
    return (AppStatistics) super.set(fieldName, value);
  }

  @Override
  public AppStatistics clone() {
    // This only narrows the return type, so callers need no cast.
    return (AppStatistics) super.clone();
  }

}
