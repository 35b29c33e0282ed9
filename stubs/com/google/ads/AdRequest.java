// Stand-in for the AdMob SDK AdRequest: an ad request with no options.
package com.google.ads;

public class AdRequest {
}
