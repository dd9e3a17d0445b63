/*
 * Shared base for this package's dumpapp plugins: nextArgument returns the iterator's next
 * argument or throws DumpUsageException with the caller's message when none remain.
 */
package com.calbenor.android.base.util.stetho;

import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.util.Iterator;

import javax.annotation.Nonnull;

public abstract class BaseDumperPlugin implements DumperPlugin {

  @Nonnull
  protected static String nextArgument(Iterator<String> args, String usageErrorMessage) throws DumpUsageException {
    if (!args.hasNext()) {
      throw new DumpUsageException(usageErrorMessage);
    }
    return args.next();
  }
}
