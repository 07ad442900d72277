/*
 * Process-wide registry of one ReentrantLock per entity type and id, created on first request and
 * dropped when no thread holds or waits for it. Each pair keeps a counter of holders plus waiters
 * next to the lock. Callers must pair acquireLock and releaseLock for the same type and id on the
 * same thread, as the service beans do in try/finally.
 */
package com.melraro.nms.server;

import com.melraro.nms.common.MapUtil;
import com.melraro.nms.common.Pair;
import com.melraro.nms.model.NmsEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class GlobalLock {

  private static GlobalLock instance = new GlobalLock();

  private GlobalLock() {
  }

  public static GlobalLock getInstance() {
    return instance;
  }

  Map<Class<? extends NmsEntity>, Map<Long, Pair<AtomicInteger, ReentrantLock>>> locksMap = new HashMap<Class<? extends NmsEntity>, Map<Long, Pair<AtomicInteger, ReentrantLock>>>();

  public void acquireLock(Class<? extends NmsEntity> type, Long id) {
    Map<Long, Pair<AtomicInteger, ReentrantLock>> classMap;
    synchronized (locksMap) {
      classMap = MapUtil.checkKey(locksMap, type, HashMap.class);
    }
    Pair<AtomicInteger, ReentrantLock> pair;
    synchronized (classMap) {
      pair = classMap.get(id);
      if (pair == null) {
        pair = Pair.of(new AtomicInteger(), new ReentrantLock());
        classMap.put(id, pair);
      }
      // counts holders and waiters so the entry can be dropped once unused
      pair.getObjectA().incrementAndGet();
    }
    // Blocks outside the map monitors, so waiting on one id does not stall other ids of the same
    // type.
    pair.getObjectB().lock();
  }

  public void releaseLock(Class<? extends NmsEntity> type, Long id) {
    Map<Long, Pair<AtomicInteger, ReentrantLock>> classMap;
    synchronized (locksMap) {
      classMap = locksMap.get(type);
    }
    Pair<AtomicInteger, ReentrantLock> pair;
    synchronized (classMap) {
      pair = classMap.get(id);
      // A count of 0 means no other thread holds or awaits this lock, so the entry is removed.
      if (pair.getObjectA().decrementAndGet() == 0) {
        classMap.remove(id);
      }
    }
    // Unlocks through the retained pair reference even though the entry may already have left the
    // map.
    pair.getObjectB().unlock();
  }

}
