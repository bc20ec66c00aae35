/*
 * Keeps numbering state in memory for each application and space, and serves number requests for
 * it. Each public call first takes an exclusive lock for the (application, space) pair from
 * lockSpace. It then fetches or creates that pair's NumberingSpaceState, records the space under
 * the caller's transaction id and delegates to the state. Commit and rollback later walk the
 * spaces recorded for a transaction, each under its own lock, and then drop the record. A new
 * state starts out needing a restore, so callers must first go through an AfterRestore method with
 * a known minimum.
 */
package com.e1c.g5rt.numbering.local;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.numbering.espi.NumberingService;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.numbering.local.internal.NumberingHandle;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java8.util.Maps;

final public class LocalNumbering implements NumberingService {

  /**
   * One lock per application and space, created on first use and shared by every call for that
   * pair.
   */
  private final Cache<CacheKey, Lock> lockCache = CacheBuilder.newBuilder().build();
  private final Cache<CacheKey, NumberingSpaceState> stateCache = CacheBuilder.newBuilder().build();
  /**
   * Maps a transaction id to the spaces it touched; registerSpace fills it, and commit or rollback
   * reads and removes the entry.
   */
  private final ConcurrentHashMap<String, Set<NumberingSpaceState>> transactionSpaces = new ConcurrentHashMap<>();

  @Override
  public @Nullable Long takeNumber(
      G5ApplicationId applicationId,
      @Nullable String transactionId,
      String spaceId,
      long maxNumberNoRestore
  ) {
    try (NumberingHandle handle = lockSpace(applicationId, spaceId)) {
      NumberingSpaceState space = getSpace(applicationId, spaceId);
      // A new or just-completed space has no start number, so null tells the caller to retry
      // through takeNumberAfterRestore; the transaction is not registered in that case.
      if (space.needsRestore()) {
        return null;
      }
      registerSpace(transactionId, space);
      return space.takeNumber(transactionId, maxNumberNoRestore);
    }
  }

  @Override
  public long takeNumberAfterRestore(
      G5ApplicationId applicationId,
      @Nullable String transactionId,
      String spaceId,
      long minAvailableNumber,
      long maxNumberNoRestore
  ) {
    try (NumberingHandle handle = lockSpace(applicationId, spaceId)) {
      NumberingSpaceState space = getSpace(applicationId, spaceId);
      if (space.needsRestore()) {
        // Example: with minAvailableNumber 10, a new space gets start 10, so the take below
        // returns 10 and leaves 11 when maxNumberNoRestore is at least 10; with 5 it returns 5.
        space.restore(minAvailableNumber);
      }
      registerSpace(transactionId, space);
      return space.takeNumber(transactionId, maxNumberNoRestore);
    }
  }

  @Override
  public void freeNumber(
      G5ApplicationId applicationId,
      String transactionId,
      String spaceId,
      long lastNumber
  ) {
    try (NumberingHandle handle = lockSpace(applicationId, spaceId)) {
      NumberingSpaceState space = getSpace(applicationId, spaceId);
      registerSpace(transactionId, space);
      space.freeNumber(transactionId, lastNumber);
    }
  }

  @Override
  public boolean reserveNumber(
      G5ApplicationId applicationId,
      String transactionId,
      String spaceId,
      long reservedNumber
  ) {
    try (NumberingHandle handle = lockSpace(applicationId, spaceId)) {
      NumberingSpaceState space = getSpace(applicationId, spaceId);
      if (space.needsRestore()) {
        // False tells the caller to use reserveNumberAfterRestore; nothing is reserved or
        // registered.
        return false;
      }
      registerSpace(transactionId, space);
      space.reserveNumber(transactionId, reservedNumber);
      return true;
    }
  }

  @Override
  public void reserveNumberAfterRestore(
      G5ApplicationId applicationId,
      String transactionId,
      String spaceId,
      long reservedNumber,
      long minAvailableNumber
  ) {
    try (NumberingHandle handle = lockSpace(applicationId, spaceId)) {
      NumberingSpaceState space = getSpace(applicationId, spaceId);
      if (space.needsRestore()) {
        space.restore(minAvailableNumber);
      }
      registerSpace(transactionId, space);
      space.reserveNumber(transactionId, reservedNumber);
    }
  }

