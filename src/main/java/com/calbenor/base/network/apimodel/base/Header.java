/*
 * Paging metadata of a response. Lombok @Data generates accessors for the fields, and nextParams,
 * a query-style string, is parsed into a key-value map for the next page request.
 */
package com.calbenor.base.network.apimodel.base;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class Header implements Serializable {
  private static final long serialVersionUID = -1223847447968015855L;
  private long total;
  private boolean hasMore;
  private String nextParams;
  private int updateCount;

  public Map<String, String> getParams() {
    return parseParams(nextParams);
  }

  public Map<String, String> toParams() {
    return getParams();
  }

  /**
   * Returns null for empty input. Pairs without exactly one '=' are skipped, so "a=1&b&c=2=3"
   * yields {a=1}, and a repeated key keeps its last value.
   */
  public static Map<String, String> parseParams(String nextParams) {
    if (TextUtils.isEmpty(nextParams)) return null;

    Map<String, String> map = new HashMap<>();
    String[] params = nextParams.split("&");
    if (params.length > 0) {
      for (String param : params) {
        String[] kv = param.split("=");
        if (kv.length == 2) {
          map.put(kv[0], kv[1]);
        }
      }
    } else {
      String[] kv = nextParams.split("=");
      if (kv.length == 2) {
        map.put(kv[0], kv[1]);
      }
    }
    return map;
  }
}
