// Stand-in for the ad SDK's AdRequest: no ad service is reached here, so a request carries nothing.
package com.google.ads;

public class AdRequest {
}
