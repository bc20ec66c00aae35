package com.e1c.g5rt.numbering.local;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import java8.util.Maps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

/**
 * A thread unsafe data structure that allows to maintain a pool of natural long numbers and
 * provides rollback and commit capabilities by external transaction identifiers.
 */
final class NumberingSpaceState {

  private static final Logger LOG = LoggerFactory.getLogger("NumberingSpaceState");
  private static final int MAX_LOG_SIZE = 500;

  /**
   * In-memory history printed by describe. It holds at most MAX_LOG_SIZE entries, and the oldest
   * is dropped first.
   */
  private final Deque<String> log = new LinkedList<>();
  private LocalDate lastLogDate = null;

  private final String spaceId;
  /**
   * Numbers below {@link #minFreeNumber} already in the free pool.
   */
  private final TreeSet<Long> freeNumbers = new TreeSet<>();
  /**
   * Numbers below {@link #minFreeNumber} not yet in {@link #freeNumbers}
   * but returned to the pool by some transactions
   * (and will be returned to the pool on that transaction commit).
   */
  private final Map<String, TreeSet<Long>> freeNumbersByTransaction = new HashMap<>();
  /**
   * Used numbers, they will be returned to the pool if their owner transaction will be rolled back.
   */
  private final Map<String, Set<Long>> usedNumbersByTransaction = new HashMap<>();
  /**
   * The smallest number not yet handed out; <code>null</code> while the state needs a restore.
   */
  private volatile @Nullable Long minFreeNumber;

  NumberingSpaceState(String spaceId) {
    G5Preconditions.checkArgumentNotNull(spaceId);
    this.spaceId = spaceId;
  }

  /**
   * Set the start of the pool of free numbers, dropping remembered free numbers
   * that are not below it.
   */
  void restore(long minFree) {
    if (!needsRestore()) {
      throw new IllegalStateException("not in need to restore state");
    }
    if (!usedNumbersByTransaction.isEmpty()) {
      // restoring is only allowed while no transaction holds used numbers
      throw new IllegalStateException();
    }
    minFreeNumber = minFree;
    log("restored", "minFreeNumber= %s", minFreeNumber);
    // Example: with free numbers {3, 7, 9}, restore(8) keeps {3, 7}. Numbers from 8 up are handed
    // out again from minFreeNumber.
    removeFrom(freeNumbers, minFreeNumber);
    for (Map.Entry<String, TreeSet<Long>> entry : freeNumbersByTransaction.entrySet()) {
      removeFrom(entry.getValue(), minFreeNumber);
    }
  }

  /**
   * Forget the start of the pool of free numbers
   * until the next call of {@link #restore(long)}.
   */
  void completeRestore() {
    // Refused while any transaction has used or freed numbers, since their commit or rollback
    // still depends on this state.
    if (!hasNoPendingTransactions()) {
      throw new IllegalStateException("unfinished transactions exists");
    }
    minFreeNumber = null;
  }

  boolean needsRestore() {
    return minFreeNumber == null;
  }

  String getSpaceId() {
    return spaceId;
  }

  /**
   * Take and return the smallest number no greater than <code>maxNumberNoRestore</code>
   * and remember it as the number of the
   * transactionId. If the next number exceeds <code>maxNumberNoRestore</code>, <code>maxNumberNoRestore</code> is returned.
   */
  long takeNumber(@Nullable String transactionId, long maxNumberNoRestore) {
    if (needsRestore()) {
      throw new IllegalStateException("need to restore");
    }
    Long number = null;

    // get next free number from common pool:

    if (!freeNumbers.isEmpty()) {
      // The smallest committed free number is taken only if it is not above the limit. Otherwise
      // the transaction's own freed numbers are tried next.
      Iterator<Long> iterator = freeNumbers.iterator();
      Long value = iterator.next();
      if (value <= maxNumberNoRestore) {
        number = value;
        iterator.remove();
        log("get number from free", "transactionId=%s number= %s", transactionId, number);
      }
    }

    // get next free number from transaction pool:

    boolean freeNumberTransaction = false;
    if (number == null) {
      // A transaction can reuse a number it freed itself before commit. Such a number is not
      // recorded as used, so a rollback does not return it to the pool.
      TreeSet<Long> free = transactionId == null ? null : freeNumbersByTransaction.get(transactionId);
      if (free != null && !free.isEmpty()) {
        Iterator<Long> iterator = free.iterator();
        Long value = iterator.next();
        if (value <= maxNumberNoRestore) {
          number = value;
          freeNumberTransaction = true;
          iterator.remove();
          log("get number from free in transaction", "transactionId=%s number= %s", transactionId, number);
        }
      }

      // get next number from all numbers:

      if (number == null) {

        // Example: with minFreeNumber 11 and a limit of 10, the result is 10, and nothing is taken
        // or recorded.
        if (minFreeNumber > maxNumberNoRestore) {
          return maxNumberNoRestore;
        }

        // At Long.MAX_VALUE the counter stays put and MAX_VALUE is handed out again instead of
        // wrapping to a negative number.
        number = minFreeNumber == Long.MAX_VALUE ? Long.MAX_VALUE : minFreeNumber++;
        log("get next number", "transactionId=%s number= %s", transactionId, number);
      }

    }

    // With a null transaction id the number is taken but never recorded, so no rollback can return
    // it.
    if (!freeNumberTransaction && transactionId != null) {
      Maps.computeIfAbsent(usedNumbersByTransaction, transactionId, k -> new HashSet<>()).add(number);
    }

    // Every handed-out number must lie below minFreeNumber, except in the saturated Long.MAX_VALUE
    // case.
    if (number > minFreeNumber) {
      throw new IllegalStateException();
    }
    if (number.equals(minFreeNumber) && !number.equals(Long.MAX_VALUE)) {
      throw new IllegalStateException();
    }

    return number;
  }

