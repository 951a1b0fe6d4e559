package com.appspot.eileiquio.abe.model;

/**
 * Model definition for UserReputation.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class UserReputation extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private Double reputation;

  /**
   * @return value or {@code null} for none
   */
  public Double getReputation() {
    // reputation is a Double, unlike the Integer score in UserEntity. A null value means the key
    // was absent, so unbox only after checking.
    return reputation;
  }

  /**
   * @param reputation reputation or {@code null} for none
   */
  public UserReputation setReputation(Double reputation) {
    this.reputation = reputation;
    return this;
  }

  @Override
  public UserReputation set(String fieldName, Object value) {
    return (UserReputation) super.set(fieldName, value);
  }

  @Override
  public UserReputation clone() {
    return (UserReputation) super.clone();
  }

}
