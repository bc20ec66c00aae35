/*
 * Checks each NumberingService job through LocalNumbering, one test per job. JUnit builds a new
 * instance for each test, so each test starts from a fresh LocalNumbering. Passing MAX as the
 * limit keeps the limit from capping any answer.
 */
package com.e1c.g5rt.numbering.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.numbering.espi.NumberingService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.junit.jupiter.api.Test;

/**
 * One test a job, through {@link LocalNumbering} as the engine calls it.
 */
final class LocalNumberingTest {

  private static final long MAX = Long.MAX_VALUE;

  private final NumberingService numbering = new LocalNumbering();
  private final G5ApplicationId app = new G5ApplicationId("app");
  private final G5ApplicationId otherApp = new G5ApplicationId("other");

  @Test
  void takeNumber() {
    assertNull(numbering.takeNumber(app, "t1", "s", MAX));
    assertEquals(5, numbering.takeNumberAfterRestore(app, "t1", "s", 5, MAX));
    // Numbers belong to the space, not to the transaction: after t1 gets 5 and 6, t2 gets 7.
    assertEquals(6L, numbering.takeNumber(app, "t1", "s", MAX));
    assertEquals(7L, numbering.takeNumber(app, "t2", "s", MAX));
    assertEquals(1, numbering.takeNumberAfterRestore(app, "t1", "other space", 1, MAX));
    assertEquals(1, numbering.takeNumberAfterRestore(otherApp, "t1", "s", 1, MAX));
  }

  @Test
  void reserveNumber() {
    assertFalse(numbering.reserveNumber(app, "t1", "s", 3));
    numbering.reserveNumberAfterRestore(app, "t1", "s", 10, 5);
    // Reserving 10 moves the next number past it.
    assertEquals(11L, numbering.takeNumber(app, "t1", "s", MAX));
    numbering.rollbackTransaction(app, "t1");
    // The rollback undid t1's reservation and its take, so 10 can be reserved again and 11 is
    // handed out again.
    assertTrue(numbering.reserveNumber(app, "t2", "s", 10));
    assertEquals(11L, numbering.takeNumber(app, "t3", "s", MAX));
  }

  @Test
  void freeNumber() {
    assertEquals(1, numbering.takeNumberAfterRestore(app, "t1", "s", 1, MAX));
    assertEquals(2L, numbering.takeNumber(app, "t1", "s", MAX));
    // Freed by t1 but not yet committed, 1 goes back to t1 at once while t2 still gets 3.
    numbering.freeNumber(app, "t1", "s", 1);
    assertEquals(3L, numbering.takeNumber(app, "t2", "s", MAX));
    assertEquals(1L, numbering.takeNumber(app, "t1", "s", MAX));
    numbering.freeNumber(app, "t1", "s", 2);
    numbering.commitTransaction(app, "t1");
    // Once t1 commits its free of 2, other transactions get 2 again.
    assertEquals(2L, numbering.takeNumber(app, "t2", "s", MAX));
  }

  @Test
  void commitTransaction() {
    assertEquals(1, numbering.takeNumberAfterRestore(app, "t1", "s", 1, MAX));
    numbering.freeNumber(app, "t1", "s", 1);
    numbering.commitTransaction(app, "t1");
    // Freeing the only number handed out and then committing brings back the fresh-space null.
    assertNull(numbering.takeNumber(app, "t2", "s", MAX));
  }

  @Test
  void rollbackTransaction() {
    assertEquals(1, numbering.takeNumberAfterRestore(app, "t1", "s", 1, MAX));
    numbering.commitTransaction(app, "t1");
    assertEquals(2L, numbering.takeNumber(app, "t2", "s", MAX));
    numbering.freeNumber(app, "t2", "s", 1);
    numbering.rollbackTransaction(app, "t2");
    // Rollback undoes both t2's take of 2 and its free of 1, so 2 is handed out again and 1 stays
    // used.
    assertEquals(2L, numbering.takeNumber(app, "t3", "s", MAX));
    assertEquals(3L, numbering.takeNumber(app, "t3", "s", MAX));
  }

  @Test
  void getStateDump() {
    numbering.takeNumberAfterRestore(app, "t1", "s", 5, MAX);
    String dump = numbering.getStateDump(app, "s");
    assertTrue(dump.contains("minFreeNumber=6\n"), dump);
    assertTrue(dump.contains("------ begin ------\n    ["), dump);
    // The log line has a bracketed prefix, then the call, the transaction and the number, with a
    // space after "number=".
    assertTrue(dump.contains("] get next number: transactionId=t1 number= 5\n"), dump);
  }

  @Test
  void clearApplication() {
    numbering.takeNumberAfterRestore(app, "t1", "s", 1, MAX);
    numbering.takeNumberAfterRestore(otherApp, "t1", "s", 1, MAX);
    numbering.clearApplication(app);
    assertNull(numbering.takeNumber(app, "t1", "s", MAX));
    // Clearing app leaves otherApp's space in place, so otherApp goes on from 1 to 2.
    assertEquals(2L, numbering.takeNumber(otherApp, "t1", "s", MAX));
  }
}
