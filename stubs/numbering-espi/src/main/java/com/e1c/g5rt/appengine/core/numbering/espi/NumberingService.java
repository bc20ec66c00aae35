/* Stand-in for the engine's module com.e1c.g5rt.appengine.core.numbering.espi. */
package com.e1c.g5rt.appengine.core.numbering.espi;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * The numbering spaces that the engine asks for numbers, per application and transaction.
 */
public interface NumberingService {

  @Nullable Long takeNumber(
      G5ApplicationId applicationId,
      @Nullable String transactionId,
      String spaceId,
      long maxNumberNoRestore
  );

  long takeNumberAfterRestore(
      G5ApplicationId applicationId,
      @Nullable String transactionId,
      String spaceId,
      long minAvailableNumber,
      long maxNumberNoRestore
  );

  void freeNumber(G5ApplicationId applicationId, String transactionId, String spaceId, long lastNumber);

  boolean reserveNumber(G5ApplicationId applicationId, String transactionId, String spaceId, long reservedNumber);

  void reserveNumberAfterRestore(
      G5ApplicationId applicationId,
      String transactionId,
      String spaceId,
      long reservedNumber,
      long minAvailableNumber
  );

  void commitTransaction(G5ApplicationId applicationId, String transactionId);

  void rollbackTransaction(G5ApplicationId applicationId, String transactionId);

  String getStateDump(G5ApplicationId applicationId, String spaceId);

  void clearApplication(G5ApplicationId applicationId);
}
