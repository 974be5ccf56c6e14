/*
 * Stand-in for the old AdMob ad request (com.google.ads): an empty request.
 */
package com.google.ads;

public class AdRequest {

    public AdRequest() {
    }
}
