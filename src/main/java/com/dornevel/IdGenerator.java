/*
 * Hands out ints from an atomic counter starting at 1000, so concurrent callers each get their own
 * value.
 */
package com.dornevel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own, so that two that differ only in extras stay
 * apart.
 */
final class IdGenerator {
  private static final AtomicInteger nextId = new AtomicInteger(1000);

  private IdGenerator() {
  }

  static int next() {
    return nextId.getAndIncrement();
  }
}