  /**
   * Release the specified <code>lastNumber</code> (it will come to the free pool
   * when the transactionId is committed).
   */
  void freeNumber(String transactionId, long lastNumber) {
    // Only numbers already handed out may be freed; while a restore is needed any number is
    // accepted. The freed number joins the common pool only on commit, and a rollback discards it.
    if (minFreeNumber != null && lastNumber >= minFreeNumber) {
      throw new IllegalStateException();
    }
    Maps.computeIfAbsent(freeNumbersByTransaction, transactionId, k -> new TreeSet<>()).add(lastNumber);
    log("free number", "transactionId=%s number= %s", transactionId, lastNumber);
  }

  void reserveNumber(String transactionId, long number) {
    if (needsRestore()) {
      throw new IllegalStateException("need to restore");
    }

    TreeSet<Long> free = freeNumbersByTransaction.get(transactionId);
    // Reserving a number this transaction freed just cancels that free.
    if (free != null && free.contains(number)) {
      free.remove(number);
      log("reserve from free", "transactionId=%s number= %s", transactionId, number);
      return;
    }

    // Example: with minFreeNumber 5, reserving 8 moves the start to 9. The numbers 5 to 7 are
    // skipped and are not added to freeNumbers.
    if (number >= minFreeNumber) {
      if (number < Long.MAX_VALUE) {
        minFreeNumber = number + 1;
      } else {
        // saturate at Long.MAX_VALUE instead of overflowing
        minFreeNumber = Long.MAX_VALUE;
      }
    }

    freeNumbers.remove(number);
    Maps.computeIfAbsent(usedNumbersByTransaction, transactionId, k -> new HashSet<>()).add(number);
    log("reserve", "transactionId=%s number= %s", transactionId, number);
  }

  /**
   * @return <code>true</code> if the tail numbers are free and can be returned to the pool.
   */
  boolean commitTransaction(String transactionId) {
    // used:

    Set<Long> used = usedNumbersByTransaction.remove(transactionId);

    // free:

    Set<Long> free = freeNumbersByTransaction.get(transactionId);
    if (free != null) {
      // Numbers freed by the transaction join the common pool only here, while its used numbers
      // are simply forgotten.
      freeNumbers.addAll(free);
      freeNumbersByTransaction.remove(transactionId);
    }

    if (free != null && !free.isEmpty()) {
      log("commited", "transactionId=%s free= %s", transactionId, free);
    }
    if (used != null && !used.isEmpty()) {
      log("commited", "transactionId=%s used= %s", transactionId, used);
    }
    // A true result tells the caller to call completeRestore.
    return hasFreeTailNumber();
  }

  /**
   * @return always <code>false</code>.
   */
  boolean rollbackTransaction(String transactionId) {

    // free:

    freeNumbersByTransaction.remove(transactionId);

    // used:

    Set<Long> used = usedNumbersByTransaction.get(transactionId);
    if (used != null) {
      // Used numbers return to the common pool, and the transaction's pending frees are discarded,
      // so those numbers stay taken.
      freeNumbers.addAll(used);
      usedNumbersByTransaction.remove(transactionId);
    }

    if (used != null && !used.isEmpty()) {
      log("rolled", "transactionId=%s returned= %s", transactionId, used);
    }

    return false;
  }

  private boolean hasFreeTailNumber() {
    // Example: with minFreeNumber 10, a free 9 means the top of the range is unused again.
    return minFreeNumber != null &&
        hasNoPendingTransactions() &&
        freeNumbers.contains(minFreeNumber-1);
  }

  private boolean hasNoPendingTransactions() {
    return usedNumbersByTransaction.isEmpty() &&
        freeNumbersByTransaction.isEmpty();
  }

  private static void removeFrom(TreeSet<Long> free, long fromNumber) {
    for (Iterator<Long> iterator = free.iterator(); iterator.hasNext(); ) {
      if (iterator.next() >= fromNumber) {
        iterator.remove();
      }
    }
  }

  private void log(String msg, String formatOfValues, Object... args) {
    if (LOG.isDebugEnabled()) {
      // Formatting for SLF4J happens only at debug level, but the in-memory log below always
      // formats.
      LOG.debug(msg + " spaceId=" + spaceId + " " + String.format(formatOfValues, args));
    }

    if (log.size() == MAX_LOG_SIZE) {
      log.pollFirst();
    }

    StringBuilder dateTimeSB = new StringBuilder();
    LocalDateTime now = Instant.now().atZone(ZoneId.systemDefault()).toLocalDateTime();
    // Include dateTime if it's first log entry or if it's next day since last log
    if (!now.toLocalDate().equals(lastLogDate)) {
      lastLogDate = now.toLocalDate();
      dateTimeSB.append(lastLogDate).append(" ");
    }

    dateTimeSB.append(now.toLocalTime());
    log.addLast("[" + dateTimeSB.toString() + "] " + msg + ": " + String.format(formatOfValues, args));
  }

  String describe() {
    StringBuilder sb = new StringBuilder();
    sb.append("id=").append(spaceId).append("\n")
        .append("freeNumbers=").append(freeNumbers).append("\n")
        .append("freeInTran=").append(freeNumbersByTransaction).append("\n")
        .append("usedInTran=").append(usedNumbersByTransaction).append("\n")
        .append("minFreeNumber=").append(minFreeNumber).append("\n")
        .append("log:\n")
        .append("------ begin ------\n");
    for (String s : log) {
      sb.append("    ").append(s).append("\n");
    }
    sb.append("------ end ------");
    return sb.toString();
  }
}
