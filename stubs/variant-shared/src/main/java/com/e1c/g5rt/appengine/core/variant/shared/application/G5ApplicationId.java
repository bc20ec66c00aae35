/* Stand-in for the engine's module com.e1c.g5rt.appengine.core.variant.shared. */
package com.e1c.g5rt.appengine.core.variant.shared.application;

/**
 * An application's identity.
 */
public final class G5ApplicationId {

  private final String value;

  public G5ApplicationId(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof G5ApplicationId && value.equals(((G5ApplicationId) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