  @Override
  public void commitTransaction(
      G5ApplicationId applicationId,
      String transactionId
  ) {
    Set<NumberingSpaceState> spaces = transactionSpaces.get(transactionId);
    if (spaces == null) {
      return;
    }
    for (NumberingSpaceState space : spaces) {
      try (NumberingHandle handle = lockSpace(applicationId, space.getSpaceId())) {
        // True when no transaction is left open on the space and its highest handed-out number is
        // back in the free pool. Completing the restore then clears the start number, so the next
        // take returns null. Example: start 11, the transaction freed 10, so the free pool holds
        // 10 after commit.
        boolean restore = space.commitTransaction(transactionId);
        if (restore) {
          space.completeRestore();
        }
      }
    }
    // Removed only after every recorded space has been processed.
    transactionSpaces.remove(transactionId);
  }

  @Override
  public void rollbackTransaction(
      G5ApplicationId applicationId,
      String transactionId
  ) {
    Set<NumberingSpaceState> spaces = transactionSpaces.get(transactionId);
    if (spaces == null) {
      return;
    }
    for (NumberingSpaceState space: spaces) {
      try (NumberingHandle handle = lockSpace(applicationId, space.getSpaceId())) {
        boolean restore = space.rollbackTransaction(transactionId);
        if (restore) {
          space.completeRestore();
        }
      }
    }
    transactionSpaces.remove(transactionId);
  }

  @Override
  public String getStateDump(G5ApplicationId applicationId, String spaceId) {
    try (NumberingHandle handle = lockSpace(applicationId, spaceId)) {
      NumberingSpaceState space = getSpace(applicationId, spaceId);
      return space.describe();
    }
  }

  @Override
  public void clearApplication(G5ApplicationId applicationId) {
    // Drops the application's states and locks; transactionSpaces entries are left as they are.
    removeEntriesOf(stateCache, applicationId);
    removeEntriesOf(lockCache, applicationId);
  }

  private <T> void removeEntriesOf(Cache<CacheKey, T> cache, G5ApplicationId applicationId) {
    for (Iterator<Map.Entry<CacheKey, T>> iterator = cache.asMap().entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<CacheKey, T> entry = iterator.next();
      if (entry.getKey().applicationId.equals(applicationId)) {
        iterator.remove();
      }
    }
  }

  private NumberingHandle lockSpace(G5ApplicationId applicationId, String spaceId) {
    try {
      // The write lock of a ReentrantReadWriteLock is exclusive and reentrant, so the same thread
      // can take it again without blocking.
      Lock lock = lockCache.get(new CacheKey(applicationId, spaceId), () -> new ReentrantReadWriteLock().writeLock());
      lock.lock();
      // The returned handle releases the lock when try-with-resources closes it.
      return lock::unlock;
    } catch (ExecutionException e) {
      // Cache.get reports a failing loader as ExecutionException, which is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  private NumberingSpaceState getSpace(G5ApplicationId applicationId, String spaceId) {
    try {
      // A new state has no start number, so it needs a restore until restore is called.
      return stateCache.get(new CacheKey(applicationId, spaceId),
          () -> new NumberingSpaceState(spaceId));
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    }
  }

  private void registerSpace(@Nullable String transactionId, NumberingSpaceState space) {
    // Calls without a transaction id are not tracked, so commit and rollback never see them.
    if (transactionId != null) {
      Maps.computeIfAbsent(transactionSpaces, transactionId, k -> new HashSet<>()).add(space);
    }
  }

  /**
   * Cache key for one space of one application; equality and hash use both fields.
   */
  private static final class CacheKey {
    final G5ApplicationId applicationId;
    final String spaceId;

    private CacheKey(G5ApplicationId applicationId, String spaceId) {
      this.applicationId = applicationId;
      this.spaceId = spaceId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      CacheKey cacheKey = (CacheKey) o;
      return Objects.equals(applicationId, cacheKey.applicationId) &&
          Objects.equals(spaceId, cacheKey.spaceId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(applicationId, spaceId);
    }
  }
}
