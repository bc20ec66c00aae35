/* Stand-in for the engine's module com.e1c.g5rt.utils.common. */
package com.e1c.g5rt.utils.common;

public final class G5Preconditions {

  private G5Preconditions() {
  }

  /**
   * @throws IllegalArgumentException if <code>value</code> is <code>null</code>.
   */
  public static void checkArgumentNotNull(Object value) {
    if (value == null) {
      throw new IllegalArgumentException("argument is null");
    }
  }
}
