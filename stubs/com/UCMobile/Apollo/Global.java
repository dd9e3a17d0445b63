// Plain stand-in for the UC Apollo player's global settings: the folder its native libraries
// are read from.
package com.UCMobile.Apollo;

public class Global {
    public static String gApolloSoPath;
}
