package com.calbenor.base.util;

/**
 * The same network checks as com.calbenor.base.util.crypto.NetworkUtil, under this package.
 */
public class NetworkUtil extends com.calbenor.base.util.crypto.NetworkUtil {
}
