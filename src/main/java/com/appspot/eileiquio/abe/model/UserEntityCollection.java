package com.appspot.eileiquio.abe.model;

/**
 * Model definition for UserEntityCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class UserEntityCollection extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<UserEntity> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<UserEntity> getItems() {
    // items is null, not empty, when the response has no items key. setItems stores the given list
    // itself, so the caller and this object share it.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public UserEntityCollection setItems(java.util.List<UserEntity> items) {
    this.items = items;
    return this;
  }

  @Override
  public UserEntityCollection set(String fieldName, Object value) {
    return (UserEntityCollection) super.set(fieldName, value);
  }

  @Override
  public UserEntityCollection clone() {
    return (UserEntityCollection) super.clone();
  }

}
