/*
 * Tests NumberingSpaceState directly for the limit, refusal and log rules that LocalNumbering
 * relies on.
 */
package com.e1c.g5rt.numbering.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The rules of {@link NumberingSpaceState} that the jobs rest on.
 */
final class NumberingSpaceStateTest {

  private final NumberingSpaceState space = new NumberingSpaceState("s");

  @Test
  void nextNumberAboveMaxAnswersMax() {
    space.restore(5);
    // With 5 as the next number and a limit of 4, the answer is 4, and 5 is not used up, because
    // the next call still gets it.
    assertEquals(4, space.takeNumber("t1", 4));
    assertEquals(5, space.takeNumber("t1", 5));
  }

  @Test
  void refusesNeedlessRestoreAndFreeOfNumbersNotHandedOut() {
    space.restore(5);
    // A second restore, here to a lower number, fails.
    assertThrows(IllegalStateException.class, () -> space.restore(1));
    assertThrows(IllegalStateException.class, () -> space.freeNumber("t1", 5));
    assertThrows(IllegalStateException.class, () -> space.freeNumber("t1", 6));
  }

  @Test
  void logKeepsLastEntries() {
    space.restore(1);
    for (int i = 0; i < 600; i++) {
      space.takeNumber(null, Long.MAX_VALUE);
    }
    String dump = space.describe();
    // Splitting on the start of each entry counts 500 entries after 600 takes, and number 100 has
    // dropped out.
    assertEquals(500, dump.split("\n    \\[", -1).length - 1);
    assertFalse(dump.contains("number= 100\n"), dump);
  }
}
