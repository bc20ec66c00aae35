/*
 * Runs one LocalNumbering through every NumberingService call on a single application and space,
 * printing each call with its answer. The order is a script: a fresh space answers null until a
 * restore, and clearApplication puts it back in that state, as LocalNumberingTest expects.
 */
package com.e1c.g5rt.numbering.local;

import com.e1c.g5rt.appengine.core.numbering.espi.NumberingService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Plays the engine's part: drives one numbering space through the jobs and prints each call.
 */
public final class LocalNumberingExample {

  public static void main(String[] args) {
    NumberingService numbering = new LocalNumbering();
    G5ApplicationId app = new G5ApplicationId("demo");
    String space = "invoices";

    // Expected to print null, since nothing has been restored in this space yet.
    print("takeNumber(t1)", numbering.takeNumber(app, "t1", space, 100));
    print("takeNumberAfterRestore(t1, min 1)", numbering.takeNumberAfterRestore(app, "t1", space, 1, 100));
    print("takeNumber(t1)", numbering.takeNumber(app, "t1", space, 100));
    print("takeNumber(t2)", numbering.takeNumber(app, "t2", space, 100));
    print("reserveNumber(t2, 10)", numbering.reserveNumber(app, "t2", space, 10));
    numbering.freeNumber(app, "t1", space, 2);
    print("freeNumber(t1, 2)", "done");
    numbering.commitTransaction(app, "t1");
    print("commitTransaction(t1)", "done");
    numbering.rollbackTransaction(app, "t2");
    print("rollbackTransaction(t2)", "done");
    print("getStateDump", "\n" + numbering.getStateDump(app, space));
    numbering.clearApplication(app);
    print("clearApplication", "done");
    // Prints null again, because the space was cleared along with the application.
    print("takeNumber(t3)", numbering.takeNumber(app, "t3", space, 100));
  }

  private static void print(String call, Object answer) {
    System.out.println(call + " -> " + answer);
  }
}
