package com.appspot.eileiquio.abe.model;

/**
 * Model definition for POIEntityCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Abe.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class POIEntityCollection extends com.google.api.client.json.GenericJson {

  static {
    // creates the cached null instance for POIEntity
    com.google.api.client.util.Data.nullOf(POIEntity.class);
  }

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<POIEntity> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<POIEntity> getItems() {
    // items is null, not an empty list, when the response has no items key, so check for null
    // before iterating. The list is stored as set, without a copy.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public POIEntityCollection setItems(java.util.List<POIEntity> items) {
    this.items = items;
    return this;
  }

  @Override
  public POIEntityCollection set(String fieldName, Object value) {
    return (POIEntityCollection) super.set(fieldName, value);
  }

  @Override
  public POIEntityCollection clone() {
    return (POIEntityCollection) super.clone();
  }

}
