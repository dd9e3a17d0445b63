/*
 * Adds a dumpapp command named x_encode that runs one argument through AesUtil. dump strips off
 * the first argument as the subcommand, sends encode or decode to the matching helper, and prints
 * usage for anything else. Each helper prints its result after a label.
 */
package com.calbenor.android.base.util.stetho;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.calbenor.base.util.crypto.AesUtil;

import java.io.PrintStream;
import java.util.List;

public class XEncodeDumperPlugin extends BaseDumperPlugin {
  @Override
  public void dump(DumperContext dumpContext) throws DumpException {
    PrintStream ps = dumpContext.getStdout();
    List<String> argsAsList = dumpContext.getArgsAsList();
    String command = argsAsList.isEmpty() ? "" : argsAsList.remove(0);
    if (command.equals("encode")) {
      encode(ps, argsAsList);
    } else if (command.equals("decode")) {
      decode(ps, argsAsList);
    } else {
      printUsage(ps);
    }
  }

  private void encode(PrintStream ps, List<String> mArgs) {
    // Only the first argument after the subcommand is used and any extra ones are ignored; with no
    // argument an empty string is passed to AesUtil.
    String data = mArgs.isEmpty() ? "" : mArgs.get(0);
    ps.println("encode = " + AesUtil.encrypt(data));
  }

  private void decode(PrintStream ps, List<String> mArgs) {
    String data = mArgs.isEmpty() ? "" : mArgs.get(0);
    ps.println("decode = " + AesUtil.decrypt(data));
  }

  private void printUsage(PrintStream ps) {
    ps.println("Usage: dumpapp x_encode " + "<command> [command-options]");
    ps.println("Usage: dumpapp x_encode " + "encode [args]");
    ps.println("       dumpapp x_encode " + "decode [args]");
    ps.println();
    ps.println("dumpapp x_encode encode: encode args");
    ps.println();
    ps.println("dumpapp x_encode decode: decode args");
  }

  @Override
  public String getName() {
    return "x_encode";
  }
}
