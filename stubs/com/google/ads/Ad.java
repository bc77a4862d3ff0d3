// Stand-in for legacy AdMob (not served by any registry here): something that shows an ad.
package com.google.ads;

public interface Ad {
}
